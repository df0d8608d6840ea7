package com.branorel.utils;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to parse multilevel JSONs. 
 */
public final class ASJsonPreparer {
	
	/**
	 * Static helpers only; the private constructor prevents instances.
	 */
	private ASJsonPreparer() {}
	
	/**
	 * Parses a top-level object, then turns any string values that themselves hold JSON objects or
	 * arrays into parsed values.
	 */
	public static JSONObject getJSONObject(String responseString) throws JSONException, NullPointerException {
		// An empty string is reported as NullPointerException too, not only null.
		if (TextUtils.isEmpty(responseString)) {
			throw new NullPointerException("JSON string is null");
		}
		final JSONObject incomingJSONObject = new JSONObject(removeWrongPrefix(responseString));
		return prepareJSONObject(incomingJSONObject);
	}

	public static JSONArray getJSONArray(String responseString) throws JSONException, NullPointerException {
		if (TextUtils.isEmpty(responseString)) {
			throw new NullPointerException("JSON string is null");
		}
		final JSONArray incomingJSONArray = new JSONArray(removeWrongPrefix(responseString));
		return prepareJSONArray(incomingJSONArray);
	}
	
	/**
	 * Stupid method for handling wrong JSON's.
	 * 
	 * @param string
	 * 		{@link String} to set into {@link JSONObject} or {@link JSONArray}.
	 * @return
	 * 		The same string but without wrong prefix before '{' or '['.   
	 * 		If string is already correct the same one will be returned.
	 */
	private static String removeWrongPrefix(String string) {
		String outString = string;
		// Drops leading characters until '{' or '['; a string with neither runs out and substring
		// throws.
		while (!outString.startsWith("{") && !outString.startsWith("["))	{
			outString = outString.substring(1);
		}
		return outString;
	}

	private static JSONObject prepareJSONObject(JSONObject object) throws JSONException {
		final Iterator<?> keys = object.keys();

		// Only direct string values are checked; nested objects already parsed are not walked.
		while (keys.hasNext()) {
			final String key = (String) keys.next();
			if (object.get(key) instanceof String) {
				final String string = object.getString(key);
				final Object checkedObject = checkJSONString(string);
				// Replacing the value of an existing key while iterating keeps the key set
				// unchanged.
				object.put(key, checkedObject);
			}
		}
		
		return object;
	}

	private static JSONArray prepareJSONArray(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i) instanceof String) {
				final String string = array.getString(i);
				final Object checkedObject = checkJSONString(string);
				array.put(i, checkedObject);
			}
		}
		
		return array;
	}
	
	private static Object checkJSONString(String string) throws JSONException {
		Object checkedObject = string;
		// A string is treated as JSON only if both its first and last characters are matching
		// brackets; "{x" stays a string, and so does "{x}", which does not parse.
		try {
			if (string.startsWith("{") && string.endsWith("}")) {
				final JSONObject unknownObject = new JSONObject(string);
				checkedObject = prepareJSONObject(unknownObject);
			} else if (string.startsWith("[") && string.endsWith("]")) {
				// The parsed array goes through prepareJSONArray twice; the second pass finds no
				// strings left that look like JSON.
				final JSONArray unknownArray = prepareJSONArray(new JSONArray(string));
				checkedObject = prepareJSONArray(unknownArray);
			}
		} catch (JSONException e) {
			checkedObject = string;
		}
		
		return checkedObject;
	}

}
