/*
 * Lists dispatchers held by ApplicationManager, leaving out taxicab companies, and shows a
 * progress container while loading. onCreate fills the list on a background AsyncTask and also
 * asks the manager to refresh from the network. The refresh callback reposts fillServiceList, and
 * on error an alert as well, to the UI thread by calling those methods by name through reflection.
 * Tapping a row opens DispatcherDetailsActivity, and the call button dials the number stored in
 * its tag.
 */
package com.branorel.idrive.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatcherListActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ApplicationManager appManager;
	private ArrayAdapter<Dispatcher> dispatcherListAdapter;

	private LinearLayout progressContainer;
	private ListView servicesList;

	/**
	 * Records whether servicesList (true) or progressContainer (false) is visible; setListShown
	 * acts only when asked for the other state, so repeated calls do nothing.
	 */
	private boolean listIsShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_service_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		appManager = ApplicationManager.getInstance();

		// Starting at true makes the first setListShown(false, true) really swap to the progress
		// view; with false that call would be skipped.
		listIsShown = true;

		findViewsById();
		initListView();
		// fillServiceList shows what appManager holds now, and updateDispatcherList then asks for
		// a refresh whose success or failure both end in another fillServiceList.
		fillServiceList();
		updateDispatcherList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.taxi_service_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.refresh:
				updateDispatcherList();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void findViewsById() {
		servicesList = (ListView) findViewById(R.id.dispatcherListView);

		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
	}

	private void initListView() {
		final LayoutInflater inflater = getLayoutInflater();
		// The adapter is backed by an empty ArrayList, so the clear and add calls in onPostExecute
		// can change it.
		dispatcherListAdapter = new ArrayAdapter<Dispatcher>(this, R.layout.item_listview_taxi_service, new ArrayList<Dispatcher>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Rows are inflated and their child views looked up only once; recycled rows get
				// the cached ViewHolder back from the tag.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_listview_taxi_service, parent, false);

					holder = new ViewHolder();
					holder.taxiService = (TextView) convertView.findViewById(R.id.taxiService);
					holder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
					holder.city = (TextView) convertView.findViewById(R.id.city);
					holder.callDispatcher = (ImageButton) convertView.findViewById(R.id.callDispatcher);
					holder.dataContainer = (RelativeLayout) convertView.findViewById(R.id.dataContainer);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Dispatcher currentItem = getItem(position);
				holder.taxiService.setText(currentItem.getName());
				holder.phoneNumber.setText(currentItem.getPhoneNumber());
				holder.city.setText(currentItem.getCity());
				// The tags carry the phone number and the Dispatcher, so the shared onClick can
				// tell rows apart without knowing their positions.
				holder.callDispatcher.setTag(currentItem.getPhoneNumber());
				holder.callDispatcher.setOnClickListener(DispatcherListActivity.this);
				holder.dataContainer.setTag(currentItem);
				holder.dataContainer.setOnClickListener(DispatcherListActivity.this);

				return convertView;
			}

			class ViewHolder {
				protected TextView taxiService;
				protected TextView phoneNumber;
				protected TextView city;
				protected ImageButton callDispatcher;
				protected RelativeLayout dataContainer;
			}
		};

		servicesList.setOnItemClickListener(this);
		// The emptyList view shows in place of the list whenever the adapter has no items.
		servicesList.setEmptyView(findViewById(R.id.emptyList));
		servicesList.setAdapter(dispatcherListAdapter);
	}

	private void fillServiceList() {
		AsyncTask<Void, Void, List<Dispatcher>> getDispatcherTask = new AsyncTask<Void, Void, List<Dispatcher>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setListShown(false, true);
			}

			@Override
			protected List<Dispatcher> doInBackground(Void... params) {
				List<Dispatcher> dispatcherList;
				try {
					// Any failure becomes an empty list, so onPostExecute still runs, reveals the
					// list, and the empty view appears.
					dispatcherList = appManager.getDispatcherList();
				} catch (Exception e) {
					ASLog.defaultWarning(e);
					dispatcherList = new ArrayList<>();
				}

				return dispatcherList;
			}

			@Override
			protected void onPostExecute(List<Dispatcher> dispatcherList) {
				// Clearing first makes each refill replace the rows instead of appending to them,
				// and a dispatcher whose isTaxicabCompany() is true is never added.
				dispatcherListAdapter.clear();
				for (Dispatcher dispatcher : dispatcherList) {
					if (!dispatcher.isTaxicabCompany()) {
						dispatcherListAdapter.add(dispatcher);
					}
				}
				setListShown(true, true);
			}
		};
		getDispatcherTask.execute();
	}

	private void updateDispatcherList() {
		if (listIsShown) {
			setListShown(false, true);
		}
		appManager.updateDispatcherList(new ResponseHandler() {
			@Override
			public void toProcessResponse(NetRequester.Request request, JSONObject response) throws JSONException {
				ASLog.defaultDebug(response.toString(4));
				// runInMainThread posts the call to the UI thread whichever thread delivers this
				// callback. The name must match the private method exactly, because a mismatch is
				// only logged.
				runInMainThread(DispatcherListActivity.this, true, "fillServiceList");
			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request request) {
				// Errors from DOWNLOAD_IMAGE requests are ignored: no alert is shown and the list
				// is not refilled.
				if (request != NetRequester.Request.DOWNLOAD_IMAGE) {
					String errorMessage;
					// HTTP_CLIENT_ERROR and REQUEST_EXCEPTION share one message, and any code not
					// listed here falls back to error_unknown.
					switch (errorCode) {
						case HTTP_SERVER_ERROR:
							errorMessage = getString(R.string.http_server_error);
							break;
						case HTTP_CLIENT_NOT_FOUND:
							errorMessage = getString(R.string.http_not_found);
							break;
						case HTTP_CLIENT_ERROR:
						case REQUEST_EXCEPTION:
							errorMessage = getString(R.string.http_client_error);
							break;
						case PROCESSING_ANSWER:
							errorMessage = getString(R.string.error_json_parse);
							break;
						case HTTP_CLIENT_TIMEOUT:
							errorMessage = getString(R.string.http_timeout);
							break;
						default:
							errorMessage = getString(R.string.error_unknown);
							break;
					}
					runInMainThread(DispatcherListActivity.this, true, "showAlertWithMessage", errorMessage);
					// Refilling after an error replaces the progress view with whatever list
					// appManager still holds.
					runInMainThread(DispatcherListActivity.this, true, "fillServiceList");
				}
			}
		});
	}

	@Override
	public void onClick(View sender) {
		switch (sender.getId()) {
			case R.id.callDispatcher:
				String phoneNumber = (String) sender.getTag();
				// The tag is the number set in getView, trimmed so surrounding spaces do not end
				// up in the tel: URI.
				String uri = "tel:" + phoneNumber.trim();

				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
				break;
			case R.id.dataContainer:
				showServiceDetails((Dispatcher) sender.getTag());
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
		showServiceDetails(dispatcherListAdapter.getItem(position));
	}

	private void showServiceDetails(Dispatcher service) {
		Intent toServiceDetails = new Intent(this, DispatcherDetailsActivity.class);
		// DispatcherDetailsActivity reads this back with getSerializableExtra under the same
		// "service" key.
		toServiceDetails.putExtra("service", service);
		startActivity(toServiceDetails);
	}

	public void setListShown(boolean shown, boolean animate) {
		if (listIsShown != shown) {
			listIsShown = shown;
			if (shown) {
				if (animate) {
					// Cross-fades the two views; the visibility changes below apply whether or not
					// animate is set.
					progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
					servicesList.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				}
				progressContainer.setVisibility(View.GONE);
				servicesList.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
					servicesList.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				}
				progressContainer.setVisibility(View.VISIBLE);
				servicesList.setVisibility(View.GONE);
			}
		}
	}

	// ================================================================ Errors

	private void showAlertWithMessage(String message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.attention))
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								dialogInterface.dismiss();
								break;
						}
					}
				}).show();
	}

	// Invokes the named method of invoker on the UI thread via reflection
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Parameter types come from the runtime classes of the arguments, so a null
					// argument throws, and the result is only logged. The method must also declare
					// exactly those classes; for example, a String argument finds
					// showAlertWithMessage(String).
					Class[] types = new Class[parameters.length];
					for (int i = 0; i < parameters.length; ++i) {
						types[i] = parameters[i].getClass();
					}

					Method method;
					if (isPrivateMethod) {
						// getDeclaredMethod searches only the runtime class itself, not its
						// superclasses, while getMethod finds only public methods, inherited ones
						// included.
						method = invoker.getClass().getDeclaredMethod(methodName, types);
					} else {
						method = invoker.getClass().getMethod(methodName, types);
					}

					// setAccessible is what lets a private method such as fillServiceList be
					// invoked from this inner Runnable.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception e) {
					e.printStackTrace();
					ASLog.defaultWarning(e);
				}
			}
		});
	}
}
