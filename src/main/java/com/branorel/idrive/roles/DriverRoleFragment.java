/*
 * A fragment that shows the car data of the driver profile and lets the user give up the driver
 * role. Everything is built in onAttach: the layout is inflated there and kept in rootView, which
 * onCreateView only returns, so onAttach has to run before the view is asked for. Each onResume
 * reads the profile again from the user manager and fills the five text views. Pressing the role
 * button shows a progress dialog and asks the application manager to reset the role, and the reply
 * handlers reach the dialog and the alert through runInMainThread, which calls a method by name on
 * the UI thread.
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
import com.branorel.idrive.user.DriverProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Класс фрагмента профиля водителя. Содержит данные автомобиля пользователя, когда его роль установлена в Водитель.
 */
public class DriverRoleFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Inflated once in onAttach with no parent, so every call to onCreateView returns this same
	 * view.
	 */
	private RelativeLayout rootView;
	
	private TextView number;
	private TextView model;
	private TextView color;
	private TextView year;
	private TextView capacity;
	/**
	 * Built once in initDialogs and shown while the role reset request is out; it is closed by the
	 * reply or before an alert.
	 */
	private ProgressDialog progressDialog;	
	
	private LayoutInflater inflater;
	private ApplicationManager appManager;
	
	/*
	 * Методы жизненного цикла фрагмента.
	 */
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		// The inflater comes from the activity because findViewsById runs before onCreateView
		// would supply one.
		inflater = LayoutInflater.from(activity);		
		appManager = ApplicationManager.getInstance();
		initDialogs();
		// setListeners reads the button out of rootView, so findViewsById must come first.
		findViewsById();
		setListeners();		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The given inflater and container are ignored.
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Filling on every resume shows profile changes made while the fragment was hidden.
		fillData();
	}
	
	/*
	 * Вспомогательные методы.
	 */	
	
	private void findViewsById() {				
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_driver_role, null);
		model = (TextView) rootView.findViewById(R.id.car_model);
		number = (TextView) rootView.findViewById(R.id.car_number);
		color = (TextView) rootView.findViewById(R.id.car_color);
		year = (TextView) rootView.findViewById(R.id.car_release);
		capacity =(TextView) rootView.findViewById(R.id.car_capacity);		
	}

	private void setListeners() {
		Button changeRoleButton = (Button) rootView.findViewById(R.id.change_role_button);		
		// When the last role is kept the button is hidden and never gets this listener, so onClick
		// can only be reached while the role may still change.
		if (appManager.getUserManager().isRetainLastRole()) {
			changeRoleButton.setVisibility(View.GONE);
		}
		else {
			changeRoleButton.setOnClickListener(this);
		}		
	}
	
	private void fillData() {
		DriverProfile profile = appManager.getUserManager().getDriverProfile();		
		model.setText(profile.getModel());
		number.setText(profile.getNumber());
		color.setText(profile.getColor());
		// Without a car, year and capacity are null and show nothing, as the fields above do.
		year.setText(profile.getYear() == null ? null : profile.getYear().toString());
		capacity.setText(profile.getCapacity() == null ? null : profile.getCapacity().toString());		
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(getActivity());	
		progressDialog.setTitle(getResources().getString(R.string.wait));
		// Not cancelable, so the user cannot close it while the request runs; only the reply
		// handlers close it.
		progressDialog.setCancelable(false);	
	}		
	
	/*
	 * Методы нажатия на кнопки
	 */
	
	@Override
	public void onClick(View target) {		
		
		switch (target.getId()) {
		case R.id.change_role_button:
			showProgressDialog(getString(R.string.sending_data));
			appManager.resetUserRole(new ResponseHandler() {

				@Override
				public void toProcessResponse(NetRequester.Request requestType, JSONObject response) {
					// false makes the lookup use getMethod, which finds the dialog's public
					// dismiss with no parameters.
					runInMainThread(progressDialog, false, "dismiss");
					Intent intent = new Intent(Definitions.ACTION_RESET_SEARCH);
					// Sent through the application, which is there even when the fragment has
					// left its screen before the answer came.
					appManager.sendBroadcast(intent);					
				}			
				
				@Override
				public void toProcessError(Definitions.RequestError requestError, NetRequester.Request errorOnRequest) {
					// A fragment that has left its screen has no strings to read and nowhere to
					// show the alert.
					if (getActivity() == null) {
						return;
					}
					String message;
					
					// Client error and request exception share one message, as do the
					// authorization error and the unsuccessful request; any other value gets the
					// unknown-error text.
					switch (requestError) {
					case HTTP_CLIENT_ERROR:						
					case REQUEST_EXCEPTION:
						message = getString(R.string.http_client_error);						
						break;
					case HTTP_CLIENT_NOT_FOUND:
						message = getString(R.string.http_not_found);						
						break;
					case HTTP_CLIENT_TIMEOUT:
						message = getString(R.string.http_timeout);						
						break;
					case HTTP_SERVER_ERROR:
						message = getString(R.string.http_server_error);						
						break;
					case PROCESSING_ANSWER:
						message = getString(R.string.error_json_parse);						
						break;
					case SERVER_AUTHORIZATION_REGISTRATION_ERROR:						
					case SERVER_REQUEST_UNSUCCESS:
						message = getString(R.string.unsuccess_response);					
						break;
					default:
						message = getString(R.string.error_unknown);						
						break;
					}
					// true is needed because showAlertWithMessage is private; its String parameter
					// type is taken from message.
					runInMainThread(DriverRoleFragment.this, true, "showAlertWithMessage", message);
				}			
			});
			
			break;

		default:
			// Only the change-role button registers this listener, so any other id is just logged.
			ASLog.defaultWarning("Unexcepted onClick invoker: " + target.getId());
			break;
		}
		
	}	
	
	/*
	 * Dialog
	 */
	
	private void showProgressDialog(String message) {		
		progressDialog.setMessage(message);
		// If the dialog is already up, only its message changes.
		if (!progressDialog.isShowing()) {			
			progressDialog.show();
		}		
	}
	
	private void showAlertWithMessage(String message) {
		// The progress dialog is closed first so the alert is not left behind a dialog that cannot
		// be cancelled.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}	
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getResources().getString(R.string.attention))
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:					
					dialog.cancel();
					break;

				default:
					break;
				}
			}
		})
		.show();
	}
	
	/*
	 * Доп. методы
	 */	
	
	// Вызывает метод объекта по имени через рефлексию в UI-потоке.
	@SuppressWarnings("rawtypes")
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
					Class[] parameterTypes = new Class[parameters.length];						
					for (int i = 0; i < parameters.length; i++) {
						// Types come from the runtime classes of the arguments, so the target must
						// declare exactly those classes; a String argument finds
						// showAlertWithMessage(String), and a null argument throws here and ends
						// in the catch below.
						parameterTypes[i] = parameters[i].getClass();
					}						
					Method method;
					if (isPrivateMethod) {
						// getDeclaredMethod looks only in the invoker's own class but finds
						// private methods; getMethod finds only public ones, inherited ones
						// included.
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} 
					else {
						method = invoker.getClass().getMethod(methodName, parameterTypes);
					}		
					// Without this, invoking a private method would throw IllegalAccessException.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} 
				catch (Exception e) {
					e.printStackTrace();
					ASLog.defaultWarning(e);
					// Any failure to find or call the method ends in the generic alert; this
					// already runs on the UI thread, so it is called directly.
					showAlertWithMessage(getString(R.string.error_unknown));
				}
			}
		});		
	}	
}
