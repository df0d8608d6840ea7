/*
 * Shows and submits the map filter settings: search radius, map refresh interval and
 * role-dependent checkboxes. onCreate finds the views, builds the progress dialog, attaches the
 * seek bar listener and then fills the views from UserManager, so the listener turns the initial
 * progress into selectedSearchradius and selectedMapUpdateInterval. The send menu item stores the
 * interval and posts the filters through ApplicationManager. For a passenger it then chains a
 * second request that repeats the stored search with the new filters. Server callbacks reach the
 * UI through runInMainThread, which calls dialog and activity methods by name on the UI thread.
 */
package com.branorel.idrive.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.Definitions.RequestError;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester.Request;
import com.branorel.idrive.user.PassengerProfile;
import com.branorel.idrive.user.UserManager;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MapSettingsActivity extends ActionBarActivity implements OnSeekBarChangeListener {
	private ProgressDialog progressDialog;
	private TextView searchRadiusView;
	private TextView mapUpdateIntervalView;
	private CheckBox onlyFavorite;
	private CheckBox showFreeRequests;
	private CheckBox onlySmokingCar;
	private CheckBox onlyAirCond;
	private SeekBar searchRadiusBar;
	private SeekBar mapUpdateIntervalBar;

	/**
	 * Values in real units, not bar progress: radius in km (progress + 2) and interval in seconds
	 * (progress + 10); each stays null until onProgressChanged first runs for its bar.
	 */
	private Integer selectedSearchradius;
	private Integer selectedMapUpdateInterval;

	private UserManager userManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		userManager = ApplicationManager.getInstance().getUserManager();

		// Order matters: views are found before anything uses them, and listeners are attached
		// before fillViews so its setProgress calls reach onProgressChanged and fill the selected
		// values and labels.
		findViewsByIds();
		initDialogs();
		setListeners();
		fillViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the screen without sending anything.
		case android.R.id.home:
			finish();
			return true;
		case R.id.send:
			// The dialog stays up across one request for a driver or two chained requests for a
			// passenger, and is closed by the final success or by showAlertWithMessage on error.
			showProgressDialog(getString(R.string.sending_data));

			// The interval is saved locally before the request, so it stays changed even if the
			// server call fails.
			userManager.setMapUpdateInterval(selectedMapUpdateInterval);
			final ApplicationManager appManager = ApplicationManager.getInstance();
			// showFreeRequests is passed for every role, including passengers, for whom the box is
			// hidden and holds the driver profile value.
			appManager.updateMapFilters(selectedSearchradius, onlyFavorite.isChecked(),
										showFreeRequests.isChecked(), new ResponseHandler() {
				@Override
				public void toProcessResponse(final Request responseCode, JSONObject responseBody) throws JSONException {
					// Only passengers get a follow-up request; its smoking and air-conditioning
					// flags come from the checkboxes, while route, seat count, price, arrival time
					// and payment method are reused from the stored profile.
					if (userManager.getCurrentRole() == Definitions.UserRole.PASSENGER) {
						// The dialog is already showing, so showProgressDialog only swaps its
						// message.
						runInMainThread(MapSettingsActivity.this, true, "showProgressDialog",
										getString(R.string.loading_new_search_data));
						PassengerProfile passengerProfile = userManager.getPassengerProfile();
						// The price is sent as the text of its intValue, so any fractional part is
						// dropped.
						appManager.updateSearchForPassenger(	passengerProfile.getFromDestination(),
																passengerProfile.getToDestination(),
																passengerProfile.getPassengersQuantity().toString(),
																String.valueOf(passengerProfile.getPrice().intValue()),
																passengerProfile.getArrivalTime().toString(),
																passengerProfile.getPaymentMethod(),
																onlyAirCond.isChecked(),
																onlySmokingCar.isChecked(), new ResponseHandler() {
							
							@Override
							public void toProcessResponse(Request responseCode, JSONObject responseBody) {
								// Success ends the flow by closing the dialog and then leaving the
								// screen; dismiss is a public ProgressDialog method, hence the
								// public lookup.
								runInMainThread(progressDialog, false, "dismiss");
								runInMainThread(MapSettingsActivity.this, false, "finish");
							}
							
							@Override
							public void toProcessError(RequestError errorCode, Request responseCode) {
								String errorMessage;
								// Client error and request exception share one message, as do the
								// two server refusal codes, and any other code gets the
								// unknown-error text.
								switch (errorCode) {
								case HTTP_CLIENT_ERROR:
								case REQUEST_EXCEPTION:
									errorMessage = getString(R.string.http_client_error);
									break;
								case HTTP_CLIENT_NOT_FOUND:
									errorMessage = getString(R.string.http_not_found);
									break;
								case HTTP_CLIENT_TIMEOUT:
									errorMessage = getString(R.string.http_timeout);
									break;
								case HTTP_SERVER_ERROR:
									errorMessage = getString(R.string.http_server_error);
									break;
								case PROCESSING_ANSWER:
									errorMessage = getString(R.string.error_json_parse);
									break;
								case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
								case SERVER_REQUEST_UNSUCCESS:
									errorMessage = getString(R.string.unsuccess_response);
									break;
								default:
									errorMessage = getString(R.string.error_unknown);
									break;
								}
								// The alert also closes the progress dialog, and the activity
								// stays open so the user can send again.
								runInMainThread(MapSettingsActivity.this, true, "showAlertWithMessage", errorMessage);
							}
						});
					} else {
						// Other roles are done once the filters are accepted.
						runInMainThread(progressDialog, false, "dismiss");
						runInMainThread(MapSettingsActivity.this, false, "finish");
					}
				}
				
				@Override
				public void toProcessError(RequestError errorCode, Request responseCode) {
					String errorMessage;
					// Same mapping as the passenger search error handler above.
					switch (errorCode) {
					case HTTP_CLIENT_ERROR:
					case REQUEST_EXCEPTION:
						errorMessage = getString(R.string.http_client_error);
						break;
					case HTTP_CLIENT_NOT_FOUND:
						errorMessage = getString(R.string.http_not_found);
						break;
					case HTTP_CLIENT_TIMEOUT:
						errorMessage = getString(R.string.http_timeout);
						break;
					case HTTP_SERVER_ERROR:
						errorMessage = getString(R.string.http_server_error);
						break;
					case PROCESSING_ANSWER:
						errorMessage = getString(R.string.error_json_parse);
						break;
					case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
					case SERVER_REQUEST_UNSUCCESS:
						errorMessage = getString(R.string.unsuccess_response);
						break;
					default:
						errorMessage = getString(R.string.error_unknown);
						break;
					}
					runInMainThread(MapSettingsActivity.this, true, "showAlertWithMessage", errorMessage);
				}
			});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void initDialogs() {
		// Built once and reused by both request stages; it cannot be cancelled, so the user cannot
		// close it while a request is pending.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
	}
	
	private void findViewsByIds() {
		searchRadiusView = (TextView) findViewById(R.id.searchRadius);
		mapUpdateIntervalView = (TextView) findViewById(R.id.mapUpdateInterval);
		searchRadiusBar = (SeekBar) findViewById(R.id.searchRadiusBar);
		mapUpdateIntervalBar = (SeekBar) findViewById(R.id.mapUpdateIntervalBar);
		onlyFavorite = (CheckBox) findViewById(R.id.onlyFavorite);
		showFreeRequests = (CheckBox) findViewById(R.id.showFreeRequests);
		onlySmokingCar = (CheckBox) findViewById(R.id.onlySmokingCar);
		onlyAirCond = (CheckBox) findViewById(R.id.onlyAirCond);
	}

	private void fillViews() {
		// The bar covers 0..18 and the shown radius is progress + 2, so the radius range is 2..20;
		// a stored radius of 5 sets progress 3. The new maximum already fires onProgressChanged at
		// progress 0, so the radius starts at 2 for any role.
		searchRadiusBar.setMax(18);

		switch (userManager.getCurrentRole()) {
		case PASSENGER:
			// setProgress fires onProgressChanged when the progress changes, which fills
			// selectedSearchradius and its label.
			searchRadiusBar.setProgress(userManager.getPassengerProfile().getSearchRadius().intValue() - 2);
			break;
		case DRIVER:
			searchRadiusBar.setProgress(userManager.getDriverProfile().getSearchRadius().intValue() - 2);
			break;
		}

		// The interval bar covers 0..40, and the shown value is progress + 10, giving 10..50
		// seconds; a stored 25 sets progress 15.
		mapUpdateIntervalBar.setMax(40);
		// If the stored interval equals 10, progress stays 0 and setProgress fires no change event;
		// setMax above has already filled selectedMapUpdateInterval with 10.
		mapUpdateIntervalBar.setProgress(userManager.getMapUpdateInterval() - 10);

		onlyFavorite.setChecked(userManager.isOnlyFavoriteToShow());

		// Read from the driver profile for every role; for passengers the box is hidden just
		// below.
		showFreeRequests.setChecked(userManager.getDriverProfile().isShowFree());

		// Passengers lose the free-requests box and drivers lose the car comfort filters, which
		// only the passenger search sends.
		switch (userManager.getCurrentRole()) {
		case PASSENGER:
			showFreeRequests.setVisibility(View.GONE);

			onlySmokingCar.setChecked(userManager.getPassengerProfile().isWantToSmoke());
			onlyAirCond.setChecked(userManager.getPassengerProfile().isNeedConditioner());
			break;
		case DRIVER:
			onlySmokingCar.setVisibility(View.GONE);
			onlyAirCond.setVisibility(View.GONE);
			break;
		}
	}

	private void setListeners() {
		mapUpdateIntervalBar.setOnSeekBarChangeListener(this);
		searchRadiusBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Serves both bars and ignores fromUser, so a programmatic setProgress updates the values
		// exactly like a drag; any other id is ignored.
		switch (seekBar.getId()) {
		case R.id.searchRadiusBar:
			selectedSearchradius = progress + 2;
			searchRadiusView.setText(getString(R.string.placeholder_km, selectedSearchradius));
			break;
		case R.id.mapUpdateIntervalBar:
			selectedMapUpdateInterval = progress + 10;
			mapUpdateIntervalView.setText(getString(R.string.placeholder_sec, selectedMapUpdateInterval));
			break;
		}
	}

	/**
	 * Only value changes matter, so touch start and stop do nothing.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		// A second call while the dialog is showing only changes its text, which lets the
		// passenger flow reuse the open dialog.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	// Called by name through runInMainThread
	@SuppressWarnings("unused")
	private void showAlertWithMessage(String message) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.attention))
		.setMessage(message)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					break;
				}
			}
		})
		.show();
	}
	
	// Invokes the named method of the invoker on the UI thread, matching it by the runtime classes of the parameters
	@SuppressWarnings("rawtypes")
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Method method;
				try {
					// Parameter types are the runtime classes of the arguments, so the target must
					// declare exactly those types; for example, a String argument matches
					// showProgressDialog(String), and a null argument throws here.
					Class[] paramArray = new Class[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						paramArray[i] = parameters[i].getClass();
					}
					// The declared lookup finds the activity's own private methods, while the
					// public lookup also finds inherited ones such as ProgressDialog.dismiss.
					if (isPrivateMethod) {
						method = invoker.getClass().getDeclaredMethod(methodName, paramArray);
					} else {
						method = invoker.getClass().getMethod(methodName, paramArray);
					}
					// Required to call a private method through reflection.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				}
				catch (Exception e) { 
					e.printStackTrace();
					ASLog.defaultWarning(e);
				}
			}
			
		});
	}
}
