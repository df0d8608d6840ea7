/*
 * Robolectric tests of the profile screens on a tall screen. They cover editing and saving My
 * profile, its field errors and a failed save, the remembered driver role, password change checks,
 * picking an avatar and buying credits. Rows are edited through the dialog each one opens, and
 * results are checked on screen and by reading the profile back over the account's own HTTP
 * session. For one test the purchase store is swapped for one that pays only the 100-credit pack,
 * then put back.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.profile.AnotherPaymentMethods;
import com.branorel.idrive.profile.ChangeAvatarActivity;
import com.branorel.idrive.profile.ChangePasswordActivity;
import com.branorel.idrive.profile.CreditBalanceActivity;
import com.branorel.idrive.profile.MyProfileActivity;
import com.branorel.idrive.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** On a tall screen, where all of My profile's rows show. */
@Config(qualifiers = "h800dp")
public class ProfileTest extends AppTest {

	/**
	 * The account under test, set by myProfile or by a test before any server read-back uses it.
	 */
	private OtherPhone account;

	/**
	 * Registers and signs in over HTTP, signs the app in with the same account and waits for all
	 * nine rows, which the tall-screen qualifier lets fit.
	 */
	private MyProfileActivity myProfile() throws Exception {
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		signedIn(account);
		MyProfileActivity screen = start(MyProfileActivity.class);
		waitUntil("the rows", () -> rows(screen).getChildCount() == 9);
		return screen;
	}

	private static ListView rows(MyProfileActivity screen) {
		return (ListView) screen.findViewById(R.id.menuView);
	}

	/**
	 * Clicks by position, taking child index as list position, which holds while the list is not
	 * scrolled.
	 */
	private static void tapRow(MyProfileActivity screen, int row) {
		rows(screen).performItemClick(rows(screen).getChildAt(row), row, row);
	}

	private static String subtitle(MyProfileActivity screen, int row) {
		return ((TextView) rows(screen).getChildAt(row).findViewById(R.id.subtitleView)).getText().toString();
	}

	/**
	 * Opens a text row's dialog, types the text and confirms; idling the main looper lets the row
	 * update before the next step.
	 */
	private static void edit(MyProfileActivity screen, int row, String text) {
		tapRow(screen, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Picks the item at the given index in a list dialog, then confirms with the positive button.
	 */
	private static void choose(MyProfileActivity screen, int row, int item) {
		tapRow(screen, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(item);
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void myProfileIsEditedAndSent() throws Exception {
		MyProfileActivity first = myProfile();
		// Rebuilt once the process was gone, the screen has its rows again.
		Bundle saved = new Bundle();
		controller(first).saveInstanceState(saved);
		MyProfileActivity restored = Robolectric.buildActivity(MyProfileActivity.class).setup(saved).get();
		waitUntil("the rows again", () -> rows(restored).getChildCount() == 9);
		// Turned, the screen shows what is edited from then on.
		MyProfileActivity screen = (MyProfileActivity) controller(first).recreate().get();
		waitUntil("the turned rows", () -> rows(screen).getChildCount() == 9);
		// Rows 0 to 2 are text fields, row 3 opens a date picker, and rows 4 and 5 are choices
		// where item 1 gives woman and passenger.
		edit(screen, 0, "Anna");
		edit(screen, 1, "Petrova");
		edit(screen, 2, "+79995556677");
		assertEquals("Anna", subtitle(screen, 0));
		tapRow(screen, 3);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1990, 4, 17);
		tap(birthday, DialogInterface.BUTTON_POSITIVE);
		ShadowLooper.idleMainLooper();
		choose(screen, 4, 1);
		assertEquals(string(R.string.woman), subtitle(screen, 4));
		choose(screen, 5, 1);
		assertEquals(string(R.string.passenger), subtitle(screen, 5));
		// Row 6 is tapped once; the test later expects the last role to be retained.
		tapRow(screen, 6);

		tapMenu(screen, R.id.send);
		waitUntil("the profile to be saved", screen::isFinishing);
		// Read back through the account's own session, sex 1 and lastrole 1 match the chosen items
		// and the birthday matches row 3's text.
		JSONObject profile = account.post("getprofile.json").getJSONObject("profile");
		assertEquals("Anna", profile.getString("name"));
		assertEquals("Petrova", profile.getString("soname"));
		assertEquals(1, profile.getInt("sex"));
		assertEquals(1, profile.getInt("lastrole"));
		assertEquals(subtitle(screen, 3), profile.getString("birthday"));
		assertEquals("+79995556677", appManager().getUserManager().getPhoneNumber());
		assertEquals(Definitions.UserRole.PASSENGER, appManager().getUserManager().getCurrentRole());
		assertTrue(appManager().getUserManager().isRetainLastRole());
		// Saving also leaves the app set to ask for the password and sends a reset-search
		// broadcast.
		assertTrue(appManager().isNeedToRequestPassword());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.branorel.ida.RESET_SEARCH".equals(i.getAction())));
	}

	@Test
	public void myProfileMarksWrongFieldsAndTellsWhenTheSaveFails() throws Exception {
		MyProfileActivity screen = myProfile();
		// An empty name and a two-digit phone are both marked with error indicators, and the
		// screen stays open.
		edit(screen, 0, "");
		edit(screen, 2, "12");
		tapMenu(screen, R.id.send);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, rows(screen).getChildAt(0).findViewById(R.id.errorIndicator).getVisibility());
		assertEquals(View.VISIBLE, rows(screen).getChildAt(2).findViewById(R.id.errorIndicator).getVisibility());
		assertTrue(!screen.isFinishing());

		edit(screen, 0, "Anna");
		edit(screen, 1, "Petrova");
		edit(screen, 2, "+79995556677");
		// With valid fields but the server down, the send shows the server error alert and the
		// screen stays open.
		server.setAvailable(false);
		tapMenu(screen, R.id.send);
		waitForAlert(string(R.string.http_server_error));
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void drivingAsTheRememberedRoleWithoutACarShowsTheDriverPage() throws Exception {
		// The profile gets a name and surname over HTTP before the app signs in.
		account = OtherPhone.register("secret1", "+79991112233").named("Anna", "Petrova").signIn();
		MainActivity main = signedIn(account);
		pager(main).setCurrentItem(2);
		waitUntil("the profile menu", () -> main.findViewById(android.R.id.list) != null);
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		waitUntil("the menu rows", () -> menu.getChildCount() == 6);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		MyProfileActivity screen = follow(MyProfileActivity.class);
		waitUntil("the rows", () -> rows(screen).getChildCount() == 9);
		// Item 2 in the role row saves lastrole 2; with no car saved, page 1 then shows the driver
		// form with empty year and capacity.
		choose(screen, 5, 2);
		tapMenu(screen, R.id.send);
		waitUntil("the profile to be saved", screen::isFinishing);
		assertEquals(2, account.post("getprofile.json").getJSONObject("profile").getInt("lastrole"));

		pager(main).setCurrentItem(1);
		waitUntil("the driver's role page", () -> main.findViewById(R.id.car_model) != null);
		assertEquals("", text(main, R.id.car_release));
		assertEquals("", text(main, R.id.car_capacity));
	}

	/**
	 * Starts a fresh password screen, fills all three fields and sends; callers then wait for the
	 * alert or the finish it leads to.
	 */
	private ChangePasswordActivity passwordScreen(String old, String fresh, String confirm) {
		ChangePasswordActivity screen = start(ChangePasswordActivity.class);
		set(screen, R.id.oldPasswordField, old);
		set(screen, R.id.newPasswordField, fresh);
		set(screen, R.id.confirmPasswordField, confirm);
		tapMenu(screen, R.id.send);
		return screen;
	}

	@Test
	public void theNewPasswordIsCheckedThenSignsIn() throws Exception {
		MyProfileActivity profile = myProfile();
		tapRow(profile, 7);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// Each failing case has its own alert: wrong old password, a space and ! in the new one,
		// new equal to old, and a mismatched confirmation.
		passwordScreen("wrong1", "fresh2", "fresh2");
		waitForAlert(string(R.string.wrong_password));
		passwordScreen("secret1", "fresh 2!", "fresh 2!");
		waitForAlert(string(R.string.password_contains_wrong_symbols));
		passwordScreen("secret1", "secret1", "secret1");
		waitForAlert(string(R.string.old_new_password_identical));
		passwordScreen("secret1", "fresh2", "fresh3");
		waitForAlert(string(R.string.confiram_password_failed));

		// A valid change finishes the screen, stores the new password in the app, and the server
		// accepts it for a fresh auth.json.
		ChangePasswordActivity screen = passwordScreen("secret1", "fresh2", "fresh2");
		waitUntil("the password to change", screen::isFinishing);
		assertEquals("fresh2", appManager().getUserPassword());
		assertTrue(account.post("auth.json", "username", account.login, "password", "fresh2").getBoolean("success"));
	}

	@Test
	public void aPickedPictureBecomesTheAvatar() throws Exception {
		MyProfileActivity profile = myProfile();
		tapRow(profile, 8);
		ChangeAvatarActivity screen = start(ChangeAvatarActivity.class, shadowOf(profile).getNextStartedActivity());
		screen.findViewById(R.id.choosePictureButton).performClick();
		// The picker is started for a result, and its intent is kept to send the answer back.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Writes a 300 by 400 JPEG to the cache and returns its file URI as the picker's answer.
		File picture = new File(app.getCacheDir(), "portrait.jpg");
		Bitmap portrait = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		portrait.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(picture);
		portrait.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		ImageView photo = (ImageView) screen.findViewById(R.id.photoView);
		// The photo counts as shown once its bitmap is 400 high, the picture's height; the server
		// then holds it under the account's id.
		waitUntil("the new photo", () -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 400);
		String path = account.post("getprofile.json").getString("photo");
		assertEquals("photo/" + account.id + ".jpg", path);
	}

	@Test
	public void creditPacksAreNotPaidByTheStoreAndOtherMethodsAreExplained() throws Exception {
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		account.post("creditbalance.json", "addtobalance", "40");
		signedIn(account);
		CreditBalanceActivity screen = start(CreditBalanceActivity.class);
		// The 40 credits added over HTTP show in the title.
		assertEquals(string(R.string.title_my_balance, 40), text(screen, R.id.balanceTitle));
		assertEquals(string(R.string.default_credits_description), text(screen, R.id.descriptionView));

		// With the default store the 100 pack is not paid, so after a second of idling the balance
		// is still 40 on screen and on the server.
		tapMenu(screen, R.id.cred100);
		idle(1000);
		assertEquals(string(R.string.title_my_balance, 40), text(screen, R.id.balanceTitle));
		assertEquals(40, account.post("creditbalance.json").getInt("balance"));

		// The other-methods screen shows its explanation and closes with Home.
		screen.findViewById(R.id.upBalanceButton).performClick();
		AnotherPaymentMethods other = start(AnotherPaymentMethods.class, shadowOf(screen).getNextStartedActivity());
		assertTrue(shows(other, string(R.string.another_payment_methods_text)));
		tapMenu(other, android.R.id.home);
		assertTrue(other.isFinishing());
	}

	@Test
	public void aPaidPackIsConsumedAndCredited() throws Exception {
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		signedIn(account);
		CreditBalanceActivity screen = start(CreditBalanceActivity.class);
		// The static store is replaced by one that reports only the 100-credit pack as paid, and
		// finally puts the old one back for later tests.
		IabHelper.Store unpaid = IabHelper.store;
		IabHelper.store = sku -> sku.equals("com.branorel.idrive.credits_100");
		try {
			tapMenu(screen, R.id.cred100);
			// The paid pack brings a zero balance to 100, on screen and on the server.
			waitUntil("the credits", () -> text(screen, R.id.balanceTitle).equals(string(R.string.title_my_balance, 100)));
			assertEquals(100, account.post("creditbalance.json").getInt("balance"));
		} finally {
			IabHelper.store = unpaid;
		}
	}
}
