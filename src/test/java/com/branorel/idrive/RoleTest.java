/*
 * Exercises choosing, editing and giving up the passenger and driver roles from the role page of
 * the main screen, with OtherPhone accounts set up on the server directly. The main field holds
 * the screen that onRolePage opens, and the dialog helper acts on it, so onRolePage or an
 * assignment to main has to come first. Editors opened from main are filled, launched from their
 * menu and have their result handed back to main before the role page is checked. Server state is
 * read back through account posts such as getprofile.json and mapdata.html.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.branorel.idrive.profile.CreditBalanceActivity;
import com.branorel.idrive.roles.DriverRoleActivity;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.user.PassengerProfile;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RoleTest extends AppTest {

	/**
	 * Shared with the helpers below; each test assigns it before they run.
	 */
	private MainActivity main;

	/**
	 * Signs the account in, turns the pager to page 1 and waits for either the role choice
	 * (passenger_button) or an active role's page (change_role_button), since which one is built
	 * depends on the account's saved role.
	 */
	private MainActivity onRolePage(OtherPhone account) throws Exception {
		main = signedIn(account);
		pager(main).setCurrentItem(1);
		waitUntil("the role page", () -> main.findViewById(R.id.passenger_button) != null || main.findViewById(R.id.change_role_button) != null);
		return main;
	}

	/**
	 * Null when the field has no error, so equality checks report a missing error as a plain
	 * mismatch.
	 */
	private static String error(Activity screen, int field) {
		CharSequence error = ((EditText) screen.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void aPassengerSearchShowsOnTheRolePageAndCanBeEdited() throws Exception {
		onRolePage(OtherPhone.register("secret1", "+79991112233"));
		PassengerRoleActivity editor = passengerEditor(main);
		fillSearch(editor, "300");
		((ToggleButton) editor.findViewById(R.id.payment_method_toggle)).setChecked(true);
		tapMenu(editor, R.id.launch_search);
		// Hands the editor's result back to main; the role page checks below depend on it.
		returnResult(main, editor);

		// A started passenger search moves the pager back to page 0.
		assertEquals(0, pager(main).getCurrentItem());
		assertEquals(string(R.string.title_current_role, string(R.string.passenger)), main.getSupportActionBar().getSubtitle());
		waitUntil("the passenger's role page", () -> main.findViewById(R.id.from_destination) != null);
		// The destination, and the arrival time of 15 checked below, come from fillSearch; only
		// the price is passed in.
		assertEquals("Arbat 10", text(main, R.id.to_destination));
		assertEquals("300", text(main, R.id.tripCost));
		assertEquals(string(R.string.rub), text(main, R.id.currency));

		pager(main).setCurrentItem(1);
		// The edit item is in the menu once a passenger search is active.
		assertTrue(MainTest.menu(main).findItem(R.id.edit_search).isVisible());
		tapMenu(main, R.id.edit_search);
		PassengerRoleActivity again = editor(main, PassengerRoleActivity.class);
		assertEquals("300", text(again, R.id.price_field));
		assertEquals("15", text(again, R.id.arrival_time_field));

		// A driver nearby sees the search until the passenger gives the role up.
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat, lng);
		// The driver's map query at the passenger's point returns the passenger as its one user;
		// after change_role_button it returns none, so giving up the role also takes the search
		// off the server.
		assertEquals(1, driver.post("mapdata.html", "Lat", String.valueOf(lat), "Lng", String.valueOf(lng)).getJSONArray("users").length());
		main.findViewById(R.id.change_role_button).performClick();
		waitUntil("the role choice", () -> main.findViewById(R.id.passenger_button) != null);
		assertEquals(Definitions.UserRole.NONE, appManager().getUserManager().getCurrentRole());
		assertEquals(0, driver.post("mapdata.html", "Lat", String.valueOf(lat), "Lng", String.valueOf(lng)).getJSONArray("users").length());
	}

	@Test
	public void thePassengerSearchRejectsWrongInput() throws Exception {
		onRolePage(OtherPhone.register("secret1", "+79991112233"));
		PassengerRoleActivity editor = passengerEditor(main);
		set(editor, R.id.from_field, "");
		set(editor, R.id.to_field, "");
		set(editor, R.id.passenger_quantity_field, "11");
		set(editor, R.id.price_field, "100");
		set(editor, R.id.arrival_time_field, "0");
		((ToggleButton) editor.findViewById(R.id.payment_method_toggle)).setChecked(false);
		// Inputs fail at once: empty addresses, 11 passengers, arrival time 0, and with the toggle
		// off (credit payment, as the toggle test shows) a price of 100 above a new account's
		// balance of 0.
		tapMenu(editor, R.id.launch_search);

		// The departure error comes up as the alert, while the other four stay on their fields.
		waitForAlert(string(R.string.departure_required));
		assertEquals(string(R.string.destination_required), error(editor, R.id.to_field));
		assertEquals(string(R.string.wrong_passengers_number), error(editor, R.id.passenger_quantity_field));
		assertEquals(string(R.string.trip_price_above_wallet), error(editor, R.id.price_field));
		assertEquals(string(R.string.wrong_arrival_time), error(editor, R.id.arrival_time_field));
		// A refused search leaves the editor open for correction.
		assertTrue(!editor.isFinishing());

		// A search the server refuses, its session gone, leaves the user without a role.
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		fillSearch(editor, "300");
		((ToggleButton) editor.findViewById(R.id.payment_method_toggle)).setChecked(true);
		tapMenu(editor, R.id.launch_search);
		waitForAlert(string(R.string.unsuccess_response));
		assertEquals(Definitions.UserRole.NONE, appManager().getUserManager().getCurrentRole());
	}

	@Test
	public void thePaymentToggleShowsTheBalanceOnlyForCreditsAndUpCloses() throws Exception {
		onRolePage(OtherPhone.register("secret1", "+79991112233"));
		PassengerRoleActivity editor = passengerEditor(main);
		ToggleButton toggle = (ToggleButton) editor.findViewById(R.id.payment_method_toggle);
		// Unchecked means paying with credits, so the balance line shows, here 0 for a new
		// account; checked hides it.
		toggle.setChecked(false);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.credit_balance).getVisibility());
		assertEquals(string(R.string.title_my_balance, 0), text(editor, R.id.credit_balance));
		toggle.setChecked(true);
		assertEquals(View.GONE, editor.findViewById(R.id.credit_balance).getVisibility());
		// The home item closes the editor without launching a search.
		tapMenu(editor, android.R.id.home);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void repeatingAPastTripSearchesAgainAndResetsTheSearch() throws Exception {
		signedIn(OtherPhone.register("secret1", "+79991112233"));
		// A past trip handed in as repeatData prefills the editor: its second address shows as the
		// departure, the 250.0 price as 250 and the passenger count as 3.
		PassengerProfile past = new PassengerProfile("Arbat 10", "Tverskaya 1", 20, 3, 250.0, false, false, Definitions.PaymentMethod.CASH);
		PassengerRoleActivity editor = start(PassengerRoleActivity.class, new Intent(app, PassengerRoleActivity.class).putExtra("repeatData", past));
		assertEquals("Tverskaya 1", text(editor, R.id.from_field));
		assertEquals("250", text(editor, R.id.price_field));
		assertEquals("3", text(editor, R.id.passenger_quantity_field));
		tapMenu(editor, R.id.launch_search);
		// No returnResult here: the editor finishes on its own once the search starts.
		waitUntil("the editor to finish", editor::isFinishing);
		// Robolectric keeps every broadcast sent during the test, so any match proves the
		// announcement.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.branorel.ida.RESET_SEARCH".equals(i.getAction())));
		assertEquals(Definitions.UserRole.PASSENGER, appManager().getUserManager().getCurrentRole());
	}

	/** Gives the role up on the role page, then leaves the main screen before the answer comes. */
	private void resetThenLeave(MainActivity screen) throws Exception {
		// Page 1 is the role page, as in onRolePage.
		pager(screen).setCurrentItem(1);
		waitUntil("the role page", () -> screen.findViewById(R.id.change_role_button) != null);
		// The server, held meanwhile, answers only once the screen is gone.
		synchronized (server) {
			screen.findViewById(R.id.change_role_button).performClick();
			// Pausing, stopping and destroying in this order takes the screen through its normal
			// teardown before the held server replies.
			controller(screen).pause().stop().destroy();
		}
	}

	/**
	 * Counts every RESET_SEARCH broadcast so far; callers compare a before and after value, since
	 * the count never drops within a test.
	 */
	private long resets() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.branorel.ida.RESET_SEARCH".equals(i.getAction())).count();
	}

	@Test
	public void aRoleResetAnsweredAfterTheMainScreenIsGoneStillResetsTheRole() throws Exception {
		onRolePage(OtherPhone.register("secret1", "+79991112233"));
		// The first pass of the loop resets this passenger role; the second resets the driver role
		// set at the end of the first.
		searchAsPassenger(main, "300");
		for (boolean asDriver : new boolean[] { false, true }) {
			// The failure finds no screen to show it on: nothing more happens.
			server.setAvailable(false);
			resetThenLeave(main);
			idle(1500);
			server.setAvailable(true);

			// Baseline, so the wait below only passes on the broadcast from this reset.
			long resets = resets();
			// A new MainActivity is started each time, since the previous one was destroyed in
			// resetThenLeave.
			resetThenLeave(start(MainActivity.class));
			waitUntil("the reset to be announced", () -> resets() > resets);
			// The stored role is cleared though no screen remained to receive the answer.
			assertEquals(Definitions.UserRole.NONE, appManager().getUserManager().getCurrentRole());
			if (!asDriver) {
				// main is replaced so that searchAsDriver and the next pass act on a live screen.
				main = start(MainActivity.class);
				searchAsDriver(main);
			}
		}
	}

	/**
	 * Opens the type dialog only while the account has no driver type saved; with one saved, the
	 * button goes straight to the editor, as the later cases show.
	 */
	private AlertDialog driverChoice() {
		main.findViewById(R.id.driver_button).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aPrivateDriverIsSavedThenSearchesWithTheCarShownOnTheRolePage() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn();
		onRolePage(account);
		AlertDialog choice = driverChoice();
		// The confirm button stays disabled until a type is picked.
		assertTrue(!choice.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		choice.findViewById(R.id.privateDriver).performClick();
		// Choosing a private driver hides the company list.
		assertEquals(View.GONE, choice.findViewById(R.id.listContnet).getVisibility());
		tap(choice, DialogInterface.BUTTON_POSITIVE);
		DriverRoleActivity editor = editor(main, DriverRoleActivity.class);
		// Confirming already saves status 1 on the server, before any car data is entered.
		assertEquals(1, account.post("getprofile.json").getJSONObject("car").getInt("status"));

		set(editor, R.id.model_field, "Lada Vesta");
		set(editor, R.id.license_plate_field, "A123BC");
		set(editor, R.id.color_field, "White");
		set(editor, R.id.release_field, "2012");
		set(editor, R.id.capacity_field, "4");
		tapMenu(editor, R.id.launch_search);
		returnResult(main, editor);
		waitUntil("the driver's role page", () -> main.findViewById(R.id.car_model) != null);
		assertEquals("Lada Vesta", text(main, R.id.car_model));
		assertEquals("2012", text(main, R.id.car_release));

		// The type is known now, so the driver button opens the editor at once, prefilled.
		pager(main).setCurrentItem(1);
		main.findViewById(R.id.change_role_button).performClick();
		waitUntil("the role choice", () -> main.findViewById(R.id.driver_button) != null);
		main.findViewById(R.id.driver_button).performClick();
		// The plate typed earlier comes back in the reopened editor.
		assertEquals("A123BC", text(editor(main, DriverRoleActivity.class), R.id.license_plate_field));
	}

	@Test
	public void aDriverChoosesATaxiCompanyNearby() throws Exception {
		setLocation(LAT, LNG);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn();
		onRolePage(account);
		AlertDialog choice = driverChoice();
		ListView companies = (ListView) choice.findViewById(android.R.id.list);
		// Waits for two adapter entries and two laid-out rows, since getChildAt below needs the
		// rows built.
		waitUntil("the companies nearby", () -> companies.getCount() == 2 && companies.isShown() && companies.getChildCount() == 2);
		assertEquals("Yellow Cab", ((CheckedTextView) companies.getChildAt(1)).getText().toString());
		// Position 1, the second row, is the company clicked; the server then stores taxifleetid 2
		// for it, so row positions and fleet ids differ.
		companies.performItemClick(companies.getChildAt(1), 1, 1);
		tap(choice, DialogInterface.BUTTON_POSITIVE);
		editor(main, DriverRoleActivity.class);
		JSONObject car = account.post("getprofile.json").getJSONObject("car");
		// Choosing a company saves status 2, against 1 for the private driver above, together with
		// the company's id.
		assertEquals(2, car.getInt("status"));
		assertEquals(2, car.getInt("taxifleetid"));
		assertEquals("Yellow Cab", appManager().getUserManager().getDriverProfile().getTaxicabCompany().getName());
	}

	@Test
	public void theDriverSearchRejectsWrongInputAndAnExhaustedCredit() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn();
		// Saving status 1 directly lets the driver button skip the type dialog and open the
		// editor.
		account.post("driversave.json", "radius", "20", "model", "null", "number", "null", "color", "null", "year", "null", "capacity", "null",
				"aircond", "0", "smoking", "0", "status", "1", "taxifleetid", "0");
		// Removing 2990 from the balance brings up the credits_requirement alert on the search
		// below.
		account.post("creditbalance.json", "removefrombalance", "2990");
		onRolePage(account);
		main.findViewById(R.id.driver_button).performClick();
		DriverRoleActivity editor = editor(main, DriverRoleActivity.class);
		set(editor, R.id.release_field, "1850");
		set(editor, R.id.capacity_field, "12");
		// 1850 and 12 are refused as year and capacity; the model, plate and color fields are left
		// as loaded and come back as required.
		tapMenu(editor, R.id.launch_search);
		// The credits alert is what shows, while every field error is still set.
		AlertDialog credits = waitForAlert(string(R.string.credits_requirement));
		assertEquals(string(R.string.car_model_required), error(editor, R.id.model_field));
		assertEquals(string(R.string.license_plate_required), error(editor, R.id.license_plate_field));
		assertEquals(string(R.string.car_color_required), error(editor, R.id.color_field));
		assertEquals(string(R.string.wrong_release_in), error(editor, R.id.release_field));
		assertEquals(string(R.string.wrong_capacity), error(editor, R.id.capacity_field));
		tap(credits, DialogInterface.BUTTON_POSITIVE);
		// Confirming the alert opens the credit balance screen.
		assertEquals(CreditBalanceActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		tapMenu(editor, android.R.id.home);
		assertTrue(editor.isFinishing());
	}
}
