/*
 * Callback contract keyed by NetRequester.Request: success handlers receive JSON and may throw
 * JSONException, while failures carry a Definitions.RequestError.
 */
package com.branorel.idrive.interfaces;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.singletones.NetRequester;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseHandler {
	void toProcessResponse(NetRequester.Request request, final JSONObject response) throws JSONException;

	void toProcessError(Definitions.RequestError errorCode, NetRequester.Request request);
}
