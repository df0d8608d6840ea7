/*
 * Tests the trip history and fellow-traveler screens over data made through the server.
 * withTwoTrips has the user complete trips of 300 and 450 with two drivers, marks the first +1 and
 * the second -1, and signs in on screen. shown() flattens adapter rows into strings, giving costs
 * for trips, names for fellow travelers and String.valueOf for heading rows, so tests can compare
 * whole list contents. The fragment helpers find the pager page whose "mark" argument matches.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.profile.FellowTravelerDetailsActivity;
import com.branorel.idrive.profile.FellowTravelerListsActivity;
import com.branorel.idrive.profile.TripDetailsActivity;
import com.branorel.idrive.profile.TripListActivity;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.singletones.LocalStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class TripsTest extends AppTest {

	/**
	 * Set by withTwoTrips or the both-roles test and read afterwards for ids and server checks.
	 */
	private OtherPhone passenger, driver, other;

	/** The app's user made a trip with each of two drivers today, and liked one and disliked the other. */
	private MainActivity withTwoTrips() throws Exception {
		passenger = OtherPhone.register("secret1", "+79991112233").signIn();
		driver = OtherPhone.register("secret2", "+79994445566").signIn().named("Pavel", "Smirnov");
		other = OtherPhone.register("secret3", "+79997778899").signIn().named("Boris", "Orlov");
		// The cost of each trip later identifies its row in the list.
		int liked = OtherPhone.completedTrip(passenger, driver, lat, lng, 300);
		int disliked = OtherPhone.completedTrip(passenger, other, lat, lng, 450);
		passenger.post("tripmark.json", "dealid", String.valueOf(liked), "mark", "1");
		passenger.post("tripmark.json", "dealid", String.valueOf(disliked), "mark", "-1");
		return signInOnScreen(passenger);
	}

	/** What the list shows, section titles and trips' destinations in order. */
	private static List<String> shown(ListView list) {
		List<String> shown = new ArrayList<>();
		// A null list or adapter yields an empty result, so a wait keeps polling until the page
		// exists.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			shown.add(item instanceof Trip ? ((Trip) item).getCost().intValue() + "" : item instanceof FellowTraveler
					? ((FellowTraveler) item).getName() : String.valueOf(item));
		}
		return shown;
	}

	@Test
	public void tripsAreGroupedByDayAndOlderOnesShowOnRequest() throws Exception {
		withTwoTrips();
		// 40 days is 40 * 24 * 3600 * 1000 = 3,456,000,000 ms, above the int range, hence the long
		// literal.
		long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		// The old trip goes straight into local storage, so only the local list knows it.
		LocalStorage.getInstance().insertTrip(new Trip(new JSONObject().put("id", 777777).put("price", 200).put("date", fortyDaysAgo)
				.put("from", "Lenina 5").put("to", "Airport").put("paidtype", 0).put("userid", driver.id).put("role", 2)
				.put("name", "Pavel").put("soname", "Smirnov").put("carid", driver.id)
				.put("car", new JSONObject().put("model", "Lada Vesta").put("number", "A123BC").put("color", "White").put("year", 2012).put("capacity", 4))));
		TripListActivity screen = start(TripListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.tripsList);
		SimpleDateFormat day = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
		// By default only today's trips show: one day heading plus the two trips makes 3 rows.
		waitUntil("today's trips", () -> shown(list).size() == 3);
		assertEquals(day.format(new Date()), shown(list).get(0));
		assertTrue(shown(list).containsAll(java.util.Arrays.asList("300", "450")));
		// The heading row is disabled, so it cannot be tapped like a trip.
		assertTrue(!list.getAdapter().isEnabled(0));

		tapMenu(screen, R.id.showAllTrips);
		// Showing all adds a heading for the older day and its 200 trip, 5 rows in all.
		waitUntil("all trips", () -> shown(list).size() == 5);
		assertEquals(day.format(new Date(fortyDaysAgo)), shown(list).get(3));
		assertEquals("200", shown(list).get(4));
	}

	@Test
	public void aTripIsRatedRepeatedOrDeleted() throws Exception {
		withTwoTrips();
		TripListActivity screen = start(TripListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.tripsList);
		waitUntil("the trips", () -> shown(list).size() == 3);
		// The row is found by cost, since the order of the two trips on the same day is not fixed.
		int row = shown(list).indexOf("450");
		list.performItemClick(list.getChildAt(row), row, row);
		TripDetailsActivity details = editor(screen, TripDetailsActivity.class);
		assertEquals("Boris", text(details, R.id.name));
		assertEquals(string(R.string.passenger), text(details, R.id.role));
		assertEquals("450", text(details, R.id.cost));
		assertEquals("Lada Vesta", text(details, R.id.carModel));
		assertEquals(string(R.string.negative), text(details, R.id.mark));

		tapMenu(details, R.id.editMark);
		details.getWindow().getDecorView().findViewById(R.id.like).performClick();
		// Liking the disliked trip turns the mark positive in deep green, and the server's
		// favourites grow from one to two.
		waitUntil("the mark", () -> text(details, R.id.mark).equals(string(R.string.postivie)));
		assertEquals(app.getResources().getColor(R.color.deep_green), ((TextView) details.findViewById(R.id.mark)).getCurrentTextColor());
		assertEquals(2, passenger.post("getfavorites.json").getJSONArray("favorite").length());

		tapMenu(details, R.id.repeatTrip);
		// Repeating starts the passenger search screen prefilled with the trip's destination and
		// its price of 450.
		PassengerRoleActivity repeat = start(PassengerRoleActivity.class, shadowOf(details).getNextStartedActivity());
		assertEquals("Arbat 10", text(repeat, R.id.to_field));
		assertEquals("450", text(repeat, R.id.price_field));

		tapMenu(details, R.id.removeTripDetails);
		tap(waitForAlert(string(R.string.request_to_remove_trip)), DialogInterface.BUTTON_POSITIVE);
		// The removal only reaches the list once the details screen's result is handed back to it.
		returnResult(screen, details);
		waitUntil("the trip to go", () -> shown(list).size() == 2);
	}

	@Test
	public void aFellowTravelerMetInBothRolesKeepsBothTrips() throws Exception {
		passenger = OtherPhone.register("secret1", "+79991112233").signIn();
		driver = OtherPhone.register("secret2", "+79994445566").signIn().named("Pavel", "Smirnov");
		int liked = OtherPhone.completedTrip(passenger, driver, lat, lng, 300);
		// The same pair trade roles in the second trip; both trips stay in the local list and the
		// liked driver is still the first favourite.
		OtherPhone.completedTrip(driver, passenger, lat, lng, 200);
		passenger.post("tripmark.json", "dealid", String.valueOf(liked), "mark", "1");
		signInOnScreen(passenger);
		assertEquals(2, appManager().getTripList(false).get(0).size());
		assertEquals(driver.id, appManager().getFellowTravelersList(Definitions.UserMark.FAVORITE).get(0).get(0).getId().intValue());
	}

	private List<ListFragment> pages(FellowTravelerListsActivity screen) {
		List<ListFragment> pages = new ArrayList<>();
		for (Fragment page : screen.getSupportFragmentManager().getFragments())
			if (page != null)
				pages.add((ListFragment) page);
		return pages;
	}

	private static ListFragment pageOf(List<ListFragment> pages, Definitions.UserMark mark) {
		for (ListFragment page : pages)
			if (page.getArguments().getSerializable("mark") == mark)
				return page;
		return null;
	}

	private static ListView listOf(List<ListFragment> pages, Definitions.UserMark mark) {
		ListFragment page = pageOf(pages, mark);
		// A missing page gives null, which shown() turns into an empty list.
		return page == null ? null : page.getListView();
	}

	@Test
	public void fellowTravelersAreListedByMarkAndCanBeRemoved() throws Exception {
		withTwoTrips();
		FellowTravelerListsActivity screen = start(FellowTravelerListsActivity.class);
		// The page without a mark lists every marked user under letter headings; the liked driver
		// goes to favourites and the disliked one to the ignored page.
		waitUntil("all marked users", () -> shown(listOf(pages(screen), Definitions.UserMark.NONE)).equals(java.util.Arrays.asList("B", "Boris", "P", "Pavel")));
		waitUntil("the favourites", () -> shown(listOf(pages(screen), Definitions.UserMark.FAVORITE)).equals(java.util.Arrays.asList("P", "Pavel")));
		screen.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals(2, ((ViewPager) screen.findViewById(R.id.listPager)).getCurrentItem());
		waitUntil("the ignored", () -> shown(listOf(pages(screen), Definitions.UserMark.IGNORE)).equals(java.util.Arrays.asList("B", "Boris")));

		ListView favorites = listOf(pages(screen), Definitions.UserMark.FAVORITE);
		// Position 1 is the driver, since position 0 is the letter heading.
		favorites.performItemClick(favorites.getChildAt(1), 1, 1);
		FellowTravelerDetailsActivity details = start(FellowTravelerDetailsActivity.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("Smirnov", text(details, R.id.surname));
		assertEquals(string(R.string.driver), text(details, R.id.role));
		assertEquals(string(R.string.postivie), text(details, R.id.mark));

		tapMenu(details, R.id.removeFromList);
		tap(waitForAlert(string(R.string.request_to_remove_fellow_traveler)), DialogInterface.BUTTON_POSITIVE);
		waitUntil("the screen to close", details::isFinishing);
		// Removing the driver from the list also empties the server's favourites.
		assertEquals(0, passenger.post("getfavorites.json").getJSONArray("favorite").length());
		// Pausing and resuming reloads the pages, so the all-users page drops the removed driver.
		controller(screen).pause().resume();
		waitUntil("the list without him", () -> shown(listOf(pages(screen), Definitions.UserMark.NONE)).equals(java.util.Arrays.asList("B", "Boris")));

		// The first page, its view rebuilt after the last page was shown, shows its list again.
		ViewPager pager = (ViewPager) screen.findViewById(R.id.listPager);
		for (int page : new int[] { 1, 2, 1, 0 })
			pager.setCurrentItem(page, false);
		// The check is that the rebuilt page's list container is shown again.
		waitUntil("all marked users again", () -> pageOf(pages(screen), Definitions.UserMark.NONE).getView().findViewById(R.id.listContainer).isShown());
	}
}
