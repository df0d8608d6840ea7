/*
 * Lets the signed-in user change their password: three text fields are checked locally, then the
 * new password is sent through the application manager's request. The send menu item runs
 * fieldsIsCorrect, and only if it passes does changePassword show the progress dialog and register
 * a response handler. The handler's results are posted to the UI thread by runInMainThread, which
 * finds the target method by name through reflection. focusField records the last focused field so
 * onPause can hide the keyboard.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends ActionBarActivity implements View.OnFocusChangeListener {
	private ApplicationManager appManager;
	private ProgressDialog progressDialog;
	
	/**
	 * focusField is not looked up by id; it stays null until onFocusChange sees one of the fields
	 * gain focus.
	 */
	private EditText oldPassField,
					 newPassField,
					 confirmPassField,
					 focusField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		appManager = ApplicationManager.getInstance();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewsById();
		setListeners();
		initDialogs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.change_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.send:
				// On failure fieldsIsCorrect has already shown an alert and marked the fields, so
				// nothing more is done here.
				if (fieldsIsCorrect()) {
					changePassword();
				}
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hiding needs a window token, so it is skipped when no field has been focused yet.
		hideKeyboard();
	}
	
	private void findViewsById() {
		oldPassField = (EditText)findViewById(R.id.oldPasswordField);
		newPassField = (EditText)findViewById(R.id.newPasswordField);
		confirmPassField = (EditText)findViewById(R.id.confirmPasswordField);
	}
	
	private void setListeners() {
		oldPassField.setOnFocusChangeListener(this);
		newPassField.setOnFocusChangeListener(this);
		confirmPassField.setOnFocusChangeListener(this);
	}
	
	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		// Not cancelable, so the user cannot close it while the request runs; it is closed by the
		// success callback or by showAlertWithMessage.
		progressDialog.setCancelable(false);
	}

	@Override
	public void onFocusChange(View sender, boolean focus) {
		if (focus) {
			if (sender instanceof EditText) {
				focusField = (EditText)sender;
			}
		}
	}
	
	private void changePassword() {
		showProgressDialog(getResources().getString(R.string.sending_data));
		// Only the new password is sent; the old one was compared locally with
		// appManager.getUserPassword() in fieldsIsCorrect.
		appManager.changePassword(newPassField.getText().toString(), new ResponseHandler() {

			@Override
			public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
				// false selects getMethod, which finds public methods including inherited ones
				// such as dismiss and finish.
				runInMainThread(progressDialog, false, "dismiss");
				runInMainThread(ChangePasswordActivity.this, false, "finish");
			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
				String errorMessage;

				switch (errorCode) {
				case HTTP_SERVER_ERROR:
					errorMessage = getString(R.string.http_server_error);
					break;
				case HTTP_CLIENT_TIMEOUT:
					errorMessage = getString(R.string.http_timeout);
					break;
				case HTTP_CLIENT_NOT_FOUND:
					errorMessage = getString(R.string.http_not_found);
					break;
				case HTTP_CLIENT_ERROR:
				case REQUEST_EXCEPTION:
					errorMessage = getString(R.string.http_client_error);
					break;
				case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
				case SERVER_REQUEST_UNSUCCESS:
					errorMessage = getString(R.string.unsuccess_response);
					break;
				case PROCESSING_ANSWER:
					errorMessage = getString(R.string.error_json_parse);
					break;
				default:
					errorMessage = getString(R.string.error_unknown);
				}

				// true selects getDeclaredMethod because showAlertWithMessage is private to this
				// class; the String argument's runtime class matches its String parameter exactly.
				runInMainThread(ChangePasswordActivity.this, true, "showAlertWithMessage", errorMessage);
			}
		});
	}
	
	/**
	 * All checks mark their fields, but only the first failure shows an alert. New-password checks
	 * run only when the old password matches, while the confirmation check always runs. Example:
	 * wrong old password and a mismatched confirmation give one wrong-password alert, errors on
	 * both fields, and focus on the confirm field because it requests focus last.
	 */
	private boolean fieldsIsCorrect() {
		boolean fieldsIsCorrect = true;
		String oldPassword = oldPassField.getText().toString(),
			   newPassword = newPassField.getText().toString(),
			   confirmPassword = confirmPassField.getText().toString();
		boolean alertAlreadyShowed = false;

		if (!oldPassword.equals(appManager.getUserPassword())) {
			// Неверный прежний пароль
			fieldsIsCorrect = false;
			String errorMessage = getResources().getString(R.string.wrong_password);
			showAlertWithMessage(errorMessage);
			alertAlreadyShowed = true;
			oldPassField.setError(errorMessage);
			oldPassField.requestFocus();
		} else {
			if (newPassword.isEmpty()) {
				// Пароль не задан
				fieldsIsCorrect = false;
				String errorMessage = getResources().getString(R.string.authorization_error_null_password);

				newPassField.setError(errorMessage);

				if (!alertAlreadyShowed) {
					alertAlreadyShowed = true;
					showAlertWithMessage(errorMessage);
				}

				newPassField.requestFocus();
			} else if (!newPassword.matches("[a-zA-Z0-9]+")) {
				// пароль содержит недопустимые символы
				fieldsIsCorrect = false;
				// matches needs the whole string to be one or more ASCII letters or digits, so
				// "abc-1" fails here.
				String errorMessage = getResources().getString(R.string.password_contains_wrong_symbols);

				newPassField.setError(errorMessage);

				if (!alertAlreadyShowed) {
					alertAlreadyShowed = true;
					showAlertWithMessage(errorMessage);
				}

				newPassField.requestFocus();
			} else if (newPassword.equals(oldPassword)) {
				fieldsIsCorrect = false;
				String errorMessage = getResources().getString(R.string.old_new_password_identical);
				if (!alertAlreadyShowed) {
					alertAlreadyShowed = true;
					showAlertWithMessage(errorMessage);
				}
				newPassField.setError(errorMessage);
				newPassField.requestFocus();
			}
		}
		
		// An empty new password with an empty confirmation passes this check, but it was already
		// rejected above.
		if (!newPassword.equals(confirmPassword)) {
			fieldsIsCorrect = false;
			String errorMessage = getResources().getString(R.string.confiram_password_failed);
			if (!alertAlreadyShowed) {
				// alertAlreadyShowed is not updated because no check follows this one.
				showAlertWithMessage(errorMessage);
			}
			confirmPassField.setError(errorMessage);
			confirmPassField.requestFocus();
		}
		
		return fieldsIsCorrect;
	}
	
	private void hideKeyboard() {
		if (focusField != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focusField.getWindowToken(), 0);
		}
	}
	
	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void showAlertWithMessage(String message) {
		// The progress dialog is closed first so that an error from the request does not leave the
		// non-cancelable spinner open behind the alert.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.attention))
			.setMessage(message)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex) {
					switch (buttonIndex) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.cancel();
							break;
							
						default:
							break;
					}
				}
			}).show();
	}
	
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Parameter types come from the arguments' runtime classes, so the target must
					// declare exactly those classes. An argument cannot be null, because getClass
					// is called on each one.
					Class<?>[] parameterClasses = new Class<?>[parameters.length];
					
					for (int i=0; i < parameters.length; i++) {
						parameterClasses[i] = parameters[i].getClass();
					}
					
					Method method;
					
					if (isPrivateMethod) {
						// getDeclaredMethod finds private methods but only on the invoker's own
						// class. getMethod finds public methods, including inherited ones.
						method = invoker.getClass().getDeclaredMethod(methodName, parameterClasses);
					} else {
						method = invoker.getClass().getMethod(methodName, parameterClasses);
					}
					
					// This is needed for private targets. Any lookup or invoke failure is caught
					// below and only logged, so a mistyped method name makes nothing happen on
					// screen.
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
