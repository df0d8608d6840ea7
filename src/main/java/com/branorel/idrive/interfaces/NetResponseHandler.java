/*
 * Callback contract for network results: a request code with either parsed JSON or a bitmap, and
 * two error forms.
 */
package com.branorel.idrive.interfaces;

import android.graphics.Bitmap;

import org.json.JSONObject;

public interface NetResponseHandler {
	void toProcessResponse(final int statusCode, final JSONObject response);
	void toProcessResponse(final int statusCode, final Bitmap bitmap);

	void toProcessError(int errorCode, String errorDesc);
	void toProcessError(Throwable throwable);
}
