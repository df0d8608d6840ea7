/*
 * Shows the passenger's saved trip (start, destination, passenger count, price with a currency
 * word, arrival time) and offers a button that resets the user's role. The layout is inflated in
 * onAttach and onCreateView hands back that same view, so onAttach must have run first. Trip data
 * is refilled on every resume. A role reset shows a progress dialog and calls the application
 * manager with a handler. The handler's results reach the UI thread through runInMainThread, which
 * calls a method on a target object by its name.
 */
package com.branorel.idrive.roles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.PassengerProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class PassengerRoleFragment extends Fragment implements View.OnClickListener {
	
	private RelativeLayout rootView;
	private TextView fromDestination;
	private TextView toDestination;
	private TextView passengerQuantity;
	private TextView tripPrice;
	private TextView currency;
	private TextView arrivalTime;
	
	private ApplicationManager appManager;
	private LayoutInflater inflater;
	private ProgressDialog progressDialog;
	
	/**
	 * Dialogs, views and listeners are all built here, before onCreateView. findViewsById must
	 * come before setListeners, which reads the button from rootView.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		inflater = LayoutInflater.from(activity);
		appManager = ApplicationManager.getInstance();
		
		initDialogs();
		findViewsById();
		setListeners();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view inflated in onAttach, not one built from the given inflater and
		// container.
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so profile changes made while the fragment was hidden show on
		// return.
		fillData();
	}
	
	private void initDialogs() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
	}
	
	private void findViewsById() {
		// Inflated with no parent, since no container exists yet in onAttach.
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_passenger_role, null);
		
		fromDestination = (TextView) rootView.findViewById(R.id.from_destination);
		toDestination = (TextView) rootView.findViewById(R.id.to_destination);
		passengerQuantity = (TextView) rootView.findViewById(R.id.passengerQuantity);
		tripPrice = (TextView) rootView.findViewById(R.id.tripCost);
		currency = (TextView) rootView.findViewById(R.id.currency);
		arrivalTime = (TextView) rootView.findViewById(R.id.arrivalTime);
	}
	
	private void setListeners() {
		Button changeRole = (Button) rootView.findViewById(R.id.change_role_button);
		// When the last role is kept, the button is hidden and gets no listener, so it never
		// reaches onClick.
		if (appManager.getUserManager().isRetainLastRole()) {
			changeRole.setVisibility(View.GONE);
		} else {
			changeRole.setOnClickListener(this);
		}
	}
	
	private void fillData() {
		PassengerProfile passengerProfile = appManager.getUserManager().getPassengerProfile();
		
		
		fromDestination.setText(passengerProfile.getFromDestination());
		toDestination.setText(passengerProfile.getToDestination());
		passengerQuantity.setText(passengerProfile.getPassengersQuantity().toString());
		// intValue drops the fraction, so 99.9 is shown as 99.
		Integer price = passengerProfile.getPrice().intValue();
		tripPrice.setText(price.toString());
		// Only CASH and CREDITS set the currency; any other method leaves its text as it was.
		switch (passengerProfile.getPaymentMethod()) {
		case CASH : 
			currency.setText(getString(R.string.rub));
			break;
		case CREDITS:
			// Picks a plural form from the last digits, for example 112 (ends in 12) or 25 (ends
			// in 5) give unit 1. Tests like "> 4.5" on an int mean a last digit of 5 or more.
			if ((price % 100 < 20 && price % 100 > 10) || price % 10 > 4.5) {
				currency.setText(getString(R.string.credits_declination_unit_1));
				break;
			} 
			// Last digit 2 to 4, as in 23, gives unit 2.
			if (price % 10 > 1.5) {
				currency.setText(getString(R.string.credits_declination_unit_2));
				break;
			}
			// Last digit 1, as in 21, gives unit 3.
			if (price % 10 > 0.5) {
				currency.setText(getString(R.string.credits_declination_unit_3));
				break;
			}
			// Last digit 0, as in 20, gives unit 1.
			currency.setText(getString(R.string.credits_declination_unit_1));
		}
		
		arrivalTime.setText(passengerProfile.getArrivalTime().toString());
	}
	
	@Override
	public void onClick(View sender) {
		switch (sender.getId()) {
		case R.id.change_role_button : 
			showProgressDialog(getString(R.string.sending_data));
			appManager.resetUserRole(new ResponseHandler() {
				@Override
				public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
					// dismiss is public on the dialog's class, so the lookup uses getMethod, with
					// no parameters.
					runInMainThread(progressDialog, false, "dismiss");
					// Other components learn of the role reset through this broadcast action.
					// It is sent through the application, which is there even when the fragment
					// has left its screen before the answer came.
					Intent resetRoleNotification = new Intent(Definitions.ACTION_RESET_SEARCH);
					appManager.sendBroadcast(resetRoleNotification);
				}
				
				@Override
				public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
					// A fragment that has left its screen has no strings to read and nowhere to
					// show the alert.
					if (getActivity() == null) {
						return;
					}
					// Unlisted codes fall to the default branch and get the unknown-error text.
					String errorMessage = "";
					switch (errorCode) {
					case HTTP_CLIENT_ERROR : 
					case REQUEST_EXCEPTION :
						errorMessage = getString(R.string.http_client_error);
						break;
					case HTTP_CLIENT_NOT_FOUND :
						errorMessage = getString(R.string.http_not_found);
						break;
					case HTTP_CLIENT_TIMEOUT :
						errorMessage = getString(R.string.http_timeout);
						break;
					case HTTP_SERVER_ERROR :
						errorMessage = getString(R.string.http_server_error);
						break;
					case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
					case SERVER_REQUEST_UNSUCCESS :
						errorMessage = getString(R.string.unsuccess_response);
						break;
					case PROCESSING_ANSWER :
						errorMessage = getString(R.string.error_json_parse);
						break;
					default : 
						errorMessage = getString(R.string.error_unknown);
					}
					// showAlertWithMessage is private, so the lookup uses getDeclaredMethod, with
					// String taken from the message's runtime class.
					runInMainThread(PassengerRoleFragment.this, true, "showAlertWithMessage", errorMessage);
				}
			});
			break;
		// Any view other than the role button only logs a warning.
		default: ASLog.defaultWarning("Unexcepted onClick invoker: " + sender.getId());
		}
	}
	
	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void showAlertWithMessage(String message) {
		// Closes the progress dialog first, so it is not left spinning behind the alert.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		new AlertDialog.Builder(getActivity())
	    .setTitle(getResources().getString(R.string.attention))
	    .setMessage(message)
	    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int buttonIndex) {
	          switch (buttonIndex) {
			  case DialogInterface.BUTTON_POSITIVE:
			     dialog.cancel();
			     break;
			  }
	       }
	    })
	    .show();
	}
	
	/**
	 * Looks up methodName on the invoker's runtime class and matches each argument's runtime class
	 * exactly. A declared parameter that is a primitive or a supertype is therefore not found, and
	 * a null argument fails in getClass. Either failure lands in the catch block.
	 */
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		Activity activity = getActivity();
		// Once the fragment has left its screen there is nothing left to update.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment may also leave its screen before this turn comes.
				if (getActivity() == null) {
					return;
				}
				try {
					Class<?>[] parameterTypes = new Class<?>[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass();
					}
					
					Method method;
					if (isPrivateMethod) {
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} else {
						method = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					// Needed to invoke the private method found by getDeclaredMethod.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception e) {
					e.printStackTrace();
					ASLog.defaultWarning(e);
					// Any lookup or call failure ends in the generic unknown-error alert, shown on
					// the UI thread.
					showAlertWithMessage(getString(R.string.error_unknown));
				}
			}
		});
	}
}
