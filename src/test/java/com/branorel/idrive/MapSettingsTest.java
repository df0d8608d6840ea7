/*
 * Robolectric tests of the map settings screen, reached from the main screen's filter menu item.
 * They check what it shows for each role, how its seek bars map to values, that sent settings
 * change what other users see on the server, and that they come back after a new sign-in through
 * the splash screen. Other accounts, driven over HTTP, play the other side.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branorel.idrive.authentication.SplashScreenActivity;
import com.branorel.idrive.map.MapSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;

public class MapSettingsTest extends AppTest {

	/**
	 * Opens settings through the main screen's filter menu item and follows the recorded start, so
	 * main must already be signed in.
	 */
	private MapSettingsActivity settings(MainActivity main) throws Exception {
		tapMenu(main, R.id.set_up_filters_button);
		return follow(MapSettingsActivity.class);
	}

	private static CheckBox box(MapSettingsActivity settings, int id) {
		return (CheckBox) settings.findViewById(id);
	}

	/**
	 * A send is taken as done when the screen finishes; the checks after it read the server.
	 */
	private void send(MapSettingsActivity settings) throws Exception {
		tapMenu(settings, R.id.send);
		waitUntil("the settings to be sent", settings::isFinishing);
	}

	/**
	 * Runs the splash screen again through to a new main screen, so settings shown afterwards are
	 * reloaded rather than left over from the closed screen.
	 */
	private MainActivity signInAgain() throws Exception {
		start(SplashScreenActivity.class);
		return follow(MainActivity.class);
	}

	@Test
	public void aPassengersSettingsAreSentWithTheSearchAndKept() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		MainActivity main = signedIn(account);
		searchAsPassenger(main, "300");
		MapSettingsActivity settings = settings(main);
		// A passenger starts at a 20 km radius, free requests are hidden and the air-conditioning
		// filter is offered.
		assertEquals(string(R.string.placeholder_km, 20), text(settings, R.id.searchRadius));
		assertEquals(View.GONE, settings.findViewById(R.id.showFreeRequests).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.onlyAirCond).getVisibility());

		((SeekBar) settings.findViewById(R.id.searchRadiusBar)).setProgress(3);
		assertEquals(string(R.string.placeholder_km, 5), text(settings, R.id.searchRadius));
		((SeekBar) settings.findViewById(R.id.mapUpdateIntervalBar)).setProgress(20);
		assertEquals(string(R.string.placeholder_sec, 30), text(settings, R.id.mapUpdateInterval));
		box(settings, R.id.onlyFavorite).setChecked(true);
		box(settings, R.id.onlyAirCond).setChecked(true);
		send(settings);

		// The search was sent again with the wish for air conditioning, its price and time intact.
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		JSONObject request = driver.post("order_iphone.json", "id", String.valueOf(account.id));
		assertEquals(300, request.getInt("price"));
		assertEquals(15, request.getInt("timer"));
		// The driver then declares a car without air conditioning, and since the passenger now
		// asks for it, the driver's map data lists no users.
		driver.post("driversave.json", "radius", "20", "model", "Lada Vesta", "number", "A123BC", "color", "White", "year", "2012",
				"capacity", "4", "aircond", "0", "smoking", "0", "status", "1", "taxifleetid", "0");
		assertEquals(0, driver.post("mapdata.html", "Lat", String.valueOf(lat), "Lng", String.valueOf(lng)).getJSONArray("users").length());

		settings = settings(signInAgain());
		// The favourite-only box and the 30 s interval survive the new sign-in.
		assertTrue(box(settings, R.id.onlyFavorite).isChecked());
		assertEquals(string(R.string.placeholder_sec, 30), text(settings, R.id.mapUpdateInterval));
	}

	@Test
	public void aDriverWhoAsksForFreeRequestsSeesThemFromThenOn() throws Exception {
		// A named passenger with a free search (price 0, paid type 0) is set up before the app
		// signs in.
		OtherPhone.register("secret2", "+79994445566").signIn().named("Olga", "Ivanova").searchAsPassenger(lat + 0.01, lng, 0, 0);
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		searchAsDriver(main);
		MapSettingsActivity settings = settings(main);
		// For a driver the air-conditioning filter is hidden and free requests start unchecked.
		assertEquals(View.GONE, settings.findViewById(R.id.onlyAirCond).getVisibility());
		assertFalse(box(settings, R.id.showFreeRequests).isChecked());
		box(settings, R.id.showFreeRequests).setChecked(true);
		send(settings);

		main.findViewById(R.id.updateButton).performClick();
		ViewGroup map = (ViewGroup) main.findViewById(R.id.map);
		// A free request's marker text is the passenger role, a newline and the free-ride text;
		// child 1 of a marker is its text view.
		String free = string(R.string.passenger) + "\n" + string(R.string.request_ride_free);
		waitUntil("the free request on the map", () -> map.getChildCount() == 1
				&& free.equals(((TextView) ((ViewGroup) map.getChildAt(0)).getChildAt(1)).getText().toString()));

		settings = settings(signInAgain());
		assertTrue(box(settings, R.id.showFreeRequests).isChecked());
	}

	@Test
	public void withoutALocationFixTheMapWaitsForTheFirstOne() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Clearing every provider's last known location leaves the app without a fix when it
		// starts.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setLastKnownLocation(provider, null);
		OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		ViewGroup map = (ViewGroup) main.findViewById(R.id.map);
		// No marker appears after five seconds without a fix; a fix 0.001 degrees away then brings
		// in the driver's marker.
		idle(5000);
		assertEquals(0, map.getChildCount());

		setLocation(lat + 0.001, lng);
		waitUntil("the driver nearby on the map", () -> map.getChildCount() == 1);
	}
}
