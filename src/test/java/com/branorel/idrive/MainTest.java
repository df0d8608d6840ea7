/*
 * Robolectric tests of the main screen. They cover tab and page selection kept in step, which
 * options-menu items show for each page and role, the GPS prompt, the feedback dialog, the offers
 * badge driven by broadcasts, and the profile page's rows. Menus are rebuilt through menu() for
 * each check, and opened screens are checked by the component of the next started intent.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.map.MapSettingsActivity;
import com.branorel.idrive.profile.CreditBalanceActivity;
import com.branorel.idrive.profile.FellowTravelerListsActivity;
import com.branorel.idrive.profile.MyAutoActivity;
import com.branorel.idrive.profile.MyFiltersActivity;
import com.branorel.idrive.profile.MyProfileActivity;
import com.branorel.idrive.profile.TripListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

	/**
	 * Builds a new menu and lets the activity fill it; callers call it again after a change to
	 * read current visibility instead of an older menu.
	 */
	static Menu menu(MainActivity main) {
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void tabsAndPagesStayInStepAndTheLastPageIsHelp() throws Exception {
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		// Selecting navigation item 2 must move the pager to page 2 and set the title; the second
		// half checks the reverse direction, pager to tab.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals(2, pager(main).getCurrentItem());
		assertEquals(string(R.string.my_profile), main.getSupportActionBar().getTitle());

		pager(main).setCurrentItem(3);
		assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(string(R.string.help), main.getSupportActionBar().getTitle());
		// Page 3, the last, is the help page; its text is waited for rather than asserted at once.
		waitUntil("the help text", () -> shows(main, string(R.string.help_text)));
	}

	@Test
	public void aUserWithoutRoleChoosesOneFromTheMenuAndSeesItInTheSubtitle() throws Exception {
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		// A fresh account has no role, so the subtitle names none and only the choose-role item
		// shows; search editing and feedback stay hidden.
		assertEquals(string(R.string.title_current_role, string(R.string.none)), main.getSupportActionBar().getSubtitle());
		Menu menu = menu(main);
		assertTrue(menu.findItem(R.id.choose_role).isVisible());
		assertFalse(menu.findItem(R.id.edit_search).isVisible());
		assertFalse(menu.findItem(R.id.feedback).isVisible());

		// Choosing a role jumps to page 1, where the passenger button appears, and the choose-role
		// item is hidden from then on.
		tapMenu(main, R.id.choose_role);
		assertEquals(1, pager(main).getCurrentItem());
		waitUntil("the role choice", () -> main.findViewById(R.id.passenger_button) != null);
		assertFalse(menu(main).findItem(R.id.choose_role).isVisible());

		tapMenu(main, R.id.set_up_filters_button);
		assertEquals(MapSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutGpsTheMainScreenAsksToTurnItOn() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233");
		// GPS is switched off before signing in so the prompt comes up as the main screen opens.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = signedIn(account);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.gps_requirement), shadowOf(alert).getMessage().toString());
		tap(alert, DialogInterface.BUTTON_POSITIVE);
		Intent toSettings = shadowOf(main).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, toSettings.getAction());

		// Back from the settings with GPS still off: asked again, and No closes the screen.
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
		// The cancelled result must build a new dialog rather than re-show the first, hence the
		// identity check as well as isShowing.
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != alert && again.isShowing());
		tap(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void feedbackFromTheHelpPageReachesTheDevelopers() throws Exception {
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		// Low memory leaves the app able to send.
		app.onLowMemory();
		// Feedback is only offered on the help page, so the pager is moved there first.
		pager(main).setCurrentItem(3);
		assertTrue(menu(main).findItem(R.id.feedback).isVisible());
		tapMenu(main, R.id.feedback);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.feedBackField)).setText("Please add a night mode");
		// Sending goes through the positive button; the text must then show up among the feedback
		// the server received.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the feedback to arrive", () -> server.feedback().contains("Please add a night mode"));
	}

	@Test
	public void theOffersBadgeCountsNewOffersUntilTheSearchIsReset() throws Exception {
		MainActivity main = signedIn(OtherPhone.register("secret1", "+79991112233"));
		pager(main).setCurrentItem(2);
		assertFalse(menu(main).findItem(R.id.new_offers_badge).isVisible());

		// The badge follows this broadcast and its offersCount extra; idling lets the receiver run
		// before the menu is rebuilt.
		app.sendBroadcast(new Intent("com.branorel.ida.UPDATE_OFFERS_COUNT").putExtra("offersCount", 3));
		idle(100);
		Menu menu = menu(main);
		assertTrue(menu.findItem(R.id.new_offers_badge).isVisible());
		Button counter = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.new_offers_badge)).findViewById(R.id.counterView);
		assertEquals("3", counter.getText().toString());
		// Tapping the counter jumps the pager to page 0.
		counter.performClick();
		assertEquals(0, pager(main).getCurrentItem());

		// A reset-search broadcast clears the count and hides the badge again.
		app.sendBroadcast(new Intent("com.branorel.ida.RESET_SEARCH"));
		idle(100);
		assertFalse(menu(main).findItem(R.id.new_offers_badge).isVisible());
	}

	@Test
	public void theProfilePageShowsTheBalanceAndOpensEachScreen() throws Exception {
		OtherPhone account = OtherPhone.register("secret1", "+79991112233").signIn();
		// Credit is added through the account's own HTTP session before the app signs in, so the
		// balance row reads 150 once loaded.
		account.post("creditbalance.json", "addtobalance", "150");
		MainActivity main = signedIn(account);
		pager(main).setCurrentItem(2);
		waitUntil("the profile menu", () -> main.findViewById(android.R.id.list) != null);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Six rows are expected, and row 1 carries the balance count.
		waitUntil("the balance row", () -> list.getChildCount() == 6);
		assertEquals("150", ((TextView) list.getChildAt(1).findViewById(R.id.countView)).getText().toString());

		// Row position maps to the screen it opens, in this order; the loop taps each row and
		// checks the matching activity was started.
		Class<?>[] screens = { MyProfileActivity.class, CreditBalanceActivity.class, TripListActivity.class,
				FellowTravelerListsActivity.class, MyAutoActivity.class, MyFiltersActivity.class };
		for (int row = 0; row < screens.length; row++) {
			list.performItemClick(list.getChildAt(row), row, row);
			assertEquals(screens[row].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
