/*
 * Shows one fellow traveler passed in the launching intent under "fellowTraveler": photo, name,
 * surname, role and a colored mark label, filled once in onCreate. The menu's remove item opens a
 * yes/no dialog, and yes shows a non-cancelable progress dialog and asks ApplicationManager to
 * remove the mark, handing it a ResponseHandler. The handler's callbacks reach the UI thread
 * through runInMainThread, which looks up methods by name with reflection. On success it dismisses
 * the progress dialog and finishes the activity; on error it maps the error code to a string and
 * shows it in an alert that also closes the progress dialog.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class FellowTravelerDetailsActivity extends ActionBarActivity {

	private FellowTraveler fellowTraveler;

	private ApplicationManager appManager;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fellow_traveler_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The extra must hold a FellowTraveler, because fillData dereferences it right away.
		fellowTraveler = (FellowTraveler) getIntent().getSerializableExtra(
				"fellowTraveler");
		appManager = ApplicationManager.getInstance();
		fillData();

		// progressDialog is only used once a removal starts, so building it after fillData is
		// enough.
		initDialogs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fellow_traveler_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen rather than navigating up; unknown items go to the superclass,
		// and its result is returned.
		boolean toReturn = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.removeFromList:
			showRemoveWarning();
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(
				R.string.wait));
		progressDialog.setCancelable(false);
	}

	private void fillData() {
		((ImageView) findViewById(R.id.photoView)).setImageBitmap(appManager
				.getPhotoForUser(fellowTraveler.getId()));
		((TextView) findViewById(R.id.name)).setText(fellowTraveler.getName());
		((TextView) findViewById(R.id.surname)).setText(fellowTraveler
				.getSurname());
		// Roles other than PASSENGER and DRIVER leave the role view with its layout text.
		switch (fellowTraveler.getRole()) {
		case PASSENGER:
			((TextView) findViewById(R.id.role)).setText(getResources()
					.getString(R.string.passenger));
			break;
		case DRIVER:
			((TextView) findViewById(R.id.role)).setText(getResources()
					.getString(R.string.driver));
			break;
		default:
			break;
		}
		TextView markView = (TextView) findViewById(R.id.mark);
		String tripMark;
		// FAVORITE shows the positive string in deep green, IGNORE the negative one in deep red,
		// and any other mark the no-mark string in white.
		switch (fellowTraveler.getMark()) {
		case FAVORITE:
			tripMark = getString(R.string.postivie);
			markView.setTextColor(getResources().getColor(R.color.deep_green));
			break;
		case IGNORE:
			tripMark = getString(R.string.negative);
			markView.setTextColor(getResources().getColor(R.color.deep_red));
			break;
		default:
			tripMark = getString(R.string.no_mark);
			markView.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		markView.setText(tripMark);
	}



	private void showRemoveWarning() {
		DialogInterface.OnClickListener removeMarkDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes removes the mark and then falls into the dismiss below; any other button
				// code does nothing.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					removeMarkForUser();
					// falls through so the dialog is also dismissed
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		AlertDialog.Builder removeMarkDialogBuilder = new AlertDialog.Builder(
				this);
		removeMarkDialogBuilder
				.setTitle(R.string.attention)
				.setMessage(R.string.request_to_remove_fellow_traveler)
				.setPositiveButton(R.string.yes, removeMarkDialogClickListener)
				.setNegativeButton(R.string.no, removeMarkDialogClickListener)
				.show();
	}

	private void removeMarkForUser() {
		showProgressDialog(getResources().getString(
				R.string.sending_data));
		appManager.removeMarkForUser(fellowTraveler, new ResponseHandler() {
			@Override
			public void toProcessResponse(NetRequester.Request responseCode,
					JSONObject response) throws JSONException {
				
				// dismiss is public on ProgressDialog, so the public lookup finds it; with no
				// arguments the parameter type array is empty.
				runInMainThread(progressDialog, false, "dismiss");
				
				runInMainThread(FellowTravelerDetailsActivity.this, false, "finish");
			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode,
					NetRequester.Request responseCode) {
				String processedError;
				// Some codes share a message: HTTP_CLIENT_ERROR and REQUEST_EXCEPTION both show
				// the client error, and both server codes show the unsuccessful-response string.
				switch (errorCode) {
				case PROCESSING_ANSWER:
					processedError = getString(R.string.error_json_parse);
					break;
				case HTTP_CLIENT_TIMEOUT:
					processedError = getString(R.string.http_timeout);
					break;
				case HTTP_CLIENT_NOT_FOUND:
					processedError = getString(R.string.http_not_found);
					break;
				case HTTP_SERVER_ERROR:
					processedError = getString(R.string.http_server_error);
					break;
				case HTTP_CLIENT_ERROR:
				case REQUEST_EXCEPTION:
					processedError = getString(R.string.http_client_error);
					break;
				case SERVER_REQUEST_UNSUCCESS:
				case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
					processedError = getString(R.string.unsuccess_response);
					break;
				default:
					processedError = getString(R.string.error_unknown);
					break;
				}
				
				// showAlertWithMessage is private, so the declared-method lookup is used; the
				// String argument gives parameter type String, which matches its signature.
				runInMainThread(FellowTravelerDetailsActivity.this, true,
						"showAlertWithMessage", processedError);
				
			}
		});
	}

	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		// Only the message is updated when the dialog is already up, so show is not called twice.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void showAlertWithMessage(String message) {
		// The alert takes the place of the progress dialog, so a failed request does not leave the
		// blocking spinner on screen.
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		AlertDialog.Builder responseFailDialogBuilder = new AlertDialog.Builder(
				this);
		responseFailDialogBuilder
				.setTitle(
						getResources().getString(
								R.string.attention))
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									dialog.cancel();
									break;
								default:
									break;
								}
							}
						}).show();
	}

	// Invokes the named method on the invoker reflectively on the UI thread
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod,
			final String methodName, final Object... parameters) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Types are read from each argument's runtime class, so arguments must be
					// non-null and of exactly the declared parameter classes.
					Class[] parameterTypes = new Class[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass();
					}
					Method method;
					if (isPrivateMethod){
						// getDeclaredMethod sees private methods but only those declared on the
						// runtime class itself; getMethod sees only public ones, inherited ones
						// included.
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} else {
						method = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					// Needed so a private method can be invoked.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception ex) {
					ex.printStackTrace();
					ASLog.defaultWarning(ex);
				}
			}
		});
	}
}
