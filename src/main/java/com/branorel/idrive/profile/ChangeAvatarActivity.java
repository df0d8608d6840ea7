/*
 * Shows the stored user photo and lets the user replace it with a picture from the system's image
 * picker. The button starts the picker, and onActivityResult turns the picked Uri into a file
 * path. It then shows a progress dialog that cannot be cancelled and hands the path to
 * ApplicationManager.changeAvatar. Both handler callbacks use runInMainThread to call showPicture
 * or showAlertWithMessage by name on the UI thread. Each of those dismisses the dialog, so the
 * dialog stays up until one of them runs.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Shows the user's photo, lets the user pick a new picture with the system's image picker and
 * uploads it as the avatar; the new photo is shown once the server has taken it.
 */
public class ChangeAvatarActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult to tell the picker's answer apart from any other result, which
	 * goes to super.
	 */
	private static final int PICK_PICTURE_REQUEST = 3;

	private ImageView photoView;
	private ProgressDialog progressDialog;
	private ApplicationManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_avatar);

		appManager = ApplicationManager.getInstance();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		photoView = (ImageView) findViewById(R.id.photoView);
		photoView.setImageBitmap(appManager.getUserManager().getUserPhoto());
		findViewById(R.id.choosePictureButton).setOnClickListener(this);

		// One dialog is kept for the whole activity: showPicture or showAlertWithMessage dismisses
		// it after each upload.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View sender) {
		Intent toPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(toPicker, PICK_PICTURE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick gives RESULT_CANCELED and may give null data, so data.getData() below
		// is reached only for a real pick.
		if (requestCode != PICK_PICTURE_REQUEST || resultCode != RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Final because the anonymous handler reads it later, both to upload and to show the
		// picture.
		final String picturePath = getPicturePath(data.getData());
		progressDialog.setMessage(getString(R.string.sending_data));
		progressDialog.show();

		appManager.changeAvatar(picturePath, new ResponseHandler() {
			@Override
			public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
				// The name must match showPicture exactly, and the lookup uses the runtime class
				// of picturePath, String, as the parameter type. Renaming the method or changing
				// its parameter type makes the lookup fail; the failure is only logged and the
				// progress dialog stays up.
				runInMainThread(ChangeAvatarActivity.this, true, "showPicture", picturePath);
			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
				// Several error codes share one message; any code without its own case falls to
				// the unknown-error text.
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
				case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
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
				runInMainThread(ChangeAvatarActivity.this, true, "showAlertWithMessage", errorMessage);
			}
		});
	}

	// A picker answers with a file Uri or with a media Uri whose DATA column holds the file.
	private String getPicturePath(Uri picture) {
		// A file Uri already carries the path, so no query is made.
		if ("file".equals(picture.getScheme()))
			return picture.getPath();
		String[] columns = { MediaStore.Images.Media.DATA };
		// For a media Uri, the DATA column of the first row is taken as the file path.
		Cursor cursor = getContentResolver().query(picture, columns, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex(columns[0]));
		cursor.close();
		return path;
	}

	private void showPicture(String picturePath) {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		// Decoded at about the size of the view, like the upload itself.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and returns no bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		// The larger side is divided by 512 in integer steps. A 4000×3000 picture gives 4000 / 512
		// = 7. A 400×300 picture gives 0, which max raises to 1, meaning full size.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 512);
		options.inJustDecodeBounds = false;
		Bitmap picture = BitmapFactory.decodeFile(picturePath, options);
		photoView.setImageBitmap(picture);
	}

	private void showAlertWithMessage(String message) {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.attention)).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	// Invokes the named method of the invoker on the UI thread via reflection
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Types come from the runtime classes of the arguments. A null argument
					// therefore throws here, and a boxed number would not match a primitive
					// parameter; either failure is only logged.
					Class<?>[] parameterTypes = new Class<?>[parameters.length];
					for (int i = 0; i < parameters.length; i++)
						parameterTypes[i] = parameters[i].getClass();
					Method method;
					// getDeclaredMethod finds methods of any access but only in the invoker's own
					// class; getMethod finds only public ones, inherited ones included.
					if (isPrivateMethod)
						method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					else
						method = invoker.getClass().getMethod(methodName, parameterTypes);
					// Needed for the private showPicture and showAlertWithMessage; reflection may
					// not call them otherwise.
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception e) {
					// Any lookup or invoke failure ends here, so the progress dialog is not
					// dismissed.
					ASLog.defaultWarning(e);
				}
			}
		});
	}
}
