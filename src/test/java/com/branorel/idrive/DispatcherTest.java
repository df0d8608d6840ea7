/*
 * Robolectric tests of the dispatcher list and details screens. A signed-in account with a set
 * location opens the list, rows are found by their service name, and taps on rows, call buttons
 * and menu items are checked by the intents they start.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.map.DispatcherDetailsActivity;
import com.branorel.idrive.map.DispatcherListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DispatcherTest extends AppTest {

	/**
	 * The screen under test, set by openList; rows, names and row all read its views, so openList
	 * must run first.
	 */
	private DispatcherListActivity list;

	/**
	 * Sets the location before signing in and starting the list, then waits for the two
	 * dispatchers the tests expect, so each test can count on exactly two rows.
	 */
	private DispatcherListActivity openList() throws Exception {
		setLocation(LAT, LNG);
		signedIn(OtherPhone.register("secret1", "+79991112233"));
		list = start(DispatcherListActivity.class);
		waitUntil("the dispatchers nearby", () -> names().size() == 2);
		return list;
	}

	private ListView rows() {
		return (ListView) list.findViewById(R.id.dispatcherListView);
	}

	/**
	 * Collects the service names of the laid-out child rows in display order, so an index in this
	 * list matches a child index of the ListView.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows().getChildCount(); i++)
			names.add(((TextView) rows().getChildAt(i).findViewById(R.id.taxiService)).getText().toString());
		return names;
	}

	/**
	 * A name that is not shown gives index -1, and ViewGroup.getChildAt then returns null.
	 */
	private View row(String name) {
		return rows().getChildAt(names().indexOf(name));
	}

	@Test
	public void theListShowsTheDispatchersNearbyAndKeepsThemWhenARefreshFails() throws Exception {
		openList();
		assertTrue(names().contains("Ride Desk"));
		assertTrue(names().contains("Night Line"));
		assertEquals("+7 495 400-40-40", ((TextView) row("Night Line").findViewById(R.id.phoneNumber)).getText().toString());

		// With the server unavailable, a refresh shows the server error alert but keeps the two
		// rows that were already loaded.
		server.setAvailable(false);
		tapMenu(list, R.id.refresh);
		waitForAlert(string(R.string.http_server_error));
		waitUntil("the kept list", () -> names().size() == 2 && rows().isShown());

		tapMenu(list, android.R.id.home);
		assertTrue(list.isFinishing());
	}

	@Test
	public void aDispatcherIsCalledFromTheListOrShownInDetail() throws Exception {
		openList();
		// The call button starts ACTION_CALL with a tel: URI built from the number as displayed,
		// spaces included.
		row("Ride Desk").findViewById(R.id.callDispatcher).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+7 495 300-30-30", call.getData().toString());

		row("Ride Desk").findViewById(R.id.dataContainer).performClick();
		// The details screen is launched here from the intent the list recorded, since the list's
		// click only records the start.
		DispatcherDetailsActivity details = start(DispatcherDetailsActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Ride Desk", text(details, R.id.serviceName));
		assertEquals("Moscow", text(details, R.id.city));
		TextView phone = (TextView) details.findViewById(R.id.phoneNumber);
		// The phone number is drawn underlined, marking it as tappable.
		assertTrue((phone.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		phone.performClick();
		assertEquals(Intent.ACTION_CALL, shadowOf(details).getNextStartedActivity().getAction());
		details.findViewById(R.id.website).performClick();
		Intent site = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://ridedesk.example", site.getData().toString());
		tapMenu(details, android.R.id.home);
		assertTrue(details.isFinishing());

		// Opens the second dispatcher through the list's item-click path rather than its container
		// view; it has no website, so both the link and its title are hidden.
		rows().performItemClick(row("Night Line"), names().indexOf("Night Line"), 0);
		DispatcherDetailsActivity noSite = start(DispatcherDetailsActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals(View.GONE, noSite.findViewById(R.id.website).getVisibility());
		assertEquals(View.GONE, noSite.findViewById(R.id.websiteTitle).getVisibility());
	}
}
