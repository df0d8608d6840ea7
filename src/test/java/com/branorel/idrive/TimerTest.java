/*
 * Exercises the two deal timer screens end to end against the test server. Passenger tests build a
 * deal through passengerDeal, where a second phone searches as a driver and sends the app user an
 * offer. Driver tests build one through driverDeal, where the app itself sends the offer. Either
 * way the id lands in the shared dealId field, which timer() passes as the "offerId" extra. Tests
 * then act as the other phone through server posts and wait for the screen to react. Polling by
 * the other phone goes into otherTimer so the @After method can stop it; a test that never starts
 * polling sees the lost-connection warning.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.timers.TimerForDriverActivity;
import com.branorel.idrive.timers.TimerForPassengerActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class TimerTest extends AppTest {

	/**
	 * account is the phone the app signs in as; other is the counterpart whose posts stand for the
	 * far side of the deal.
	 */
	private OtherPhone account, other;
	/**
	 * Written by passengerDeal or driverDeal before timer() and statusSeenByOther read it, so
	 * those two helpers only work after one of the deal builders has run.
	 */
	private int dealId;
	private AutoCloseable otherTimer;

	@After
	public void otherPhoneStops() throws Exception {
		// Closing stops the other phone's polling so it does not carry on after the test that
		// started it.
		if (otherTimer != null)
			otherTimer.close();
	}

	/** The app's user searches as a passenger and a driver nearby takes the price. */
	private TimerForPassengerActivity passengerDeal(boolean inCredits) throws Exception {
		// The counterpart sits 0.01 degrees of latitude from the app user's lat and lng.
		other = OtherPhone.register("secret2", "+79994445566").signIn().named("Pavel", "Smirnov").searchAsDriver(lat + 0.01, lng);
		account = OtherPhone.register("secret1", "+79991112233").signIn();
		// The 500 top-up lets the credit case pay the 300 price; the time-up test then expects 500
		// - 300 = 200 left.
		account.post("creditbalance.json", "addtobalance", "500");
		MainActivity main = signedIn(account);
		// The flag passed is the inverse of inCredits. With inCredits false the screen shows
		// payment by cash; with true the deal is paid in credits.
		searchAsPassenger(main, "300", !inCredits);
		// The timer value 12 is why the passenger tests expect the countdown to read 11 or 12
		// minutes, and why idling 13 minutes runs it out.
		dealId = other.post("ordersend.json", "activeuserid", String.valueOf(account.id), "price", "300", "timer", "12").getInt("dealId");
		return timer(TimerForPassengerActivity.class);
	}

	private <T extends android.app.Activity> T timer(Class<T> timerClass) throws Exception {
		// Returns only once tripCost has text, which is the sign that the deal's details were
		// fetched; before that the other fields are empty.
		T timer = start(timerClass, new Intent(app, timerClass).putExtra("offerId", dealId));
		waitUntil("the deal to load", () -> text(timer, R.id.tripCost).length() > 0);
		return timer;
	}

	private static boolean menuShows(android.app.Activity timer, int itemId) {
		// A fresh RoboMenu filled by onCreateOptionsMenu reflects the activity's state at the
		// moment of the call; findItem returns null for an absent id, so isVisible would then
		// throw.
		Menu menu = new RoboMenu(timer);
		timer.onCreateOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}

	private long resets() {
		// Counts every broadcast with the reset action that the shadow application has recorded
		// since the test began, so tests compare a count before and after an action rather than an
		// absolute value.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.branorel.ida.RESET_SEARCH".equals(i.getAction())).count();
	}

	private int statusSeenByOther() throws Exception {
		// Reads the deal as the other phone sees it; a reply without statusDeal gives 0.
		return other.post("checkdeal.json", "id", String.valueOf(dealId)).optInt("statusDeal", 0);
	}

	@Test
	public void aPassengersDealShowsTheCarAndTheTimeLeftAndCanBeCancelled() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		// The pattern allows 11 or 12 minutes because some seconds can pass between the offer and
		// the first draw.
		assertTrue(text(timer, R.id.driverArrivedAfter).matches("1[12]:[0-5][0-9]"));
		assertEquals("Lada Vesta", text(timer, R.id.carModel));
		assertEquals("White", text(timer, R.id.carColour));
		assertEquals("4", text(timer, R.id.carCapacity));
		assertEquals(string(R.string.by_cash), text(timer, R.id.paymentMethod));
		assertEquals("300", text(timer, R.id.tripCost));

		long resets = resets();
		// While the deal is running, one pause and resume sends exactly one reset broadcast; after
		// arrival the same step sends none.
		controller(timer).pause().resume();
		assertEquals(resets + 1, resets());

		tapMenu(timer, android.R.id.home);
		tap(waitForAlert(string(R.string.warning_cancel_the_deal)), DialogInterface.BUTTON_POSITIVE);
		waitUntil("the screen to close", timer::isFinishing);
		// Cancelling through the home button and the confirmation leaves the other phone with
		// status 7 and a notice whose cancel flag is 1.
		assertEquals(7, statusSeenByOther());
		JSONObject notice = other.post("getforsemajeur.json", "id", String.valueOf(dealId));
		assertEquals(1, notice.getInt("cancel"));
		assertEquals(string(R.string.participant_has_canceled_deal), notice.getString("text"));
	}

	@Test
	public void whenTheDriverCompletesThePassengerCanCallAndRate() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		other.post("ordercomplete.json", "id", String.valueOf(dealId));
		// Once the driver completes, the countdown shows 00:00 and the deal is stored first in the
		// local trip list.
		waitUntil("the car's arrival", () -> text(timer, R.id.warning).equals(string(R.string.car_arrived)));
		assertEquals("00:00", text(timer, R.id.driverArrivedAfter));
		assertEquals(dealId, appManager().getTripList(false).get(0).get(0).getId().intValue());

		assertTrue(menuShows(timer, R.id.callParticipant));
		tapMenu(timer, R.id.callParticipant);
		AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pavel", ((TextView) call.findViewById(R.id.name)).getText().toString());
		assertEquals("+79994445566", ((TextView) call.findViewById(R.id.phoneNumber)).getText().toString());
		// The positive button starts an ACTION_CALL intent whose tel: data carries the
		// counterpart's number.
		tap(call, DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(timer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+79994445566", dial.getData().toString());
		long resets = resets();
		controller(timer).pause();
		assertEquals(resets, resets());
		controller(timer).resume();

		// The like button rates the deal, which closes the screen and adds the counterpart to the
		// favourites on the server and in the local list.
		timer.getWindow().getDecorView().findViewById(R.id.like).performClick();
		waitUntil("the rating to close the screen", timer::isFinishing);
		assertEquals(other.id, account.post("getfavorites.json").getJSONArray("favorite").getJSONObject(0).getInt("id"));
		assertEquals("Pavel", appManager().getFellowTravelersList(Definitions.UserMark.FAVORITE).get(0).get(0).getName());
	}

	@Test
	public void whenTheDriverCancelsThePassengersDealCloses() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		other.post("rejectdeal.json", "id", String.valueOf(dealId));
		waitUntil("the screen to close", timer::isFinishing);
		// A rejection by the other side clears the app user's role as well as closing the screen.
		assertEquals(Definitions.UserRole.NONE, appManager().getUserManager().getCurrentRole());
	}

	@Test
	public void aDriversForceMajeureCanBeContinued() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		// With cancel "0" the alert joins three parts with line separators and asks whether to
		// cancel. The negative button keeps the deal: the server then has no force majeure left
		// and the screen stays open with its warning hidden.
		other.post("forsemajeur.json", "id", String.valueOf(dealId), "text", "Flat tyre", "cancel", "0");
		AlertDialog notice = waitForAlert(string(R.string.driver_force_majeure) + "." + System.getProperty("line.separator")
				+ "Flat tyre" + System.getProperty("line.separator") + string(R.string.ask_to_cancel_deal));
		tap(notice, DialogInterface.BUTTON_NEGATIVE);
		waitUntil("the deal to go on", () -> other.post("getforsemajeur.json", "id", String.valueOf(dealId)).getBoolean("success") == false);
		waitUntil("the deal to reload", () -> !timer.isFinishing() && timer.findViewById(R.id.warning).getVisibility() == View.GONE
				&& !notice.isShowing());
	}

	@Test
	public void aDriversForceMajeureThatCancelsEndsTheDeal() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		// With cancel "1" the alert only informs; its positive button closes the screen and resets
		// the role.
		other.post("forsemajeur.json", "id", String.valueOf(dealId), "text", "Engine broke", "cancel", "1");
		tap(waitForAlert(string(R.string.driver_force_majeure_cancel) + System.getProperty("line.separator") + "Engine broke"),
				DialogInterface.BUTTON_POSITIVE);
		waitUntil("the screen to close", timer::isFinishing);
		assertEquals(Definitions.UserRole.NONE, appManager().getUserManager().getCurrentRole());
	}

	@Test
	public void thePassengersForceMajeureWaitsForTheDriversAnswer() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		otherTimer = other.keepPolling(dealId);
		tapMenu(timer, R.id.forceMajeure);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText message = (EditText) dialog.findViewById(R.id.remindPasswordLoginField);
		// The hint names the driver because the passenger's force majeure dialog addresses the
		// other role.
		assertEquals(string(R.string.message_for, string(R.string.driver)), message.getHint().toString());
		message.setText("Stuck in traffic");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog waiting = waitForAlert(string(R.string.wait_for_driver_response));
		assertEquals("Stuck in traffic", other.post("getforsemajeur.json", "id", String.valueOf(dealId)).getString("text"));

		other.post("fmcontinue.json", "id", String.valueOf(dealId));
		// The waiting alert stays up until the driver answers with fmcontinue.
		waitUntil("the driver's answer", () -> !waiting.isShowing());

		tapMenu(timer, R.id.forceMajeure);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cancelDeal)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the screen to close", timer::isFinishing);
		assertEquals(7, statusSeenByOther());
	}

	@Test
	public void aLostDriverIsShownUntilHeIsBack() throws Exception {
		// No polling is started yet, so the driver counts as lost: the warning shows, the
		// countdown turns deep red and the call item stays visible.
		TimerForPassengerActivity timer = passengerDeal(false);
		TextView warning = (TextView) timer.findViewById(R.id.warning);
		waitUntil("the lost connection", () -> warning.isShown() && warning.getText().toString().equals(string(R.string.driver_connection_lost)));
		assertEquals(app.getResources().getColor(R.color.deep_red), ((TextView) timer.findViewById(R.id.driverArrivedAfter)).getCurrentTextColor());
		assertTrue(menuShows(timer, R.id.callParticipant));

		// Once the other phone polls again the warning hides and the countdown returns to black.
		otherTimer = other.keepPolling(dealId);
		waitUntil("the driver to be back", () -> warning.getVisibility() == View.GONE);
		assertEquals(Color.BLACK, ((TextView) timer.findViewById(R.id.driverArrivedAfter)).getCurrentTextColor());
	}

	@Test
	public void cancellingWhileTheDriverIsLostRejectsTheDeal() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(false);
		TextView warning = (TextView) timer.findViewById(R.id.warning);
		waitUntil("the lost connection", () -> warning.isShown());
		tapMenu(timer, android.R.id.home);
		tap(waitForAlert(string(R.string.warning_cancel_the_deal)), DialogInterface.BUTTON_POSITIVE);
		waitUntil("the screen to close", timer::isFinishing);
		// Cancelling while the driver is lost leaves status 4, not the 7 of an ordinary
		// cancellation.
		assertEquals(4, statusSeenByOther());
	}

	@Test
	public void whenTheTimeIsUpThePassengerCompletesAndPaysInCredits() throws Exception {
		TimerForPassengerActivity timer = passengerDeal(true);
		otherTimer = other.keepPolling(dealId);
		// The time runs out while the screen is away.
		controller(timer).pause().stop();
		// Idling 13 minutes while the screen is stopped passes the 12-minute timer, so the
		// completion must come from the resumed screen.
		ShadowLooper.idleMainLooper(13, TimeUnit.MINUTES);
		controller(timer).restart().resume();
		waitUntil("the completion", () -> appManager().getUserManager().getCreditBalance() == 200);
		assertEquals(string(R.string.car_arrived), text(timer, R.id.warning));
		assertEquals(2, statusSeenByOther());
		// Both sides' balances confirm the transfer: the passenger keeps 500 - 300 = 200 and the
		// driver receives 300.
		assertEquals(200, account.post("creditbalance.json").getInt("balance"));
		assertEquals(300, other.post("creditbalance.json").getInt("balance"));
	}

	/** The app's user searches as a private driver and offers a passenger nearby the price in credits. */
	private TimerForDriverActivity driverDeal() throws Exception {
		// Unlike passengerDeal, the app's account is only registered here, not signed in through
		// the helper, so later server calls as that account need signIn first.
		other = OtherPhone.register("secret2", "+79994445566").signIn().searchAsPassenger(lat + 0.01, lng, 300, 1);
		account = OtherPhone.register("secret1", "+79991112233");
		MainActivity main = signedIn(account);
		searchAsDriver(main);
		// The AtomicInteger gives the callback a holder the wait condition can read; 0 means no
		// answer yet, and an error leaves it at 0 so the condition never holds.
		AtomicInteger deal = new AtomicInteger();
		appManager().sendOffer(other.id, 300.0, 10, new ResponseHandler() {
			@Override
			public void toProcessResponse(NetRequester.Request request, JSONObject response) throws org.json.JSONException {
				deal.set(response.getInt("dealId"));
			}

			@Override
			public void toProcessError(Definitions.RequestError error, NetRequester.Request request) {
			}
		});
		waitUntil("the deal", () -> deal.get() > 0);
		dealId = deal.get();
		// Polling starts inside the builder, so every driver test sees the passenger as connected.
		otherTimer = other.keepPolling(dealId);
		return timer(TimerForDriverActivity.class);
	}

	@Test
	public void aDriverInPositionCompletesAndPaysTheCommission() throws Exception {
		TimerForDriverActivity timer = driverDeal();
		assertEquals("Tverskaya 1", text(timer, R.id.fromDestination));
		assertEquals(string(R.string.by_credits), text(timer, R.id.paymentMethod));
		assertTrue(menuShows(timer, R.id.inPosition));

		tapMenu(timer, R.id.inPosition);
		// A private driver's commission is 20 plus 15% of the price; the price in credits comes in.
		waitUntil("the commission", () -> appManager().getUserManager().getCreditBalance() == 300 - 65);
		assertEquals(2, statusSeenByOther());
		// signIn is needed because driverDeal registered this account without signing it in.
		assertEquals(235, account.signIn().post("creditbalance.json").getInt("balance"));
		assertEquals(dealId, appManager().getTripList(false).get(0).get(0).getId().intValue());
	}

	@Test
	public void whenTheTimeIsUpTheDriverCompletesThoughTheScreenWasAway() throws Exception {
		TimerForDriverActivity timer = driverDeal();
		controller(timer).pause().stop();
		// 11 minutes passes the 10-minute arrival time sent with the offer.
		ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
		controller(timer).restart().resume();
		waitUntil("the commission", () -> appManager().getUserManager().getCreditBalance() == 300 - 65);
		assertEquals(2, statusSeenByOther());
	}

	@Test
	public void aTimerWithoutItsDealSaysSoAndCloses() throws Exception {
		signedIn(OtherPhone.register("secret1", "+79991112233"));
		// An offer id the server does not know ends in the parse-error alert, and dismissing it
		// closes the screen.
		TimerForDriverActivity unknown = start(TimerForDriverActivity.class, new Intent(app, TimerForDriverActivity.class).putExtra("offerId", 99999));
		tap(waitForAlert(string(R.string.error_json_parse)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(unknown.isFinishing());

		// Started with no offerId extra at all, the passenger timer shows a different alert and
		// also closes.
		TimerForPassengerActivity missing = start(TimerForPassengerActivity.class);
		tap(waitForAlert(string(R.string.fail_to_get_offer_id)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(missing.isFinishing());
		// Runs the closed screen through the rest of its lifecycle.
		controller(missing).pause().stop().destroy();
	}
}
