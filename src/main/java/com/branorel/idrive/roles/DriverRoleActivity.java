/*
 * Collects a driver's car details (model, plate, color, release year, seat count), prefilled from
 * the stored driver profile, checks them and sends them through ApplicationManager to update the
 * driver search. onCreate binds the fields, builds the progress dialog, attaches the focus
 * listener and fills the fields, in that order. The search menu item runs isValidFields and, only
 * if it passes, launchSearch. The request callbacks reach the UI through runInMainThread, which
 * posts to the main thread and calls a method by name through reflection. focusField records the
 * last focused field so onStop can hide the keyboard.
 */
package com.branorel.idrive.roles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.profile.CreditBalanceActivity;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.UserManager;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.json.JSONObject;

public class DriverRoleActivity extends ActionBarActivity implements View.OnFocusChangeListener{
	private ProgressDialog progressDialog;
	/**
	 * Lowest balance allowed once a trip's cost is taken off. For example, a balance of -2500 and
	 * a trip cost of 600 give -3100, which is below -3000, so the search is blocked.
	 */
	private final int CREDIT_LIMIT = -3000;
		
	private ApplicationManager appManager;
	
	/**
	 * The five input fields are bound in findViewsByIds. focusField is only set by onFocusChange
	 * and stays null until some field gains focus.
	 */
	private EditText 
		modelField,
		numberField,
		colorField,
		releaseField,
		capacityField,
		focusField; // Last focused field
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_role);
		
		appManager = ApplicationManager.getInstance();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must run before setListeners and fillData, which dereference these fields. initDialogs
		// must run before showProgressDialog is ever called.
		findViewsByIds();
		initDialogs();
		
		setListeners();
		
		fillData();
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		
		// If no field ever gained focus there is no window token to hide the keyboard from.
		if(focusField != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusField.getWindowToken(), 0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.role, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.launch_search:
			
			if (isValidFields()) {
				launchSearch();
			}
			
			break;
		default:
			ASLog.defaultWarning("Unexpected menu option select");
			break;
		}
		// Both handled cases still fall through to the superclass, and its return value is what
		// the menu framework receives.
		return super.onOptionsItemSelected(item);
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
	}

	private void findViewsByIds() {
		modelField = (EditText)findViewById(R.id.model_field);
		numberField = (EditText)findViewById(R.id.license_plate_field);
		colorField = (EditText)findViewById(R.id.color_field);
		releaseField = (EditText)findViewById(R.id.release_field);
		capacityField = (EditText)findViewById(R.id.capacity_field);
	}
	
	private void setListeners() {
		modelField.setOnFocusChangeListener(this);
		numberField.setOnFocusChangeListener(this);
		colorField.setOnFocusChangeListener(this);
		releaseField.setOnFocusChangeListener(this);
		capacityField.setOnFocusChangeListener(this);
	}
	
	private void fillData() {
		UserManager userManager = appManager.getUserManager();
		// Year and capacity are checked for null, because their toString would throw on null.
		modelField.setText(userManager.getDriverProfile().getModel());
				
		numberField.setText(userManager.getDriverProfile().getNumber());
				
		colorField.setText(userManager.getDriverProfile().getColor());
				
		releaseField.setText(
			userManager.getDriverProfile().getYear() != null ?
				userManager.getDriverProfile().getYear().toString() : null);
				
		capacityField.setText(
			userManager.getDriverProfile().getCapacity() != null ?
				userManager.getDriverProfile().getCapacity().toString() : null);
	}

	@Override
	public void onFocusChange(View sender, boolean focus) {
		// Only gaining focus is recorded. Losing focus leaves the previous value, so focusField
		// always holds the field that most recently got focus.
		if (sender instanceof EditText) {
			if (focus) {
				focusField = (EditText)sender;
			}						
		}
	}
	
	private void launchSearch() {
		// The raw field strings are sent, not the values parsed during validation. The
		// air-conditioner and smoking flags are always sent as false.
		showProgressDialog(getString(R.string.sending_data));
		
		String model = modelField.getText().toString();
		String number = numberField.getText().toString();
		String color = colorField.getText().toString();
		String releaseYear = releaseField.getText().toString();
		String capacity = capacityField.getText().toString();
		Boolean isHaveConditioner = false;
		Boolean isAllowToSmoke = false;
		
		appManager.updateSearchForDriver (
			model, number, color, releaseYear, capacity, isHaveConditioner, isAllowToSmoke, 
			new ResponseHandler() {
				@Override
				public void toProcessResponse(NetRequester.Request requestCode, JSONObject answer) {
					// The result is set before finish so the caller receives RESULT_OK. dismiss
					// and finish are public and reached through inheritance, so isPrivateMethod is
					// false and getMethod is used.
					setResult(RESULT_OK);
					
					runInMainThread (progressDialog, false, "dismiss");	
					runInMainThread (DriverRoleActivity.this, false, "finish");
				}
				
				@Override
				public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request requestCode) {
					String errorMessage;
					
					// Several error codes share one message. Any code not listed, including ones
					// added to the enum later, gets the unknown-error text.
					switch (errorCode) {
					case HTTP_CLIENT_ERROR:
					case REQUEST_EXCEPTION:
						errorMessage = getString (R.string.http_client_error);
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
				
					case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
					case SERVER_REQUEST_UNSUCCESS:
						errorMessage = getString(R.string.unsuccess_response);
						break;
	
					case PROCESSING_ANSWER:
						errorMessage = getString(R.string.error_json_parse);
						break;
					default:
						errorMessage = getString (R.string.error_unknown);
						break;
					}
		
					// showAlertWithMessage is private to this class, so it must be looked up with
					// getDeclaredMethod (true). Its String parameter type is matched from
					// errorMessage's runtime class. The call also dismisses the progress dialog.
					runInMainThread(
						DriverRoleActivity.this, true, "showAlertWithMessage", errorMessage);
				}
			});
	}
	
	/**
	 * Builds a non-cancelable yes/no alert with the given message. Yes opens
	 * CreditBalanceActivity; no only dismisses the dialog.
	 */
	private void showCreditsRequirement(String message) {
		AlertDialog.Builder creditsAlertBuilder = new AlertDialog.Builder(this);
		
		creditsAlertBuilder.setTitle(R.string.attention_title);
		creditsAlertBuilder.setMessage(message);
	
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent toCreditBalance = new Intent(DriverRoleActivity.this, CreditBalanceActivity.class);
					startActivity(toCreditBalance);
					
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					
					break;
				default:
					ASLog.defaultWarning("Unexpected key id");
					
					break;
				}
			}
		};
		
		creditsAlertBuilder.setPositiveButton(R.string.yes, onClickListener);
		creditsAlertBuilder.setNegativeButton(R.string.no, onClickListener);
		creditsAlertBuilder.setCancelable(false);	
		creditsAlertBuilder.create().show();	
	}
	
	// Private methods /////////////////////////////////////////////////////////////////
	
	private boolean isValidFields() {
		// Every field is checked, so each bad field gets its setError mark. Only the first failure
		// shows an alert and takes focus; alertAlreadyShowed tracks that. A failed credit check
		// comes first, so in that case the fields are only marked.
		boolean 
			fieldsIsValid = true,
			alertAlreadyShowed = false;
		
		// The balance is reduced to an int before the trip cost is subtracted.
		if (appManager.getUserManager().getCreditBalance().intValue() -
				appManager.getUserManager().getDriverProfile().getDriverType().getTripCost() 
					< CREDIT_LIMIT) {
			String errorString = getString(R.string.credits_requirement);			
			showCreditsRequirement(errorString);
			
			fieldsIsValid = false;
			alertAlreadyShowed = true;
		}
		
		if (modelField.getText().toString().isEmpty()) {
			String errorString = getResources().getString(R.string.car_model_required);
			
			fieldsIsValid = false;
			modelField.setError(errorString);
			if (! alertAlreadyShowed) {
				showAlertWithMessage(errorString);
				modelField.requestFocus();
				
				alertAlreadyShowed = true;
			}
		}
		
		if (numberField.getText().toString().isEmpty()) {
			String errorString = getResources().getString(R.string.license_plate_required);
			
			fieldsIsValid = false;
			numberField.setError(errorString);
			if (! alertAlreadyShowed) {
				showAlertWithMessage(errorString);
				numberField.requestFocus();
				
				alertAlreadyShowed = true;
			}
		}
		
		if (colorField.getText().toString().isEmpty()) {
			String errorString = getResources().getString(R.string.car_color_required);
			
			fieldsIsValid = false;
			colorField.setError(errorString);
			if (! alertAlreadyShowed) {
				showAlertWithMessage(errorString);
				colorField.requestFocus();
				
				alertAlreadyShowed = true;
			}
		}
		
		// A failed parse (empty or non-numeric text) leaves 0, which fails the range check below.
		// For example, "abc" gives 0, and 0 < 1900 reports the error. Accepted years run from 1900
		// to the current year, both included.
		Integer releaseYear = 0;
		try {
			releaseYear = Integer.parseInt(releaseField.getText().toString());  
		} catch(Exception e) {} 		
				
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		
		if (releaseYear < 1900 || releaseYear > currentYear) {
			String errorString = getResources().getString(R.string.wrong_release_in);
			
			fieldsIsValid = false;
			releaseField.setError(errorString);
			if (! alertAlreadyShowed) {
				showAlertWithMessage(errorString);
				releaseField.requestFocus();
				
				alertAlreadyShowed = true;
			}
		}
		
		// As with the year, unparsable text leaves 0 and is rejected. Accepted seat counts run
		// from 1 to 10, both included.
		Integer capacity = 0;
		try {
			capacity = Integer.parseInt(capacityField.getText().toString());  
		} catch(Exception e) {} 	
		if (capacity < 1 || capacity > 10){
			String errorString = getResources().getString(R.string.wrong_capacity);
			
			fieldsIsValid = false;
			capacityField.setError(errorString);
			if (! alertAlreadyShowed) {
				showAlertWithMessage(errorString);
				capacityField.requestFocus();
				
				alertAlreadyShowed = true;
			}				
		}

		return fieldsIsValid;
	}
	
	// Progress dialog section /////////////////////////////////////////////////////////
	
	private void showProgressDialog(String progressMessage) {				
		progressDialog.setMessage(progressMessage);
		// The message is updated even while the dialog is showing, so a repeat call only changes
		// the text.
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	// Alerts section ////////////////////////////////////////////////////////////////
	
	private void showAlertWithMessage(String message) {
		// The progress dialog is non-cancelable, so it is closed here to keep it from staying on
		// screen around the alert.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.attention))
			.setMessage(message)
			.setPositiveButton(
				getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonIndex) {
						switch(buttonIndex) {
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
	
	// Working with threads section ///////////////////////////////////////////////////
	
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, 
			final String methodName, final Object... parameters) {
		// The call is posted to the UI thread, and any failure is logged rather than thrown.
		// Parameter types come from the arguments' runtime classes, so the target's declared
		// parameter types must match them exactly. A null argument throws inside the try and is
		// only logged. getDeclaredMethod finds only methods declared on the invoker's own class,
		// while getMethod finds public ones, including inherited ones such as finish.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {		
				try {
					Class<?>[] parameterTypes = new Class[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass();
					}
					
					Method method;
					if (isPrivateMethod) {
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} else {
						method = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					
					// Needed so a private method such as showAlertWithMessage can be invoked from
					// inside the anonymous Runnable.
					method.setAccessible(true);
					
					method.invoke(invoker, parameters);
				} catch (Exception exception) {
					exception.printStackTrace();
					ASLog.defaultWarning(exception);
				}			
			}
		});		
	}
}
