/*
 * Gives its tab a view inflated from one fixed layout; there is no state to save or restore.
 */
package com.branorel.idrive.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branorel.idrive.R;

/**
 * The help tab of MainActivity: the app's help text.
 */
public class InfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False leaves attaching the view to the fragment manager.
		return inflater.inflate(R.layout.fragment_info, container, false);
	}
}
