/*
 * Shows the user's trips grouped into one section per day, loading them off the main thread
 * through ApplicationManager and rebuilding the list adapter each time. onCreate registers a
 * receiver that closes the screen, binds the views, wires the list and starts the first load. The
 * menu switches between last trips and all trips, reloading and refreshing the menu each time.
 * Tapping a trip opens TripDetailsActivity for a result, and an OK result triggers a reload.
 * setListShown swaps the progress container and the list, with listIsShown recording which one is
 * showing.
 */
package com.branorel.idrive.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.util.SeparatedListAdapter;
import com.branorel.utils.ASLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TripListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code for the details screen; onActivityResult reloads only when this code comes back
	 * with RESULT_OK.
	 */
	private final int ACTIVITY_RESULT_CODE_DELETE_TRIP = 10911;

	private ApplicationManager appManager;
	
	private ListView tripsListView;
	private LinearLayout progressContainer;
	/**
	 * Starts false, so the first hide call made by a load changes nothing and leaves the layout's
	 * initial visibility in place.
	 */
	private boolean listIsShown;
	
	private SeparatedListAdapter tripsListAdapter;
	
	private BroadcastReceiver resetRoleReceiver;
	
	/**
	 * Read by the background load to choose between last and all trips, and by onCreateOptionsMenu
	 * to pick which toggle item to show.
	 */
	private boolean isOnlyLastTrips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trips_list);

		appManager = ApplicationManager.getInstance();
		isOnlyLastTrips = true;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The receiver registered here is unregistered in onDestroy, so registration must happen
		// exactly once per instance.
		initReceivers();
		
		// Must run before initList and fillTripList, which both use the view fields it sets.
		findViewsById();
		
		initList();
		
		fillTripList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_RESULT_CODE_DELETE_TRIP:
				if (resultCode == RESULT_OK) {
					fillTripList();
				}
				
				break;
	
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(resetRoleReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.showAllTrips:
	    		isOnlyLastTrips = false;
	    		fillTripList();
	    		// Makes the system call onCreateOptionsMenu again, so the toggle item flips to
	    		// match the new mode.
	    		supportInvalidateOptionsMenu();
	    		break;
	    	case R.id.showLastTrips:
	    		isOnlyLastTrips = true;
	    		fillTripList();
	    		supportInvalidateOptionsMenu();
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.trip_list, menu);
	    MenuItem showAllTrips = menu.findItem(R.id.showAllTrips);
	    MenuItem showLastTrips = menu.findItem(R.id.showLastTrips);
	    
	    // Only the item that switches to the other mode is visible, for example "show all" while
	    // only last trips are listed.
	    if (isOnlyLastTrips) {
	    	showAllTrips.setVisible(true);
	    	showLastTrips.setVisible(false);
	    } else {
	    	showAllTrips.setVisible(false);
	    	showLastTrips.setVisible(true);
	    }

	    return true;
	}
	
	private void initReceivers() {
		// close this screen when the search is reset
		resetRoleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		IntentFilter resetSearchFilter = new IntentFilter(Definitions.ACTION_RESET_SEARCH);
		registerReceiver(resetRoleReceiver, resetSearchFilter);
	}
	
	private void findViewsById() {
		tripsListView = (ListView) findViewById(R.id.tripsList);
		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
	}
	
	private void fillTripList() {
		// Every call starts a new task, and each finished task replaces the adapter on the list.
		AsyncTask<Void, Void, List<List<Trip>>> getTripsTask = new AsyncTask<Void, Void, List<List<Trip>>>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setListShown(false, true);
			}
			
			@Override
			protected List<List<Trip>> doInBackground(Void... params) {
				List<List<Trip>> result = null;
				try {
					result = appManager.getTripList(isOnlyLastTrips);
					ASLog.defaultWarning(result);
				} catch (Exception e) {
					ASLog.defaultWarning(e);
					result = new ArrayList<List<Trip>>();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(List<List<Trip>> result) {
				tripsListAdapter = new SeparatedListAdapter(TripListActivity.this);
				// One Calendar is shared by the row adapters and the section headers; this works
				// because getView and onPostExecute both run on the main thread.
				final Calendar calendar = Calendar.getInstance();
				final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
				SimpleDateFormat sdfDate = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
				
				
				// Each inner list holds one day's trips and must be non-empty, because the section
				// title is taken from its first trip's date, giving a title such as "5 March 2014"
				// in an English locale.
				for (List<Trip> day : result) {
					ArrayAdapter<Trip> dayAdapter = new ArrayAdapter<Trip>(
							TripListActivity.this, R.layout.item_listview_trips, day) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// Если не передано вью, создаем его из ресурсов
							ViewHolder viewHolder;
							View view = convertView;
							// Inflates a row and caches its three TextViews in a tag only when no
							// recycled view is supplied; recycled rows reuse the cached holder.
							if (view == null) {
								view = getLayoutInflater().inflate(R.layout.item_listview_trips, null);
								viewHolder = new ViewHolder();
								viewHolder.fromAddressView = (TextView) view.findViewById(R.id.from);
								viewHolder.toAddressView = (TextView) view.findViewById(R.id.to);
								viewHolder.timeView = (TextView) view.findViewById(R.id.timeValue);
								view.setTag(viewHolder);
							} else {
								viewHolder = (ViewHolder) view.getTag();
							}

							// Заполняем View в пункте списка данными из нашего Trip
							final Trip trip = getItem(position);
							viewHolder.fromAddressView.setText(trip.getFromDestination());
							viewHolder.toAddressView.setText(trip.getToDestination());
							// Only the time of day is shown in the row, for example 14:05, because
							// the date is already in the section header.
							calendar.setTimeInMillis(trip.getDate().getTime());
							viewHolder.timeView.setText(sdfTime.format(calendar.getTime()));
							return view;
						}
						class ViewHolder {
							protected TextView fromAddressView;
							protected TextView toAddressView;
							protected TextView timeView;
						}
					};
					calendar.setTimeInMillis(day.get(0).getDate().getTime());
					tripsListAdapter.addSection(sdfDate.format(calendar.getTime()), dayAdapter);
				}
				
				tripsListView.setAdapter(tripsListAdapter);
				setListShown(true, true);
			}
		};
		getTripsTask.execute();
	}
	
	private void initList() {
		tripsListView.setOnItemClickListener(this);
		tripsListView.setEmptyView(findViewById(R.id.emptyList));
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos, long id) {
		final Intent intent = new Intent(this, TripDetailsActivity.class);
		// pos indexes the combined adapter set on the list, and the item at that position is cast
		// to Trip before being passed as the "trip" extra.
		final Trip trip = (Trip) tripsListAdapter.getItem(pos);
		intent.putExtra("trip", trip);
		startActivityForResult(intent, ACTIVITY_RESULT_CODE_DELETE_TRIP);
	}
	
	public void setListShown(boolean shown, boolean animate) {
		// Does nothing when the requested state is already current, so repeated calls don't
		// restart the fade animations.
		if (listIsShown != shown) {
			listIsShown = shown;
			if (shown) {
				if (animate) {
					progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
					tripsListView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				}
				progressContainer.setVisibility(View.GONE);
				tripsListView.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
					tripsListView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				}
				progressContainer.setVisibility(View.VISIBLE);
				tripsListView.setVisibility(View.GONE);
			}
		}
	}
}
