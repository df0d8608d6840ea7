/*
 * Drives the car screen and the filter screen through their views against the test server, then
 * reads the stored profile back from the server to check what was saved. privateDriverSignedIn
 * stores a car on the server before the app signs in, so the screen starts filled. The rows,
 * subtitle and edit helpers work through the six-row list and its edit dialog. Each test signs in
 * a new account in a new app process, so tests do not depend on each other's data.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branorel.idrive.profile.MyAutoActivity;
import com.branorel.idrive.profile.MyFiltersActivity;
import com.branorel.idrive.profile.MyFiltersFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class CarTest extends AppTest {

	/**
	 * Set by each test before signing in, and used afterwards to read the stored profile from the
	 * server.
	 */
	private OtherPhone account;

	/** A private driver whose car is already on the server. */
	private void privateDriverSignedIn() throws Exception {
		// Status 1 is stored here, and the first test expects this to show as a private driver in
		// row 5 and to stay 1 after saving.
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		account.post("driversave.json", "radius", "20", "model", "Lada Vesta", "number", "A123BC", "color", "White", "year", "2012",
				"capacity", "4", "aircond", "0", "smoking", "0", "status", "1", "taxifleetid", "0");
		signedIn(account);
	}

	private static ListView rows(MyAutoActivity screen) {
		return (ListView) screen.findViewById(R.id.menuView);
	}

	private static String subtitle(MyAutoActivity screen, int row) {
		// A child index equals a row position only while all six rows fit on screen without
		// scrolling.
		return ((TextView) rows(screen).getChildAt(row).findViewById(R.id.subtitleView)).getText().toString();
	}

	private static void edit(MyAutoActivity screen, int row, String text) {
		// The click opens the row's edit dialog, taken as the latest dialog; the main looper is
		// idled after the button click so the posted handling runs.
		rows(screen).performItemClick(rows(screen).getChildAt(row), row, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aPrivateDriversCarIsCheckedThenSaved() throws Exception {
		privateDriverSignedIn();
		MyAutoActivity screen = start(MyAutoActivity.class);
		// The rows are model, plate, colour, year, capacity and driver kind, at positions 0 to 5.
		waitUntil("the rows", () -> rows(screen).getChildCount() == 6);
		assertEquals(string(R.string.placeholder_model, "Lada Vesta"), subtitle(screen, 0));
		assertEquals(string(R.string.placeholder_year, 2012), subtitle(screen, 3));
		assertEquals(string(R.string.you_are_a_private_driver), subtitle(screen, 5));

		// A year of 1850 is rejected on send with the wrong_release_in alert and an error mark on
		// row 3. The looper is idled after the alert so the mark has been updated when it is
		// checked.
		edit(screen, 3, "1850");
		tapMenu(screen, R.id.send);
		waitForAlert(string(R.string.wrong_release_in));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, rows(screen).getChildAt(3).findViewById(R.id.errorIndicator).getVisibility());

		// Once the year and colour are valid, sending finishes the screen, and the server holds
		// the new values.
		edit(screen, 3, "2015");
		edit(screen, 2, "Silver");
		tapMenu(screen, R.id.send);
		waitUntil("the car to be saved", screen::isFinishing);
		JSONObject car = account.post("getprofile.json").getJSONObject("car");
		assertEquals(2015, car.getInt("year"));
		assertEquals("Silver", car.getString("color"));
		assertEquals(1, car.getInt("status"));
	}

	@Test
	public void aNewDriverEntersTheCarAndATaxiCompany() throws Exception {
		// Puts the phone back at LAT and LNG, where the test server's taxi companies are found, so
		// the company list has two entries.
		setLocation(LAT, LNG);
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		signedIn(account);
		MyAutoActivity screen = start(MyAutoActivity.class);
		waitUntil("the rows", () -> rows(screen).getChildCount() == 6);
		// With an empty car, the missing model is the first thing reported.
		tapMenu(screen, R.id.send);
		waitForAlert(string(R.string.car_model_required));

		edit(screen, 0, "Skoda Octavia");
		edit(screen, 1, "B777OP");
		edit(screen, 2, "Yellow");
		edit(screen, 3, "2018");
		edit(screen, 4, "4");
		rows(screen).performItemClick(rows(screen).getChildAt(5), 5, 5);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView companies = (ListView) choice.findViewById(android.R.id.list);
		// The list fills after a request, so the test waits for both the items and their views
		// before getChildAt(0) is used.
		waitUntil("the companies nearby", () -> companies.getCount() == 2 && companies.getChildCount() == 2);
		companies.performItemClick(companies.getChildAt(0), 0, 0);
		tap(choice, DialogInterface.BUTTON_POSITIVE);
		ShadowLooper.idleMainLooper();
		assertEquals("City Taxi", subtitle(screen, 5));
		// Done before the companies are back keeps the one chosen.
		rows(screen).performItemClick(rows(screen).getChildAt(5), 5, 5);
		// Confirming again at once, while the list is reloading, must not drop the earlier choice.
		tap((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("City Taxi", subtitle(screen, 5));

		tapMenu(screen, R.id.send);
		waitUntil("the car to be saved", screen::isFinishing);
		JSONObject car = account.post("getprofile.json").getJSONObject("car");
		assertEquals("Skoda Octavia", car.getString("model"));
		// Choosing a company stores status 2 and that company's id instead of the private-driver
		// status.
		assertEquals(2, car.getInt("status"));
		assertEquals(1, car.getInt("taxifleetid"));
	}

	/**
	 * Finds a filter page by its role argument; it is null until that fragment has been created
	 * and has a view.
	 */
	private static View page(MyFiltersActivity screen, Definitions.UserRole role) {
		for (Fragment page : screen.getSupportFragmentManager().getFragments())
			if (page instanceof MyFiltersFragment && page.getArguments().getSerializable("role") == role)
				return page.getView();
		return null;
	}

	@Test
	public void bothFiltersAreSent() throws Exception {
		privateDriverSignedIn();
		MyFiltersActivity screen = start(MyFiltersActivity.class);
		waitUntil("both pages", () -> page(screen, Definitions.UserRole.PASSENGER) != null && page(screen, Definitions.UserRole.DRIVER) != null);
		View passenger = page(screen, Definitions.UserRole.PASSENGER), driver = page(screen, Definitions.UserRole.DRIVER);
		assertEquals(string(R.string.need_conditioneer), ((CheckBox) passenger.findViewById(R.id.airCondFlag)).getText().toString());
		assertEquals(string(R.string.is_smoking_allowed), ((CheckBox) driver.findViewById(R.id.smokeFlag)).getText().toString());

		((SeekBar) passenger.findViewById(R.id.searchRadiusBar)).setProgress(8);
		assertEquals(string(R.string.placeholder_km, 10), ((TextView) passenger.findViewById(R.id.searchRadius)).getText().toString());
		((CheckBox) passenger.findViewById(R.id.airCondFlag)).setChecked(true);
		// Switches to the driver tab, as a user would, before changing the driver page.
		screen.getSupportActionBar().setSelectedNavigationItem(1);
		((SeekBar) driver.findViewById(R.id.searchRadiusBar)).setProgress(13);
		((CheckBox) driver.findViewById(R.id.smokeFlag)).setChecked(true);
		tapMenu(screen, R.id.send);
		waitUntil("the filters to be saved", screen::isFinishing);

		// The smoking flag is read from the car, the air-conditioning flag from the request, and
		// both radii from the app's local profiles.
		JSONObject profile = account.post("getprofile.json");
		assertEquals(1, profile.getJSONObject("car").getInt("smoking"));
		assertEquals(1, profile.getJSONObject("request").getInt("aircond"));
		assertEquals(15, appManager().getUserManager().getDriverProfile().getSearchRadius().intValue());
		assertEquals(10, appManager().getUserManager().getPassengerProfile().getSearchRadius().intValue());
		assertTrue(appManager().getUserManager().getPassengerProfile().isNeedConditioner());
	}
}
