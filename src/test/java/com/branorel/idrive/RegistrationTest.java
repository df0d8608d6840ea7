/*
 * Drives the registration screen through the fill helper, which starts a fresh screen and types
 * the four fields. Each case then taps the sign-in menu item and checks the result through
 * appManager, the alert that shows and each field's error. One case registers and follows to the
 * main screen, one makes every field fail before anything is sent, and one gets three refusals
 * from the server.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.branorel.idrive.authentication.RegistrationActivity;

import org.junit.Test;

public class RegistrationTest extends AppTest {

	/**
	 * Each call starts a new screen, so a later attempt in the same test never sees text typed for
	 * an earlier one.
	 */
	private RegistrationActivity fill(String login, String password, String email, String phone) {
		RegistrationActivity screen = start(RegistrationActivity.class);
		((EditText) screen.findViewById(R.id.loginField)).setText(login);
		((EditText) screen.findViewById(R.id.passwordField)).setText(password);
		((EditText) screen.findViewById(R.id.mailField)).setText(email);
		((EditText) screen.findViewById(R.id.phoneField)).setText(phone);
		return screen;
	}

	/**
	 * Returns null when the field shows no error, so a missing error fails the equality checks
	 * instead of throwing.
	 */
	private static String error(RegistrationActivity screen, int field) {
		CharSequence error = ((EditText) screen.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void registeringSignsTheNewUserIn() throws Exception {
		// The nanoTime remainder keeps the suffix between 0 and 99999, e.g. 123456789 gives
		// newuser56789, so reruns against the same server are unlikely to reuse a login.
		String login = "newuser" + System.nanoTime() % 100000;
		RegistrationActivity screen = fill(login, "secret1", "new@mail.example", "+7 (999) 111-22-33");
		((CheckBox) screen.findViewById(R.id.requestPasswordCheckBox)).setChecked(true);
		tapMenu(screen, R.id.sign_in_button);
		follow(MainActivity.class);

		assertEquals(login, appManager().getUserLogin());
		assertEquals("secret1", appManager().getUserPassword());
		assertTrue(appManager().isNeedToRequestPassword());
		// The typed spaces and dashes are gone from the stored number, while the plus and the
		// brackets stay.
		assertEquals("+7(999)1112233", appManager().getUserManager().getPhoneNumber());
	}

	@Test
	public void registrationMarksEveryWrongFieldWithOneAlert() throws Exception {
		// Each value breaks a different rule: a blank login, a password with a space and a symbol,
		// an address without an at sign, and letters for a phone.
		RegistrationActivity screen = fill(" ", "pass word!", "not-an-email", "ab");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.invalid_data));
		assertEquals(string(R.string.required_login), error(screen, R.id.loginField));
		assertEquals(string(R.string.password_contains_wrong_symbols), error(screen, R.id.passwordField));
		assertEquals(string(R.string.invalid_email), error(screen, R.id.mailField));
		assertEquals(string(R.string.invalid_phone_number), error(screen, R.id.phoneField));
		// A refusal on the phone leaves no stored user.
		assertFalse(appManager().isUserAlreadyExist());
	}

	@Test
	public void registrationShowsTheServersRejections() throws Exception {
		// Registered first so that its login already exists on the server.
		OtherPhone existing = OtherPhone.register("secret1", "+79991112233");

		RegistrationActivity screen = fill(existing.login, "secret1", "a@mail.example", "+79990001122");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.authorization_error_exist_user, existing.login));

		screen = fill("bad#login", "secret1", "a@mail.example", "+79990001122");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.incorrect_login));

		// A fresh login leaves only the phone to refuse; the expected alert is incorrect_phone,
		// not the invalid_phone_number field error the local checks give.
		screen = fill("fresh" + System.nanoTime() % 100000, "secret1", "a@mail.example", "12345");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.incorrect_phone));
		assertFalse(appManager().isUserAlreadyExist());
	}
}
