/*
 * Static checks that an entire string matches the platform's stock email-address or phone-number
 * pattern.
 */
package com.branorel.idrive.util;

import android.util.Patterns;

public class FormatValidator {
	public static boolean emailIsCorrect(String emailString) {
		return Patterns.EMAIL_ADDRESS.matcher(emailString).matches();
	}
	
	public static boolean phoneNumberIsCorrect(String phoneString) {
		return Patterns.PHONE.matcher(phoneString).matches();
	}
}
