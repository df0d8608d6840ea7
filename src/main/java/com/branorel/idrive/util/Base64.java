package com.branorel.idrive.util;

/**
 * Base64 text for data sent inside a multipart body, so it has no line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
