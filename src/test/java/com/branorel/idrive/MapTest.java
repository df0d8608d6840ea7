/*
 * Robolectric tests of the map on the main screen. They check which markers and icons show for
 * each role, and how a driver's offer reaches the passenger through a marker, the offers list, a
 * broadcast and a sound. They also check that deals made or cancelled by the driver lead to the
 * timer or a confirmation, and cover the warning indicator and the offers drawer lever. Drivers
 * and other users are separate accounts driven over HTTP, markers are read as child views of the
 * map view, and media players are captured as they are created.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.branorel.idrive.map.DispatcherListActivity;
import com.branorel.idrive.map.PassengerTradeActivity;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.timers.TimerForPassengerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTest {

	/**
	 * Shadows of the media players created during a test, in creation order; a rise in its size
	 * after a reset is taken as a new sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Set by each test before the marker helpers are used.
	 */
	private MainActivity main;

	@Before
	public void soundsLastAMoment() {
		// Every source gets a 300 ms length and no preparation delay, and each new player's shadow
		// is recorded in players.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Each marker is a child view group of the map view, with its icon at child 0 and its text at
	 * child 1.
	 */
	private ViewGroup markers() {
		return (ViewGroup) main.findViewById(R.id.map);
	}

	/** The texts of the markers on the map, title and snippet of each. */
	private List<String> markerTexts() {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < markers().getChildCount(); i++)
			texts.add(((TextView) ((ViewGroup) markers().getChildAt(i)).getChildAt(1)).getText().toString());
		return texts;
	}

	private int markerIcon(int index) {
		ImageView icon = (ImageView) ((ViewGroup) markers().getChildAt(index)).getChildAt(0);
		// Returns the resource id the icon's drawable was created from, for comparing with
		// R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private void refreshMap() {
		main.findViewById(R.id.updateButton).performClick();
	}

	@Test
	public void aUserWithoutRoleSeesWhoSearchesNearby() throws Exception {
		// One driver 0.02 degrees away and one passenger far from the set location; only the
		// driver shows, with the plain marker, to a user without a role.
		OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.02, lng);
		OtherPhone.register("secret3", "+79997778899").signIn().searchAsPassenger(59.93, 30.33, 300, 0);
		main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		waitUntil("the driver nearby on the map", () -> markerTexts().contains(string(R.string.driver)));
		assertEquals(1, markers().getChildCount());
		assertEquals(R.drawable.common_marker, markerIcon(0));
	}

	@Test
	public void aPassengerHearsAndSeesADriverComingWithAnOfferAndOpensIt() throws Exception {
		// The driver searches a whole degree away, then sends a 350 offer and reports a position
		// 0.01 degrees away before the map is refreshed.
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 1, lng);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		main = signedIn(account);
		searchAsPassenger(main, "300");
		driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "350", "timer", "12");
		driver.post("mapdata.html", "Lat", String.valueOf(lat + 0.01), "Lng", String.valueOf(lng));
		refreshMap();

		// An offering driver's marker text is the role, a newline and the offered price, and its
		// icon differs from the plain marker.
		String offered = string(R.string.driver) + "\n" + string(R.string.cost_offered_to_you, 350);
		waitUntil("the driver's offer on the map", () -> markerTexts().contains(offered));
		assertEquals(R.drawable.driver_marker_a, markerIcon(0));
		ListView offers = (ListView) main.findViewById(R.id.offersList);
		waitUntil("the offer in the list", () -> offers.getCount() == 1);
		// An offer count of 1 goes out on the same broadcast that drives the main screen's badge.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> "com.branorel.ida.UPDATE_OFFERS_COUNT".equals(i.getAction()) && i.getIntExtra("offersCount", 0) == 1));
		// The sound counts as played once a player for the initial notification sound has left the
		// idle state.
		waitUntil("the offer's sound", () -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.initial_notif_sound
				&& p.getState() != ShadowMediaPlayer.State.IDLE));

		// Clicking the first list item opens the trade screen with the offer's car, price and
		// arrival time.
		offers.performItemClick(null, 0, 0);
		PassengerTradeActivity trade = follow(PassengerTradeActivity.class);
		assertEquals("Lada Vesta", text(trade, R.id.carModel));
		assertEquals("350", text(trade, R.id.tripCost));
		assertEquals("12", text(trade, R.id.arrivalTime));

		// A tap on the marker opens the same offer; after a reset the offer counts as new again.
		markers().getChildAt(0).performClick();
		follow(PassengerTradeActivity.class);
		// After the reset broadcast the same offer counts as new again, so a further player must
		// be created.
		int sounds = players.size();
		app.sendBroadcast(new Intent("com.branorel.ida.RESET_SEARCH"));
		waitUntil("the offer's sound after the reset", () -> players.size() > sounds);
	}

	@Test
	public void aDealMadeByTheOtherSideOpensTheTimer() throws Exception {
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		main = signedIn(account);
		searchAsPassenger(main, "300");
		// An offer at the passenger's own price returns a deal id; after a refresh the timer
		// screen receives it as its offerId extra.
		int dealId = driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "300", "timer", "12").getInt("dealId");
		refreshMap();
		Intent timer = follow(TimerForPassengerActivity.class).getIntent();
		assertEquals(dealId, timer.getIntExtra("offerId", -1));
	}

	@Test
	public void aDealWaitingAtSignInOpensTheTimerWithoutALocationFix() throws Exception {
		// The whole deal is set up over HTTP before the app signs in and with no location fix, so
		// the timer has to open from sign-in alone.
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn().searchAsPassenger(lat, lng, 300, 0);
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		int dealId = driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "300", "timer", "12").getInt("dealId");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setLastKnownLocation(provider, null);
		main = signedIn(account);
		assertEquals(dealId, follow(TimerForPassengerActivity.class).getIntent().getIntExtra("offerId", -1));
	}

	@Test
	public void aDealCancelledByTheOtherSideIsConfirmedAndTheMapGoesOn() throws Exception {
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		main = signedIn(account);
		searchAsPassenger(main, "300");
		int dealId = driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "300", "timer", "12").getInt("dealId");
		// The driver rejects the deal before the refresh, so the app must show the cancellation
		// alert.
		driver.post("rejectdeal.json", "id", String.valueOf(dealId));
		refreshMap();
		tap(waitForAlert(string(R.string.the_deal_was_canceled)), DialogInterface.BUTTON_POSITIVE);
		account.signIn();
		// After OK, the account's session is signed in again and polled until validtimer.json
		// reports initDeal 0, showing the app confirmed the cancellation.
		waitUntil("the confirmation", () -> account.post("validtimer.json").getInt("initDeal") == 0);

		// The updaters run again: after a new search the driver's next offer shows up.
		tapMenu(main, R.id.edit_search);
		// A new search is run from the search editor and handed back to the main screen as an
		// activity result.
		PassengerRoleActivity editor = editor(main, PassengerRoleActivity.class);
		fillSearch(editor, "300");
		tapMenu(editor, R.id.launch_search);
		returnResult(main, editor);
		// The driver searches again and sends a 330 offer, which must appear without another
		// refreshMap call.
		driver.searchAsDriver(lat + 0.01, lng).post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "330", "timer", "9");
		waitUntil("the next offer", () -> markerTexts().contains(string(R.string.driver) + "\n" + string(R.string.cost_offered_to_you, 330)));
	}

	@Test
	public void theWarningIndicatorTellsWhyTheMapCannotUpdate() throws Exception {
		main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		// The map updates every 20 s, so its errors come apart from the state verifier's every 10 s.
		appManager().getUserManager().setMapUpdateInterval(20);
		View warning = main.findViewById(R.id.warningIndicator);
		// With the server down a refresh raises the warning, and tapping it shows the server error
		// as a toast.
		server.setAvailable(false);
		refreshMap();
		waitUntil("the warning", () -> warning.getVisibility() == View.VISIBLE);
		warning.performClick();
		assertEquals(string(R.string.http_server_error), ShadowToast.getTextOfLatestToast());

		// Once the server is back, one successful refresh hides the warning and the update button
		// stays visible.
		server.setAvailable(true);
		refreshMap();
		waitUntil("the warning to go", () -> warning.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void theLeverFollowsTheDrawerAndTheDispatcherButtonOpensTheList() throws Exception {
		main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		SlidingDrawer drawer = (SlidingDrawer) main.findViewById(R.id.offersSlider);
		ImageButton lever = (ImageButton) main.findViewById(R.id.offersListLever);
		// The lever shows a down arrow while the drawer is open and an up arrow once it is closed.
		drawer.open();
		assertEquals(R.drawable.arrow_down6, shadowOf(lever.getDrawable()).getCreatedFromResId());
		drawer.close();
		assertEquals(R.drawable.arrow_up6, shadowOf(lever.getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.dispatcherButton).performClick();
		// This start is recorded on the application rather than on main, so it is read from the
		// application's shadow.
		assertEquals(DispatcherListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
