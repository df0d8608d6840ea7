/*
 * Covers the sign-in paths: the splash screen using stored credentials, the sign-in form with its
 * local checks, network check and server refusals, the password reminder dialog, and moving
 * between sign-in and registration. Each test opens screens through start and follow, types into
 * the form with the type helper, then checks appManager's stored user and the alerts, field errors
 * and intents the screens produce. Accounts that must exist on the server are made with OtherPhone
 * first.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branorel.idrive.authentication.AuthorizationActivity;
import com.branorel.idrive.authentication.RegistrationActivity;
import com.branorel.idrive.authentication.SplashScreenActivity;
import com.branorel.idrive.core.Trip;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {

	private AuthorizationActivity signInScreen() {
		return start(AuthorizationActivity.class);
	}

	/**
	 * Sets both fields on each call, so it fully replaces the text of the attempt before.
	 */
	private static void type(AuthorizationActivity screen, String login, String password) {
		((EditText) screen.findViewById(R.id.loginField)).setText(login);
		((EditText) screen.findViewById(R.id.passwordField)).setText(password);
	}

	@Test
	public void storedCredentialsSignInToTheMainScreen() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		// Storing the login and password before the splash starts lets it sign in without the
		// form.
		appManager().setUserLogin(account.login);
		appManager().setUserPassword(account.password);
		SplashScreenActivity splash = start(SplashScreenActivity.class);
		// Left within the splash delay, the screen starts nothing until it is back.
		controller(splash).pause();
		// 2000 ms of idling with the screen paused; no dialog may have come up meanwhile.
		idle(2000);
		assertNull(ShadowDialog.getLatestDialog());
		controller(splash).resume();
		MainActivity main = follow(MainActivity.class);
		// The user id and phone loaded by sign-in match the account made above.
		assertEquals(account.id, appManager().getUserManager().getUserId().intValue());
		assertEquals("+79991112233", appManager().getUserManager().getPhoneNumber());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aStoredUserWhoMustGiveThePasswordGetsAPrefilledSignInScreen() throws Exception {
		appManager().setUserLogin("anna");
		appManager().setUserPassword("secret1");
		// With the password request set, the splash opens the form instead of signing in, though a
		// password is stored.
		appManager().setIsNeedToRequestPassword(true);
		start(SplashScreenActivity.class);
		AuthorizationActivity screen = follow(AuthorizationActivity.class);

		EditText login = (EditText) screen.findViewById(R.id.loginField);
		assertEquals("anna", login.getText().toString());
		// The stored login is shown but cannot be focused, and the password must be typed again.
		assertFalse(login.isFocusable());
		assertEquals("", ((EditText) screen.findViewById(R.id.passwordField)).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.requestPasswordCheckBox)).isChecked());
		// A RoboMenu is filled by calling onCreateOptionsMenu directly, so the registration item's
		// visibility can be read without an action bar.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.registration_button).isVisible());
	}

	@Test
	public void signingInLoadsANewUsersTripsAndFellowTravelers() throws Exception {
		OtherPhone passenger = OtherPhone.register("secret1", "+79991112233").signIn().named("Olga", "Ivanova");
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().named("Pavel", "Smirnov");
		// completedTrip returns the deal id of a finished trip between the two; the mark of 1 on
		// it is what puts the driver in the favorite list checked at the end.
		int dealId = OtherPhone.completedTrip(passenger, driver, lat, lng, 300);
		passenger.post("tripmark.json", "dealid", String.valueOf(dealId), "mark", "1");

		AuthorizationActivity screen = signInScreen();
		// Spaces around the login are dropped before sign-in, as the stored login below shows.
		type(screen, " " + passenger.login + " ", "secret1");
		tapMenu(screen, R.id.sign_in_button);
		follow(MainActivity.class);

		assertEquals(passenger.login, appManager().getUserLogin());
		// One group, holding the deal with the driver as fellow traveler.
		List<List<Trip>> trips = appManager().getTripList(false);
		assertEquals(1, trips.size());
		assertEquals("Pavel", trips.get(0).get(0).getFellowTraveler().getName());
		assertEquals(dealId, trips.get(0).get(0).getId().intValue());
		assertEquals("Smirnov", appManager().getFellowTravelersList(Definitions.UserMark.FAVORITE).get(0).get(0).getSurname());
	}

	@Test
	public void signInChecksItsFieldsAndTheNetworkFirst() throws Exception {
		AuthorizationActivity screen = signInScreen();
		EditText login = (EditText) screen.findViewById(R.id.loginField), password = (EditText) screen.findViewById(R.id.passwordField);

		// A login of spaces counts as missing.
		type(screen, "  ", "secret1");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.invalid_data));
		assertEquals(string(R.string.required_login), login.getError().toString());

		type(screen, "anna", "");
		tapMenu(screen, R.id.sign_in_button);
		waitForAlert(string(R.string.invalid_data));
		assertEquals(string(R.string.required_password), password.getError().toString());

		// The network is cleared only after the two field cases, so those reached the field checks
		// with a network present.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(screen, "anna", "secret1");
		tapMenu(screen, R.id.sign_in_button);
		tap(waitForAlert(string(R.string.internet_is_not_available)), DialogInterface.BUTTON_POSITIVE);
		// Confirming the no-network alert opens the system settings.
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void signInShowsTheServersRejections() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		AuthorizationActivity screen = signInScreen();

		type(screen, account.login + "z", "secret1");
		tapMenu(screen, R.id.sign_in_button);
		// An unknown login is named in the alert.
		waitForAlert(string(R.string.wrong_login, account.login + "z"));

		type(screen, account.login, "wrong1");
		tapMenu(screen, R.id.sign_in_button);
		// The password alert is dismissed first; the same message then stays on the password
		// field.
		tap(waitForAlert(string(R.string.wrong_password)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.wrong_password), ((EditText) screen.findViewById(R.id.passwordField)).getError().toString());
		// Neither refusal leaves a stored user.
		assertFalse(appManager().isUserAlreadyExist());
	}

	@Test
	public void remindPasswordAsksForALoginThenMailsThePassword() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		AuthorizationActivity screen = signInScreen();
		screen.findViewById(R.id.remindPasswordButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText dialogLogin = (EditText) dialog.findViewById(R.id.remindPasswordLoginField);

		// Confirming with an empty login marks the field and keeps the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(string(R.string.required_login), dialogLogin.getError().toString());
		assertTrue(dialog.isShowing());

		dialogLogin.setText(account.login);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForAlert(string(R.string.password_has_been_sent));
		// The newest mail in the server's outbox is the reminder; the test expects the account's
		// address to be its login at mail.example.
		idriveserver.IDriveServer.Mail mail = server.outbox().get(server.outbox().size() - 1);
		assertEquals(account.login + "@mail.example", mail.email);
		assertEquals("secret1", mail.password);
	}

	@Test
	public void registrationOpensFromTheSignInScreenAndGoesBack() throws Exception {
		AuthorizationActivity screen = signInScreen();
		tapMenu(screen, R.id.registration_button);
		Intent toRegistration = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), toRegistration.getComponent().getClassName());
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of stacking a
		// new one, so switching screens reuses them.
		assertTrue((toRegistration.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

		RegistrationActivity registration = start(RegistrationActivity.class, toRegistration);
		// The home item leads back to sign-in with the same flag.
		tapMenu(registration, android.R.id.home);
		Intent back = shadowOf(registration).getNextStartedActivity();
		assertEquals(AuthorizationActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void bothScreensCloseWhenTheMainScreenResumes() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		AuthorizationActivity signIn = signInScreen();
		RegistrationActivity registration = start(RegistrationActivity.class);
		// Starting the signed-in main screen finishes both earlier screens.
		signedIn(account);
		assertTrue(signIn.isFinishing());
		assertTrue(registration.isFinishing());
	}
}
