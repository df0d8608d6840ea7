/*
 * Shows a splash layout, then after a fixed delay either sends the user to the authorization
 * screen or signs in with the login and password kept by ApplicationManager. Sign-in progress
 * arrives through one ResponseHandler whose response codes move a progress dialog through
 * authorization, profile and fellow-traveler loading. The main screen opens when the favorite
 * response comes in. Request errors become an alert whose OK button leads to authorization. UI
 * changes from the handler go through runInMainThread, which finds a private method of this class
 * by name and argument classes and invokes it on the UI thread.
 */
package com.branorel.idrive.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.MainActivity;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	/**
	 * Delay in milliseconds before the sign-in check runs, passed to postDelayed in onResume.
	 */
	private final int SPLASH_DISPLAY_TIME = 1500;

	private ApplicationManager appManager;

	private ProgressDialog progressDialog;

	/**
	 * Runs the delayed sign-in; onPause drops a pending run, so a screen that was left or rebuilt
	 * within the delay starts nothing.
	 */
	private Handler splashHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		appManager = ApplicationManager.getInstance();

		// The dialog is built once here and reused by every later show, update and cancel; it is
		// not shown until a stored sign-in starts.
		initProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posted on every resume, so returning to this screen restarts the 1500 ms wait and the
		// whole check.
		splashHandler.postDelayed(new Runnable() {
			
			/**
			 * Showing splashscreen while with the logo for few
			 * seconds
			 */
			@Override
			public void run() {
				
				// If user already registered on the device
				if (appManager.isUserAlreadyExist() && !appManager.isNeedToRequestPassword()) {
					showProgressDialog(getString(R.string.progress_authorization));
					
					// Captured as finals so the handler can write them back after the profile
					// loads and format the wrong-login message.
					final String login = appManager.getUserLogin();
					final String password = appManager.getUserPassword();
					
					// Signing in system with preference info
					appManager.signIn(login, password, new ResponseHandler() {

						@Override
						public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
							ASLog.defaultInformation(responseCode.toString());
							
							switch (responseCode) {
							case SPRING_AUTHORIZATION:
								// Updating progress info
								runInMainThread("updateProgressWithMessage", getString(R.string.progress_profile));
								break;
							case GET_PROFILE:
								// Updating login and password info
								appManager.setUserLogin(login);
								appManager.setUserPassword(password);
								
								// Updating progress info
								runInMainThread("updateProgressWithMessage", getString(R.string.progress_fellow_travelers));
								
								// Passes this same handler, so the fellow-traveler request's
								// responses and errors come back to these switch branches.
								appManager.updateFellowTravelersList(this);
								break;
							case GET_FAVORITE:
								// An empty Integer array is passed so that reflection finds
								// pushActivity by its Class and Integer[] parameter types; no
								// intent flags are added.
								runInMainThread("pushActivity", MainActivity.class, new Integer[0]);
							default:
								break;
							}
						}

						@Override
						public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
							// Errors from image downloads are skipped, so they neither close the
							// progress dialog nor raise an alert.
							if (responseCode != NetRequester.Request.DOWNLOAD_IMAGE) {
								String errorMessage;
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

								case SERVER_AUTHORIZATION_NULL_LOGIN:
									errorMessage = getString(R.string.required_login);
									break;

								case SERVER_AUTHORIZATION_NULL_PASSWORD:
									errorMessage = getString(R.string.required_password);
									break;

								case SERVER_AUTHORIZATION_WRONG_PASSWORD:
									errorMessage = getString(R.string.wrong_password);
									break;

								case SERVER_AUTHORIZATION_WRONG_LOGIN:
									// The wrong-login message is formatted with the login that was
									// sent.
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

								runInMainThread("showAlertWithMessage", errorMessage);
							}
						}
					});
				} else {
					pushActivity(AuthorizationActivity.class);
				}
			}
		}, SPLASH_DISPLAY_TIME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token removes every pending callback and message on this handler, including the
		// delayed sign-in check.
		splashHandler.removeCallbacksAndMessages(null);
	}

	private void initProgressDialog() {
		CharSequence progressTitle = getResources().getString(R.string.wait);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(progressTitle);
		// Not cancelable, so the back key cannot close it while requests run.
		progressDialog.setCancelable(false);
	}

	private void updateProgressWithMessage(String progressMessage) {
		progressDialog.setMessage(progressMessage);
	}

	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		progressDialog.show();
	}

	private void showAlertWithMessage(String message) {
		/* We dismiss progress dialog */
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		final AlertDialog.Builder alert;
		CharSequence alertTitle = getResources().getString(R.string.attention);
		CharSequence alertButtonTitle = getResources().getString(R.string.ok);

		// Non-cancelable, so the OK button is the only way out, and it always leads to the
		// authorization screen.
		alert = new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(message).setCancelable(false);

		alert.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {

			// On click "OK" button we redirect user to
			// authorization activity
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					pushActivity(AuthorizationActivity.class);
					break;
				}
			}
		});
		
		alert.show();
	}

	private void pushActivity(Class<? extends Activity> activityClass, Integer... intentFlags) {
		// Any showing progress dialog is closed before the next screen starts; this activity
		// itself is not finished here.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}

		Intent intent = new Intent(this, activityClass);
		// Each flag is added with addFlags, which ORs it into the intent's flags; an empty array
		// leaves the defaults.
		for (Integer flag : intentFlags) {
			intent.addFlags(flag);
		}

		startActivity(intent);
	}

	/**
	 * Simple method to redirect call of specified method to the UI thread
	 * 
	 * @param methodName
	 *            - {@link String} representation of method name in
	 *            current class
	 * @param parameters
	 *            - some Object based parameters
	 */
	private void runInMainThread(final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					/* Looking for method with provided name */
					Class<?>[] parameterTypes = new Class[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						// Lookup uses each argument's runtime class, so the target must declare
						// exactly those types: a String argument matches
						// updateProgressWithMessage(String), and an Integer[] matches the varargs
						// parameter of pushActivity. A null argument throws here, and the catch
						// below logs it.
						parameterTypes[i] = parameters[i].getClass();
					}
					
					Method method = SplashScreenActivity.class.getDeclaredMethod(methodName, parameterTypes);
					// Needed because every target method in this class is private.
					method.setAccessible(true);
					
					/* And invoking it */
					method.invoke(SplashScreenActivity.this, parameters);
				} catch (Exception e) {
					// Any lookup or invocation failure is only logged as a warning; the call is
					// then skipped with no retry and no alert.
					ASLog.defaultWarning(e);
				}
			}
		});
	}
}
