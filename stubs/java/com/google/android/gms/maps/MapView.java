/*
 * Stand-in for Google Maps v2's MapView. It renders no map: it is a plain vertical list that shows
 * each marker added to its GoogleMap as a row with the marker's icon, title and snippet. A tap on
 * a row is a tap on that marker's info window. The lifecycle calls have nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends LinearLayout {

	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	void showMarker(final Marker marker, MarkerOptions options) {
		LinearLayout row = new LinearLayout(getContext());
		row.setPadding(16, 8, 16, 8);
		ImageView icon = new ImageView(getContext());
		if (options.getIcon() != null)
			icon.setImageResource(options.getIcon().getResourceId());
		row.addView(icon);
		TextView text = new TextView(getContext());
		text.setPadding(16, 0, 0, 0);
		text.setText(options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
		row.addView(text);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				map.onMarkerTapped(marker);
			}
		});
		addView(row);
	}
}
