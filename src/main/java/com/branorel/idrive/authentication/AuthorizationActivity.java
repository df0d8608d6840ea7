/*
 * Runs the sign-in screen: it validates the login and password fields, checks the network, then
 * asks ApplicationManager to sign in with a ResponseHandler that steps through authorization,
 * profile, optional trip download, fellow travelers and favorites before opening MainActivity.
 * Network callbacks reach the UI only through runInMainThread, which calls private methods such as
 * updateProgressMessage, showAlertWithMessage and pushActivity by name via reflection. The field
 * focusField is shared state: validation, server errors and the remind dialog set it,
 * showAlertWithMessage uses it once to focus a field and mark its error, and hideKeyboard reads
 * its window token. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * finishes the activity when the CLEAR_TASK action arrives.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.MainActivity;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.ui.ASEditText;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

/*
	- Активити регистрирует обработчик интента об очистке главного стека (CLEAR_TASK).
	- Обработчик принимает интент, вызывает finish() и активити удаляется.
*/

public class AuthorizationActivity extends ActionBarActivity implements View.OnClickListener, View.OnFocusChangeListener
{
	/**
	 * The login field is made read-only in onStart when a stored user exists, so only that user
	 * can sign in or ask for a password reminder.
	 */
	private ASEditText loginField;
	private EditText passwordField;
	private Button remindPasswordButton;
	private CheckBox requestPasswordBox;

	private ProgressDialog progressDialog;
	private AlertDialog remindPasswordDialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
	 * unregisterReceiver fails or the receiver leaks.
	 */
	private BroadcastReceiver clearTaskReciver;

	private ApplicationManager appManager;

	/**
	 * Last focused input, or the field an alert should focus next; null means the alert focuses
	 * nothing and hideKeyboard does nothing.
	 */
	private EditText focusField;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);

		appManager = ApplicationManager.getInstance();

		addToClearTaskReceivers();

		findViewsById();
		setListeners();

		initDialogs();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// With a stored user, the login is fixed to the saved one, and the password is filled only
		// if the user chose not to be asked for it each time.
		if(appManager.isUserAlreadyExist())
		{
			loginField.setFocusable(false);
			loginField.setClickable(true);
			loginField.setText(appManager.getUserLogin());

			boolean isNeedToRequestPassword = appManager.isNeedToRequestPassword();
			requestPasswordBox.setChecked(isNeedToRequestPassword);

			if(!isNeedToRequestPassword)
			{
				passwordField.setText(appManager.getUserPassword());
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Matches the registerReceiver call made in addToClearTaskReceivers from onCreate.
		unregisterReceiver(clearTaskReciver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.authorization, menu);

		// A stored user has no reason to register again, so the registration menu item is hidden.
		if(appManager.isUserAlreadyExist())
		{
			MenuItem registrationChoiseItem = menu.findItem(R.id.registration_button);
			registrationChoiseItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.registration_button:
			// REORDER_TO_FRONT brings an existing RegistrationActivity forward rather than
			// stacking a new one.
			pushActivity(RegistrationActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			break;
		case R.id.sign_in_button:
			signIn();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void findViewsById()
	{
		loginField = (ASEditText) findViewById(R.id.loginField);
		passwordField = (EditText) findViewById(R.id.passwordField);
		requestPasswordBox = (CheckBox) findViewById(R.id.requestPasswordCheckBox);
		remindPasswordButton = (Button) findViewById(R.id.remindPasswordButton);

	}

	private void setListeners()
	{
		// Focus listeners keep focusField in step with the field the user last touched.
		loginField.setOnFocusChangeListener(this);
		passwordField.setOnFocusChangeListener(this);

		remindPasswordButton.setOnClickListener(this);
	}

	private void addToClearTaskReceivers()
	{
		// Any sender of this action closes this screen, which lets the app clear its task of old
		// screens.
		IntentFilter filter = new IntentFilter(Definitions.ACTION_CLEAR_TASK);
		clearTaskReciver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				AuthorizationActivity.this.finish();
				ASLog.defaultInformation("Authorization Activity is finished");
			}
		};
		registerReceiver(clearTaskReciver, filter);
	}

	private void initDialogs()
	{
		// The dialog is built once and reused, so text typed into its login field stays there
		// between showings.
		View remindPasswordDialogView = getLayoutInflater().inflate(R.layout.dialog_remind_password, null);
		// The positive button gets a null listener here; showRemindPasswordDialog attaches the
		// real one after show so the dialog stays open when validation fails.
		remindPasswordDialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(remindPasswordDialogView)
			.setTitle(getResources().getString(R.string.password_recovery))
			.setPositiveButton(R.string.remind_password, null)
			.create();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		// Not cancelable, so the user cannot dismiss it while a request chain is running;
		// showAlertWithMessage and pushActivity close it.
		progressDialog.setCancelable(false);
	}

	@Override
	public void onFocusChange(View sender, boolean hasFocus)
	{
		if(sender instanceof EditText)
		{
			// Only gaining focus is recorded; losing focus leaves the previous field in
			// focusField.
			if(hasFocus)
			{
				focusField = (EditText) sender;
			}
		}
	}

	// -------------------------------------- callbacks --------------------------------------

	@Override
	public void onClick(View sender)
	{
		switch (sender.getId())
		{
		case R.id.remindPasswordButton:
			// A stored user's login is fixed, so the reminder goes straight out without asking for
			// a login.
			if(appManager.isUserAlreadyExist())
			{
				remindPasswordForUser(appManager.getUserLogin());
			}
			else
				showRemindPasswordDialog();
			break;
		default:
			break;
		}
	}

	private void signIn()
	{
		// Validation already shows its own alert and field errors, so nothing more happens when it
		// fails.
		if(checkFields())
		{
			hideKeyboard();

			if(!appManager.isNetworkAvailable())
			{
				String alertMessage = getResources().getString(R.string.internet_is_not_available);
				Intent toNetSettings = new Intent(Settings.ACTION_SETTINGS);
				// The user is offered the system settings screen rather than a retry.
				showAlertAndStartIntent(alertMessage, toNetSettings);
			}
			else
			{
				showProgressDialog(getResources().getString(R.string.progress_authorization));

				// The login read here has already had its whitespace stripped by checkFields.
				final String login = loginField.getText().toString();
				final String password = passwordField.getText().toString();

				// Callbacks may come from another thread, so every UI change below goes through
				// runInMainThread.
				appManager.signIn(login, password, new ResponseHandler()
				{
					@Override
					public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
					{
						switch (responseCode)
						{
						// Each case handles the finished request and starts the next, and the
						// progress text changes to match.
						case SPRING_AUTHORIZATION:
							runInMainThread(AuthorizationActivity.this, true, "updateProgressMessage", getString(R.string.progress_profile));
							break;
						case GET_PROFILE:
							// The checkbox value is saved only once the profile arrives, meaning
							// sign-in succeeded.
							appManager.setIsNeedToRequestPassword(requestPasswordBox.isChecked());
							// For a first-time user the trip list is fetched next; this same
							// handler is passed on, so that step ends in the GET_TRIPS case, and
							// the credentials are saved only at this point.
							if(!appManager.isUserAlreadyExist())
							{
								runInMainThread(AuthorizationActivity.this, true, "updateProgressMessage", getString(R.string.download_trips_data));

								appManager.updateTripList(this);

								appManager.setUserLogin(login);
								appManager.setUserPassword(password);

								break;
							}

							// A returning user skips the trip download and goes straight to fellow
							// travelers, just as GET_TRIPS does for a new user.
							runInMainThread(AuthorizationActivity.this, true, "updateProgressMessage", getString(R.string.progress_fellow_travelers));
							appManager.updateFellowTravelersList(this);
							break;
						case GET_TRIPS:
							runInMainThread(AuthorizationActivity.this, true, "updateProgressMessage", getString(R.string.progress_fellow_travelers));
							appManager.updateFellowTravelersList(this);
							break;
						case GET_FAVORITE:
							// The empty Integer array makes reflection look up pushActivity(Class,
							// Integer[]), which is the erased form of the varargs method, so no
							// intent flags are added.
							runInMainThread(AuthorizationActivity.this, true, "pushActivity", MainActivity.class, new Integer[0]);
							break;
						default:
							break;
						}
					}

					@Override
					public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode)
					{
						String errorMessage;

						// Image download failures are ignored here, and no alert is shown for
						// them.
						if(responseCode != NetRequester.Request.DOWNLOAD_IMAGE)
						{
							switch (errorCode)
							{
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
							// Setting focusField makes the alert's OK button move focus to the
							// field at fault and show the message as its error.
							case SERVER_AUTHORIZATION_NULL_LOGIN:
								focusField = loginField;
								errorMessage = getString(R.string.required_login);
								break;
							case SERVER_AUTHORIZATION_NULL_PASSWORD:
								focusField = passwordField;
								errorMessage = getString(R.string.required_password);
								break;
							case SERVER_AUTHORIZATION_WRONG_PASSWORD:
								focusField = passwordField;
								errorMessage = getString(R.string.wrong_password);
								break;
							case SERVER_AUTHORIZATION_WRONG_LOGIN:
								focusField = loginField;
								// The login captured when sign-in began is put into the message,
								// not the field's current text.
								errorMessage = getString(R.string.wrong_login, login);
								break;
							case SERVER_REQUEST_UNSUCCESS:
								errorMessage = getString(R.string.unsuccess_response);
								break;
							case PROCESSING_ANSWER:
								errorMessage = getString(R.string.error_json_parse);
								break;
							default:
								errorMessage = getString(R.string.error_unknown);
								break;
							}

							runInMainThread(AuthorizationActivity.this, true, "showAlertWithMessage", errorMessage);
						}
					}
				});
			}
		}
	}

	private void remindPasswordForUser(String userLogin)
	{
		// Cleared so the alert after the reminder focuses no field and does not set an error on
		// one.
		focusField = null;
		showProgressDialog(getResources().getString(R.string.request_to_remind_password));

		appManager.remindPassword(userLogin, new ResponseHandler()
		{
			@Override
			public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
			{
				String responseMessage = getString(R.string.password_has_been_sent);
				runInMainThread(AuthorizationActivity.this, true, "showAlertWithMessage", responseMessage);

			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode)
			{
				String errorMessage;

				switch (errorCode)
				{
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
				case SERVER_REQUEST_UNSUCCESS:
					errorMessage = getString(R.string.unsuccess_response);
					break;
				case PROCESSING_ANSWER:
					errorMessage = getString(R.string.error_json_parse);
					break;
				default:
					errorMessage = getString(R.string.error_unknown);
					break;
				}

				runInMainThread(AuthorizationActivity.this, true, "showAlertWithMessage", errorMessage);

			}
		});
	}

	// -------------------------------------- Distinctive UI --------------------------------------

	private void showRemindPasswordDialog()
	{
		// The dialog must be shown first: before that its content view and positive button do not
		// exist yet, and getButton returns null.
		remindPasswordDialog.show();

		final EditText remindPasswordLoginField = (EditText) remindPasswordDialog.findViewById(R.id.remindPasswordLoginField);

		// The main login field is copied in only when the dialog field is empty, so earlier input
		// is kept.
		if(remindPasswordLoginField.getText().toString().length() == 0)
			remindPasswordLoginField.setText(loginField.getText().toString());

		Button dialogButton = remindPasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the button's click listener stops the automatic dismiss, so the dialog closes
		// only through the explicit dismiss after validation passes.
		dialogButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View sender)
			{
				if(checkRemindPasswordLoginField(remindPasswordLoginField))
				{
					String login = remindPasswordLoginField.getText().toString();
					// Points focusField at the dialog field so hideKeyboard uses that field's
					// window token before the dialog closes.
					focusField = remindPasswordLoginField;
					hideKeyboard();
					remindPasswordDialog.dismiss();

					remindPasswordForUser(login);
				}

			}
		});
	}

	private boolean checkRemindPasswordLoginField(EditText remindPasswordLoginField)
	{
		boolean fieldsIsCorrect = true;
		// All whitespace is removed, not just at the ends: for example " a b " becomes "ab", and
		// the cleaned text is written back to the field.
		String loginString = remindPasswordLoginField.getText().toString().replaceAll("\\s+","");
		remindPasswordLoginField.setText(loginString);

		if(loginString.length() == 0)
		{
			remindPasswordLoginField.setError (getResources().getString(R.string.required_login));
			fieldsIsCorrect = false;
		}

		return fieldsIsCorrect;
	}

	private boolean checkFields()
	{
		boolean fieldsIsCorrect = true;
		boolean alertAlreadyShowed = false;

		// The login is cleaned the same way as in the remind dialog; the password below is left
		// exactly as typed.
		String loginString = loginField.getText().toString().replaceAll("\\s+","");
		loginField.setText(loginString);

		String passwordString = passwordField.getText().toString();

		if(loginString.length() == 0)
		{
			loginField.setError (getResources().getString(R.string.required_login));

			focusField = loginField;
			showAlertWithMessage(getResources().getString(R.string.invalid_data));
			alertAlreadyShowed = true;
			fieldsIsCorrect = false;
		}

		if(passwordString.length() == 0)
		{
			passwordField.setError(getResources().getString(R.string.required_password));

			// Both fields get an error mark, but only one alert is shown, and an empty login takes
			// focus ahead of an empty password.
			if(!alertAlreadyShowed)
			{
				focusField = passwordField;
				showAlertWithMessage(getResources().getString(R.string.invalid_data));
			}
			fieldsIsCorrect = false;
		}

		return fieldsIsCorrect;
	}

	private void showProgressDialog(String progressMessage)
	{
		progressDialog.setMessage(progressMessage);
		progressDialog.show();
	}

	private void updateProgressMessage(String message)
	{
		progressDialog.setMessage(message);
	}

	private void showAlertWithMessage(final String message)
	{
		// Any alert ends the running progress, because error and result paths both lead here.
		if(progressDialog.isShowing())
			progressDialog.dismiss();

		CharSequence alertTitle = getResources().getString(R.string.attention);

		CharSequence alertButtonTitle = 	getResources().getString(R.string.ok);
		new AlertDialog.Builder(AuthorizationActivity.this)
		.setTitle(alertTitle)
		.setMessage(message)

		.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// One-shot: focusField is cleared after use. A field that already has an error
				// keeps it, and a field without one gets the alert text as its error.
				if(focusField != null)
				{
					focusField.requestFocus();
					if(focusField.getError() == null)
						focusField.setError(message);
					focusField = null;
				}
			}
		})

		.show();
	}


	private void pushActivity(Class<? extends Activity> activityClass, Integer... intentFlags)
	{
		// The null check allows this to be called before initDialogs has run.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		Intent intent = new Intent(this, activityClass);

		// Flags are combined with addFlags; an empty array leaves the intent with no extra flags.
		for(int someFlag : intentFlags)
		{
			intent.addFlags(someFlag);
		}

		startActivity(intent);
	}

	private void showAlertAndStartIntent(String message, final Intent intent)
	{
		CharSequence alertTitle = getResources().getText(R.string.attention);
		CharSequence positiveButtonTitle = 	getResources().getText(R.string.yes);
		CharSequence negativeButtonTitle = 	getResources().getText(R.string.no);

		new AlertDialog.Builder(AuthorizationActivity.this)
			.setTitle(alertTitle)
			.setMessage(message)

			.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Starts the settings screen with request code 1.
					startActivityForResult(intent, 1);
				}
			})

			.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})

			.show();
	}

	// Invokes the named method of the invoker on the UI thread via reflection
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Method method;
				try
				{
					// Lookup uses each argument's exact runtime class, so the target's declared
					// parameter types must match exactly: a subclass instance would not match, and
					// a null argument throws before the lookup.
					Class<?>[] parameterTypes = new Class<?>[parameters.length];

					for(int i = 0; i < parameters.length; i++)
						parameterTypes[i] = parameters[i].getClass();

					// getDeclaredMethod finds only methods declared in the invoker's own class,
					// including private ones; getMethod finds only public ones, including
					// inherited ones.
					if(isPrivateMethod)
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					else
						method = invoker.getClass().getMethod(methodName, parameterTypes);

					// Needed so that private methods of this activity can be invoked.
					method.setAccessible(true);

					method.invoke(invoker, parameters);

				}
				catch (Exception exception)
				{
					// Lookup and invocation failures are only printed and logged, so a misspelled
					// method name fails silently, with only the log to show it.
					exception.printStackTrace();
					ASLog.defaultWarning(exception);
				}

			}
		});
	}

	private void hideKeyboard()
	{
		// With no recorded field there is no window token, so the keyboard is left as it is.
		if(focusField != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusField.getWindowToken(), 0);
		}
	}

}
