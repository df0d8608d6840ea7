/*
 * Lists fellow travelers for one mark, given in the arguments under "mark", grouped into lettered
 * sections. Each resume starts an AsyncTask that loads the grouped lists from ApplicationManager
 * off the UI thread. It then builds a SeparatedListAdapter with one ArrayAdapter per group, each
 * titled by the first letter of that group's first name. The fragment overrides ListFragment's
 * list/progress switching to use its own containers from the inflated layout, with listIsShown
 * tracking the current state. Tapping a row opens FellowTravelerDetailsActivity with that
 * traveler.
 */
package com.branorel.idrive.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.util.SeparatedListAdapter;
import com.branorel.utils.ASLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FellowTravelerListFragment extends ListFragment {

	private Definitions.UserMark currentMark;

	private FrameLayout listViewContainer;
	private LinearLayout progressViewContainer;
	private boolean listIsShown;

	private SeparatedListAdapter userListAdapter;
	private ApplicationManager appManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appManager = ApplicationManager.getInstance();

		final Bundle extras = getArguments();
		// Arguments must be set and carry a UserMark under "mark"; without arguments this line
		// throws.
		currentMark = (Definitions.UserMark) extras.getSerializable("mark");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout rootView = (FrameLayout) inflater.inflate(
				R.layout.fragment_list_fellow_traveler, null);
		// Each new view has its containers looked up, also when a pager builds it again without
		// a new attach.
		findViewsById(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is loaded again on every resume, so coming back from the details screen
		// refreshes it.
		fillUserList();
	}

	@Override
	public void setListShown(boolean shown) {
		// The base class's calls are routed to the custom containers, animated by default.
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent toFellowTravelerDetails = new Intent(getActivity(),
				FellowTravelerDetailsActivity.class);
		// The cast relies on the separated adapter returning the traveler for the tapped row; the
		// key matches the one the details activity reads.
		FellowTraveler selectedUser = (FellowTraveler) userListAdapter
				.getItem(position);
		toFellowTravelerDetails.putExtra("fellowTraveler", selectedUser);
		startActivity(toFellowTravelerDetails);
	}

	private void fillUserList() {
		AsyncTask<Void, Void, List<List<FellowTraveler>>> getUsersTask = new AsyncTask<Void, Void, List<List<FellowTraveler>>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress view is only switched in while the fragment is visible.
				if (isVisible()) {
					setListShown(false);
				}
			}

			@Override
			protected List<List<FellowTraveler>> doInBackground(Void... params) {
				List<List<FellowTraveler>> fellowTravelersList;
				try {
					// NONE is passed as null; every other mark is passed as it is.
					fellowTravelersList = appManager
							.getFellowTravelersList(
									currentMark != Definitions.UserMark.NONE ? currentMark
											: null);
				} catch (Exception exc) {
					ASLog.defaultWarning(exc);
					// On any failure the result is an empty list, so the progress view still gives
					// way to an empty list.
					fellowTravelersList = new ArrayList<List<FellowTraveler>>();
				}

				return fellowTravelersList;
			}

			@Override
			protected void onPostExecute(
					List<List<FellowTraveler>> fellowTravelerList) {
				ASLog.defaultWarning("List for mark: " + currentMark + " is"
						+ fellowTravelerList);

				// If the fragment is no longer resumed when loading ends, the result is dropped
				// and no adapter is built from a possibly missing activity.
				if (isResumed()) {
					userListAdapter = new SeparatedListAdapter(getActivity());
					final LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					for (List<FellowTraveler> someLetter : fellowTravelerList) {
						ArrayAdapter<FellowTraveler> someLetterAdapter = new ArrayAdapter<FellowTraveler>(
								getActivity(),
								R.layout.item_listview_fellow_traveler,
								someLetter) {
							@SuppressLint("UseSparseArrays")
							private Map<Integer, Bitmap> photoBuffer = new HashMap<Integer, Bitmap>();

							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {

								ViewHolder holder;
								// New rows inflate the layout and keep their views in a ViewHolder
								// tag; recycled rows reuse that tag instead of looking views up
								// again.
								if (convertView == null) {
									convertView = inflater
											.inflate(
													R.layout.item_listview_fellow_traveler,
													null);
									holder = new ViewHolder();
									holder.name = (TextView) convertView
											.findViewById(R.id.name);
									holder.surname = (TextView) convertView
											.findViewById(R.id.surname);
									holder.role = (TextView) convertView
											.findViewById(R.id.role);
									holder.photoThumbnail = (ImageView) convertView
											.findViewById(R.id.photoThumbnail);
									convertView.setTag(holder);
								} else {
									holder = (ViewHolder) convertView.getTag();
								}

								FellowTraveler currentItem = getItem(position);
								holder.name.setText(currentItem.getName());
								holder.surname.setText(currentItem.getSurname());
								// Role text is only set for PASSENGER and DRIVER.
								switch (currentItem.getRole()) {
								case PASSENGER:
									holder.role.setText(R.string.passenger);
									break;
								case DRIVER:
									holder.role.setText(R.string.driver);
									break;
								default:
									break;
								}
								if (!photoBuffer.containsKey(currentItem
										.getId())) {
									Bitmap thumbnail = appManager
											.getPhotoThumbnailForUser(currentItem
													.getId());
									photoBuffer.put(currentItem.getId(),
											thumbnail);
								}
								holder.photoThumbnail
										.setImageBitmap(photoBuffer
												.get(currentItem.getId()));
								return convertView;
							}

							class ViewHolder {
								protected TextView name;
								protected TextView surname;
								protected TextView role;
								protected ImageView photoThumbnail;
							}
						};

						String sectionTitle;
						// Each group must hold at least one traveler. Spaces are stripped from the
						// first name before taking its first letter, so " anna" gives "A" and an
						// all-blank name falls back to the nameless string.
						String realName = someLetter.get(0).getName()
								.replaceAll("\\s+", "");
						if (realName.length() > 0) {
							sectionTitle = realName.substring(0, 1).toUpperCase(
									Locale.getDefault());
						} else {
							sectionTitle = getString(R.string.nameless);
						}

						userListAdapter.addSection(sectionTitle,
								someLetterAdapter);
					}

					// The list is shown with animation only once every section has been added.
					setListAdapter(userListAdapter);
					setListShown(true);
				}
			}
		};
		getUsersTask.execute();
	}

	private void findViewsById(FrameLayout rootView) {
		listViewContainer = (FrameLayout) rootView
				.findViewById(R.id.listContainer);
		progressViewContainer = (LinearLayout) rootView
				.findViewById(R.id.progressContainer);

		// A new view starts with its list hidden.
		listIsShown = false;
	}

	public void setListShown(boolean shown, boolean animate) {
		// Nothing happens when the state is unchanged, so repeated calls neither restart
		// animations nor change visibility. For shown true with animate true, the progress view
		// fades out and the list fades in, then the visibilities are set.
		if (listIsShown != shown) {
			listIsShown = shown;
			if (shown) {
				if (animate) {
					progressViewContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
					listViewContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
				}
				progressViewContainer.setVisibility(View.GONE);
				listViewContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					progressViewContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
					listViewContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
				}
				progressViewContainer.setVisibility(View.VISIBLE);
				listViewContainer.setVisibility(View.GONE);
			}
		}
	}

}
