/*
 * Collects login, password, email and phone on a registration screen, checks and normalizes them
 * locally, then asks ApplicationManager to register the user and sign in while a blocking progress
 * dialog is shown. Network callbacks are passed to the UI thread by method name through
 * reflection. They either update the progress text, store the credentials and open MainActivity,
 * or turn an error code into an alert. The focusField field is shared by focus tracking, local
 * validation and server errors; the alert's OK button moves focus to that field and then clears
 * it. A receiver registered in onCreate and unregistered in onDestroy lets a broadcast finish this
 * activity.
 */
package com.branorel.idrive.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.MainActivity;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.util.FormatValidator;
import com.branorel.ui.ASEditText;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class RegistrationActivity extends ActionBarActivity implements View.OnFocusChangeListener {

	private ApplicationManager 	appManager;
	/**
	 * The field the alert's OK button should focus. It is set on focus gain, by failed checks and
	 * by server errors, and reset to null once the alert has used it.
	 */
	private EditText			focusField;
	private CheckBox			requestPasswordBox;
	private EditText			passwordField;
	private EditText 			emailField;
	private EditText 			phoneField;
	private ASEditText			loginField;
	
	private ProgressDialog 		progressDialog;
	
	/**
	 * Created lazily in addToClearTaskReceivers and kept so onDestroy can unregister the same
	 * instance.
	 */
	private BroadcastReceiver 	clearTaskReciver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		this.appManager = ApplicationManager.getInstance();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addToClearTaskReceivers();
		// setListeners dereferences the fields found here, so this call must come first.
		findViewsByIds();
		setListeners();
		initDialogs();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Balances the single registerReceiver call made from onCreate; without it the receiver
		// would outlive the activity.
		unregisterReceiver(this.clearTaskReciver);
	}	

	public boolean onCreateOptionsMenu(Menu menu) {
	
		getMenuInflater().inflate(R.menu.registration, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// REORDER_TO_FRONT brings an existing AuthorizationActivity forward instead of
				// stacking a new one.
				pushActivity(AuthorizationActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				break;
				
			case R.id.sign_in_button:
				this.registerUserAndSignIn();
				break;
				
			default:
				break;
		}
		
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}	
	
	private void findViewsByIds()
	{
		this.passwordField   		= (EditText) findViewById(R.id.passwordField);
		this.emailField      		= (EditText) findViewById(R.id.mailField);
		this.phoneField      		= (EditText) findViewById(R.id.phoneField);		
		this.requestPasswordBox		= (CheckBox) findViewById(R.id.requestPasswordCheckBox);
		this.loginField				= (ASEditText) findViewById(R.id.loginField);
	}
	
	private void setListeners()
	{
		this.loginField  	.setOnFocusChangeListener(this);
		this.passwordField 	.setOnFocusChangeListener(this);
		this.emailField 	.setOnFocusChangeListener(this);
		this.phoneField 	.setOnFocusChangeListener(this);
	}
	
	private void addToClearTaskReceivers()
	{
		IntentFilter intentFilter = new IntentFilter(Definitions.ACTION_CLEAR_TASK);
		
		// Reuses an existing receiver object rather than creating a second one.
		if (this.clearTaskReciver == null)
		{
			this.clearTaskReciver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					// Any broadcast with this action closes the screen, whatever state
					// registration is in.
					RegistrationActivity.this.finish();
					
					ASLog.defaultInformation("Registration Activity is finished");
				}
			};	
		}
		
		registerReceiver(this.clearTaskReciver, intentFilter);
	}
	
	private void initDialogs()
	{
		this.progressDialog = new ProgressDialog(this);
		
		this.progressDialog.setTitle(getResources().getString(R.string.wait));
		// Not cancelable, so only showAlert*, pushActivity or the app itself can dismiss it.
		this.progressDialog.setCancelable(false);
	}
	
	public void onFocusChange(View view, boolean hasFocus) {
		
		if (view instanceof EditText)
		{
			// Losing focus never clears focusField, so it keeps the last field that gained focus.
			if (hasFocus == true)
			{
				this.focusField = (EditText) view;
			}
		}
	}
	
	private void registerUserAndSignIn()
	{
		// checkFields has already shown its own alert when it returns false, so nothing more is
		// done here.
		if (this.checkFields() == true)
		{
			this.hideKeyboard();
			
			if (this.appManager.isNetworkAvailable() == false)
			{
				String message = getResources().getString(R.string.internet_is_not_available);
				// Opens the system settings screen if the user answers yes; registration is not
				// started in this branch.
				Intent intent  = new Intent(Settings.ACTION_SETTINGS);
				this.showAlertAndStartIntent(message, intent);
			}
			else 
			{
				// Read after checkFields rewrote the fields, so whitespace-stripped login and
				// email and the filtered phone are what get sent.
				final String login    = this.loginField.getText().toString();
				final String password = this.passwordField.getText().toString();
				final String email    = this.emailField.getText().toString();
				final String phone    = this.phoneField.getText().toString();
				
				showProgressDialog(getString(R.string.progress_registration));
				
				this.appManager.registrationUser(login, password, email, phone, new ResponseHandler() {
					
					@Override
					public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
						
						ASLog.defaultDebug(responseCode);
						
						// Only SPRING_AUTHORIZATION and GET_PROFILE are acted on; any other
						// success code leaves the progress dialog as it is.
						switch (responseCode) {
							case SPRING_AUTHORIZATION:
								// Routed through runInMainThread so the dialog is only touched on
								// the UI thread, whatever thread delivers the callback.
								runInMainThread("updateProgressWithMessage", getString(R.string.progress_profile));
								break;
								
							case GET_PROFILE:
								
								// The checkbox state, login and password are stored only after the
								// profile arrives, so a failed attempt stores none of them.
								appManager.setIsNeedToRequestPassword(requestPasswordBox.isChecked());
								
								appManager.setUserLogin(login);
								appManager.setUserPassword(password);
								
								// An empty Integer array matches the Integer... parameter of
								// pushActivity during the reflective lookup, so MainActivity opens
								// with no flags.
								runInMainThread("pushActivity", MainActivity.class, new Integer[0]);
								
								break;
								
							default:
								break;
						}
					}
					
					@Override
					public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
						
						String message;
						
						// Failures of image downloads are ignored here and show no alert.
						if (responseCode != NetRequester.Request.DOWNLOAD_IMAGE)
						{
							// Only an error that blames a field points the OK button at one.
							focusField = null;
							
							switch (errorCode) {				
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
									
								// Each field-specific error also points focusField at the field to
								// blame; for example SERVER_AUTHORIZATION_NULL_EMAIL leads the OK
								// button to focus emailField and mark it with the same message.
								case SERVER_AUTHORIZATION_NULL_LOGIN:
									
									focusField = loginField;
									
									message = getString(R.string.required_login);
									break;
									
								case SERVER_AUTHORIZATION_NULL_PASSWORD:
									
									focusField = passwordField;
									
									message = getString(R.string.required_password);
									break;
									
								case SERVER_AUTHORIZATION_NULL_EMAIL:
									
									focusField = emailField;
									
									message = getString(R.string.authorization_error_null_email);
									break;
									
								case SERVER_AUTHORIZATION_NULL_PHONE:
									
									focusField = phoneField;
									
									message = getString(R.string.authorization_error_null_phone);
									break;
									
								case SERVER_AUTHORIZATION_EXIST_USER:
									
									focusField = loginField;
									
									// The submitted login is passed into the string as a format
									// argument.
									message = getString(R.string.authorization_error_exist_user , login);
									break;
									
								case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
								case SERVER_REQUEST_UNSUCCESS:
									message = getString(R.string.unsuccess_response);
									break;
									
								case SERVER_AUTHORIZATION_WRONG_PASSWORD:
									
									focusField = passwordField;
									
									message = getString(R.string.incorrect_password);
									break;
									
								case SERVER_AUTHORIZATION_WRONG_LOGIN:
									
									focusField = loginField;
									
									message = getString(R.string.incorrect_login);
									break;
									
								case SERVER_AUTHORIZATION_WRONG_PHONE:
									
									focusField = phoneField;
									
									message = getString(R.string.incorrect_phone);
									break;
	
								case PROCESSING_ANSWER:
									message =  getString(R.string.error_json_parse);
									break;
		
								default:
									message = getString(R.string.error_unknown);
									break;
							}					
							
							// The alert dismisses the progress dialog first, so every handled
							// error also ends the wait.
							runInMainThread("showAlertWithMessage", message);
						}
					}
				});
			}
		}
	}

	private boolean checkFields()
	{
		boolean fieldsIsCorrect    = true;
		boolean alertAlreadyShowed = false;
		
		// Login and email lose all whitespace, and the cleaned text is written back so the user
		// sees what will be sent.
		String loginString    = this.loginField.getText().toString().replaceAll("\\s+", "");
		this.loginField.setText(loginString);
		
		String passwordString = this.passwordField.getText().toString();
		
		String emailString    = this.emailField.getText().toString().replaceAll("\\s+", "");
		this.emailField.setText(emailString);
						
		// Whitespace goes first, then everything except digits, parentheses and plus; for example
		// "+7 (912) 345-67-89" becomes "+7(912)3456789".
		String phoneString    = this.phoneField.getText().toString().replaceAll("\\s+", "").replaceAll("[^0-9()+]", "");
		this.phoneField.setText(phoneString);
		
		// Each failing check marks its field and overwrites focusField, so the last failing field
		// wins. If login and phone both fail, the OK button focuses the phone field.
		if (loginString.length() == 0)
		{	
			this.focusField = this.loginField;
			
			this.loginField.setError(getResources().getString(R.string.required_login));
			
			this.showAlertWithMessage(getResources().getString(R.string.invalid_data));
			
			alertAlreadyShowed = true;
			fieldsIsCorrect    = false;
		}
		
		if (passwordString.length() == 0)
		{	
			this.focusField = this.passwordField;
			
			this.passwordField.setError(getResources().getString(R.string.required_password));
			
			// Only the first failure shows the generic alert; later ones just set their field
			// errors.
			if (alertAlreadyShowed == false)
			{
				alertAlreadyShowed = true;
				
				this.showAlertWithMessage(getResources().getString(R.string.invalid_data));
			}
			
			fieldsIsCorrect = false;
		}
		else if (passwordString.matches("[a-zA-Z0-9]+") == false)
		{
			// The password is not trimmed, so a space or any character other than ASCII letters
			// and digits fails here.
			this.focusField = this.passwordField;
			
			this.passwordField.setError(getResources().getString(R.string.password_contains_wrong_symbols));
			
			if (alertAlreadyShowed == false)
			{
				alertAlreadyShowed = true;
				
				this.showAlertWithMessage(getResources().getString(R.string.invalid_data));
			}
			
			fieldsIsCorrect = false;
		}
		
		if (FormatValidator.emailIsCorrect(emailString) == false)
		{	
			this.focusField = this.emailField;
			
			this.emailField.setError(getResources().getString(R.string.invalid_email));
			
			if (alertAlreadyShowed == false)
			{
				alertAlreadyShowed = true;
				
				this.showAlertWithMessage(getResources().getString(R.string.invalid_data));
			}
			
			fieldsIsCorrect = false;
		}
				
		if (FormatValidator.phoneNumberIsCorrect(phoneString) == false)
		{
			this.focusField = this.phoneField;
			
			this.phoneField.setError(getResources().getString(R.string.invalid_phone_number));
			
			if (alertAlreadyShowed == false)
			{
				// The phone check is last, so alertAlreadyShowed need not be updated here.
				this.showAlertWithMessage(getResources().getString(R.string.invalid_data));
			}
			
			fieldsIsCorrect = false;
		}
				
		// True only if all four checks passed.
		return fieldsIsCorrect;
	}

	/****************************** Alert methods ******************************/

	private void showProgressDialog(String progressMessage)
	{
		this.progressDialog.setMessage(progressMessage);
		this.progressDialog.show();
	}
	
	private void updateProgressWithMessage(String progressMessage)
	{
		this.progressDialog.setMessage(progressMessage);
	}
	
	private void showAlertWithMessage(final String message) 
	{
		// Any pending request's progress dialog is closed so the alert is not hidden behind it.
		if (this.progressDialog.isShowing() == true)
		{
			this.progressDialog.dismiss();
		}
		
		CharSequence alertTitle        = getResources().getText(R.string.attention);
		CharSequence alertButtonTitle  = getResources().getString(R.string.ok);
		
		new AlertDialog.Builder(RegistrationActivity.this)
		.setTitle(alertTitle)
		.setMessage(message)
		.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				if (focusField != null)
				{
					focusField.requestFocus();
					
					// A field already carrying an error, such as one set by checkFields, keeps its
					// own text; otherwise it takes the alert's message.
					if (focusField.getError() == null)
					{
						focusField.setError(message);													
					}
					
					// Cleared so a later alert does not move focus back to a stale field.
					focusField = null;
				}
			}
		})
		.show();
	}

	private void showAlertAndStartIntent(String message, final Intent intent) 
	{
		if (this.progressDialog.isShowing() == true)
		{
			this.progressDialog.dismiss();
		}
		
		CharSequence alertTitle  		 = getResources().getText(R.string.attention);
		CharSequence alertPositiveButton = getResources().getText(R.string.yes);
		CharSequence alertNegativeButton = getResources().getText(R.string.no);
		
		new AlertDialog.Builder(RegistrationActivity.this)
			.setTitle(alertTitle)
			.setMessage(message)
	
			.setPositiveButton(alertPositiveButton, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					// Opens the settings screen with request code 1; the shown code does not
					// continue registration afterwards.
					startActivityForResult(intent, 1);
				}
			})	
			
			.setNegativeButton(alertNegativeButton, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					 
					dialog.cancel();
				}
			})
				
			.show();			
	}
	
	private void pushActivity(Class<? extends Activity> activityClass, Integer... intentFlags)
	{
		// The null check covers calls made before initDialogs has created the dialog.
		if (this.progressDialog != null && this.progressDialog.isShowing() == true)
		{
			this.progressDialog.dismiss();
		}
		
		Intent intent = new Intent(RegistrationActivity.this, activityClass);
		
		// Each flag is OR'd into the intent; with no flags the intent keeps its defaults.
		for (int someFlag : intentFlags)
		{
			intent.addFlags(someFlag);
		}
		
		startActivity(intent);		
	}
	
	// Looks up the named method of this activity by the runtime classes of the parameters and invokes it on the UI thread
	@SuppressWarnings("unused")
	private void runInMainThread(final String methodName, final Object... parameters)
	{
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				try {
					Class<?>[] parametersClasses = new Class<?>[parameters.length];
					
					for (int i = 0; i < parameters.length; i++) {
						// Every parameter must be non-null, since its runtime class is used for
						// the lookup; a null leads to an exception that is only logged.
						parametersClasses[i] = parameters[i].getClass();
					}
					
					// Needs an exact match of declared parameter types, so a String argument finds
					// a String parameter but a subclass instance would not find a supertype
					// parameter.
					Method someMethod = RegistrationActivity.class.getDeclaredMethod(methodName, parametersClasses);
					someMethod.setAccessible(true);
					someMethod.invoke(RegistrationActivity.this, parameters);
				}
				catch (Exception exception)
				{
					// Any lookup or invocation failure is only logged, so the call is silently
					// skipped.
					ASLog.defaultWarning(exception);
				}
			}
		});
	}
	
	private void hideKeyboard()
	{
		// Does nothing if no field has gained focus yet, since the window token comes from
		// focusField.
		if (this.focusField != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.focusField.getWindowToken(), 0);
		}
	}
}
