/*
 * Tests the bidding screens reached from the map's offer list: a passenger taking a driver's
 * price, a passenger's counter-offer, a driver answering a request, and ignoring a user. The main
 * field holds the signed-in map screen that openOffer refreshes and taps, so each test sets it
 * first. Prices and arrival times are typed in several formats to check how the screens parse
 * them, and the outcome is read back through the other phone's server requests.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.branorel.idrive.map.DriverTradeActivity;
import com.branorel.idrive.map.PassengerTradeActivity;
import com.branorel.idrive.timers.TimerForDriverActivity;
import com.branorel.idrive.timers.TimerForPassengerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class TradeTest extends AppTest {

	/**
	 * Set by each test before openOffer, which reads its update button and offer list.
	 */
	private MainActivity main;

	/** Waits for the offer at this price in the map's sliding list and opens it. */
	private <T extends Activity> T openOffer(Class<T> tradeClass, int price) throws Exception {
		main.findViewById(R.id.updateButton).performClick();
		ListView offers = (ListView) main.findViewById(R.id.offersList);
		// The condition needs exactly one offer at the expected price; with any other count it
		// never holds.
		waitUntil("the offer in the list", () -> offers.getCount() == 1 && ((JSONObject) offers.getItemAtPosition(0)).getInt("price") == price);
		offers.performItemClick(null, 0, 0);
		// follow returns the activity of the given class that the item click started.
		return follow(tradeClass);
	}

	private static boolean canReply(Activity trade) {
		Menu menu = new RoboMenu(trade);
		// Rebuilds the options menu so the reply item's visibility matches the screen's current
		// state.
		trade.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.reply).isVisible();
	}

	/** Taps an item of the bidding bar that the reply item opened. */
	private static void tapBidding(Activity trade, int itemId) {
		// The bidding bar's items live in the decor view, not in the content view that
		// findViewById on the activity searches first.
		trade.getWindow().getDecorView().findViewById(itemId).performClick();
	}

	private JSONObject offerSeenBy(OtherPhone phone) throws Exception {
		// Asks for map data at the other phone's own position; an empty users array gives null,
		// which the ignore test uses to show the offer is gone.
		JSONArray users = phone.post("mapdata.html", "Lat", String.valueOf(lat + 0.01), "Lng", String.valueOf(lng)).getJSONArray("users");
		return users.length() == 0 ? null : users.getJSONObject(0);
	}

	@Test
	public void aPassengerTakesTheDriversPriceAndTheDealStarts() throws Exception {
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		main = signedIn(account);
		searchAsPassenger(main, "300");
		// The driver offers 350 although the app searched at 300, so the list entry is found by
		// the driver's price.
		driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "350", "timer", "12");
		PassengerTradeActivity trade = openOffer(PassengerTradeActivity.class, 350);

		assertEquals("A123BC", text(trade, R.id.carNumber));
		assertEquals("2012", text(trade, R.id.carProductionYear));
		assertEquals(string(R.string.by_cash), text(trade, R.id.paymentMethod));
		assertEquals(View.GONE, trade.findViewById(R.id.taxiCabCompany).getVisibility());
		assertEquals(View.GONE, trade.findViewById(R.id.ownOfferNotification).getVisibility());
		assertTrue(canReply(trade));

		tapMenu(trade, R.id.reply);
		assertEquals(View.VISIBLE, trade.findViewById(R.id.tripCostField).getVisibility());
		assertEquals(View.GONE, trade.findViewById(R.id.tripCost).getVisibility());
		set(trade, R.id.tripCostField, "350 rub");
		tapBidding(trade, R.id.go);
		TimerForPassengerActivity timer = follow(TimerForPassengerActivity.class);
		assertTrue(trade.isFinishing());
		// The timer's offerId extra must equal the deal the driver's side sees as active.
		assertEquals(driver.post("validtimer.json").getInt("dealId"), timer.getIntent().getIntExtra("offerId", -1));
	}

	@Test
	public void aPassengersCounterOfferIsCheckedAndTheirsUntilTheDriverAnswers() throws Exception {
		OtherPhone driver = OtherPhone.register("secret2", "+79994445566").signIn().searchAsDriver(lat + 0.01, lng);
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn();
		// The 500 credits and the credit search make 600 too much for the wallet, while text with
		// no number at all gives the wrong-price alert.
		account.post("creditbalance.json", "addtobalance", "500");
		main = signedIn(account);
		searchAsPassenger(main, "300", false);
		driver.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "350", "timer", "12");
		PassengerTradeActivity trade = openOffer(PassengerTradeActivity.class, 350);
		tapMenu(trade, R.id.reply);
		set(trade, R.id.tripCostField, "600");
		tapBidding(trade, R.id.go);
		waitForAlert(string(R.string.trip_price_above_wallet));
		set(trade, R.id.tripCostField, "no price");
		tapBidding(trade, R.id.go);
		waitForAlert(string(R.string.wrong_price));

		set(trade, R.id.tripCostField, "320,50");
		tapBidding(trade, R.id.go);
		waitUntil("the counter-offer", trade::isFinishing);
		JSONObject seen = offerSeenBy(driver);
		assertEquals(320, seen.getInt("price"));
		// A sender value of 1 marks the offer as coming from the passenger.
		assertEquals(1, seen.getInt("sender"));

		PassengerTradeActivity own = openOffer(PassengerTradeActivity.class, 320);
		// Reopening one's own counter-offer shows the own-offer note and hides reply, so the
		// passenger cannot answer it until the driver does.
		assertEquals(View.VISIBLE, own.findViewById(R.id.ownOfferNotification).getVisibility());
		assertFalse(canReply(own));
		tapMenu(own, android.R.id.home);
		assertTrue(own.isFinishing());
	}

	@Test
	public void aDriverAnswersARequestWithAPriceAndAnArrivalTime() throws Exception {
		// This request is made with a final 0, and the driver's screen shows payment by cash for
		// it.
		OtherPhone passenger = OtherPhone.register("secret2", "+79994445566").signIn().searchAsPassenger(lat + 0.01, lng, 300, 0);
		main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		searchAsDriver(main);
		DriverTradeActivity trade = openOffer(DriverTradeActivity.class, 300);
		assertEquals("Tverskaya 1", text(trade, R.id.fromDestination));
		assertEquals("Arbat 10", text(trade, R.id.toDestination));
		assertEquals("2", text(trade, R.id.passengerQuantity));
		assertEquals(string(R.string.by_cash), text(trade, R.id.paymentMethod));
		assertEquals("15", text(trade, R.id.arrivalTime));
		assertEquals("300", text(trade, R.id.tripCost));

		tapMenu(trade, R.id.reply);
		assertEquals(View.GONE, trade.findViewById(R.id.timeUnit).getVisibility());
		set(trade, R.id.arrivalTimeField, "0");
		tapBidding(trade, R.id.go);
		waitForAlert(string(R.string.wrong_arrival_time));

		set(trade, R.id.arrivalTimeField, "7 min");
		set(trade, R.id.tripCostField, "300.00");
		tapBidding(trade, R.id.go);
		TimerForDriverActivity timer = follow(TimerForDriverActivity.class);
		waitUntil("the deal at the whole price", () -> text(timer, R.id.tripCost).equals("300"));
		assertEquals(passenger.post("validtimer.json").getInt("dealId"), timer.getIntent().getIntExtra("offerId", -1));
		// 7 minutes is 420 seconds; the delta of 5 allows for seconds passing before the server is
		// asked.
		assertEquals(7 * 60, passenger.post("timer_iphone.json", "id", String.valueOf(timer.getIntent().getIntExtra("offerId", -1))).getInt("second"), 5);
	}

	@Test
	public void ignoringAUserHidesThemAndLeavingTheBiddingRestoresTheOffer() throws Exception {
		OtherPhone passenger = OtherPhone.register("secret2", "+79994445566").signIn().named("Olga", "Ivanova").searchAsPassenger(lat + 0.01, lng, 300, 0);
		main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		searchAsDriver(main);
		DriverTradeActivity trade = openOffer(DriverTradeActivity.class, 300);
		tapMenu(trade, R.id.reply);
		// Ending the action mode directly closes the bidding bar, which must bring back the plain
		// cost text and hide the input fields.
		trade.onDestroyActionMode(null);
		assertEquals(View.VISIBLE, trade.findViewById(R.id.tripCost).getVisibility());
		assertEquals(View.GONE, trade.findViewById(R.id.arrivalTimeField).getVisibility());

		tapMenu(trade, R.id.reply);
		tapBidding(trade, R.id.ignoreUser);
		tap(waitForAlert(string(R.string.ingore_confirmation)), DialogInterface.BUTTON_POSITIVE);
		waitUntil("the screen to close", trade::isFinishing);
		assertEquals(null, offerSeenBy(passenger));
		// After ignoring, the passenger no longer sees the driver's offer on the map, and the
		// local ignore list starts with the passenger.
		assertEquals(passenger.id, appManager().getFellowTravelersList(Definitions.UserMark.IGNORE).get(0).get(0).getId().intValue());
	}
}
