package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branorel.idrive.authentication.AuthorizationActivity;
import com.branorel.idrive.authentication.SplashScreenActivity;
import com.branorel.idrive.roles.DriverRoleActivity;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.LocalStorage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import idriveserver.IDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as a freshly installed process against the stand-in server, with the phone in the
 * centre of Moscow, and ends the process after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The centre of Moscow, where the stand-in's dispatchers are. */
	protected static final double LAT = 55.7522, LNG = 37.6156;
	private static final AtomicInteger places = new AtomicInteger();

	/** Where the phone is: a place of its own for each test, away from other tests' users. */
	protected double lat, lng;
	protected IDriveServer server;
	protected Application app;
	/** What was thrown and not caught on the app's own threads: on a phone, each ends the app. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void startProcess() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		server = IDriveServer.start();
		app = RuntimeEnvironment.getApplication();
		setLocation(LAT, LNG + 0.8 * places.incrementAndGet());
	}

	@After
	public void endProcess() throws Exception {
		server.setAvailable(true);
		// Robolectric then terminates the app; the next test is a new process, whose storage
		// singleton must be prepared again.
		Field instance = LocalStorage.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (!crashes.isEmpty())
			throw new AssertionError("The app crashed", crashes.get(0));
	}

	protected ApplicationManager appManager() {
		return ApplicationManager.getInstance();
	}

	protected void setLocation(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Runs the main looper, with its clock keeping pace, until the condition holds. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	protected static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	protected <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(app, activityClass));
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The controller that runs the screen's lifecycle, as the system would. */
	protected ActivityController<?> controller(Activity screen) {
		return controllers.get(screen);
	}

	/** Once the started screen has finished, hands its result back to the caller, which resumes. */
	protected void returnResult(Activity caller, Activity finished) throws Exception {
		waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
		ActivityController<?> controller = controller(caller);
		controller.pause().stop();
		shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controller.restart().resume();
		idle(200);
	}

	/** Waits until the app starts the given screen and brings it up with the app's intent. */
	protected <T extends Activity> T follow(final Class<T> activityClass) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil("the start of " + activityClass.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName()))
					started[0] = next;
			return started[0] != null;
		});
		return start(activityClass, started[0]);
	}

	protected static void tapMenu(Activity activity, int itemId) {
		MenuItem item = new RoboMenuItem(itemId);
		activity.onOptionsItemSelected(item);
	}

	/** Waits for an alert with the given message and returns it. */
	protected AlertDialog waitForAlert(final String message) throws Exception {
		waitUntil("the alert \"" + message + "\"", () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	protected static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether a view of the screen shows the text. */
	protected static boolean shows(Activity screen, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	protected String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/** Waits until the screen starts the editor for a result and brings it up. */
	protected <T extends Activity> T editor(Activity main, Class<T> editorClass) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil("the start of " + editorClass.getSimpleName(), () -> {
			IntentForResult next;
			while ((next = shadowOf(main).getNextStartedActivityForResult()) != null)
				if (editorClass.getName().equals(next.intent.getComponent().getClassName()))
					started[0] = next.intent;
			return started[0] != null;
		});
		return start(editorClass, started[0]);
	}

	protected static void set(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	protected static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.view_pager);
	}

	protected PassengerRoleActivity passengerEditor(MainActivity main) throws Exception {
		pager(main).setCurrentItem(1);
		waitUntil("the role choice", () -> main.findViewById(R.id.passenger_button) != null);
		main.findViewById(R.id.passenger_button).performClick();
		return editor(main, PassengerRoleActivity.class);
	}

	protected static void fillSearch(PassengerRoleActivity editor, String price) {
		set(editor, R.id.from_field, "Tverskaya 1");
		set(editor, R.id.to_field, "Arbat 10");
		set(editor, R.id.passenger_quantity_field, "2");
		set(editor, R.id.price_field, price);
		set(editor, R.id.arrival_time_field, "15");
	}

	/** Makes the signed-in user a passenger searching for 2 people for the price, in cash. */
	protected void searchAsPassenger(MainActivity main, String price) throws Exception {
		searchAsPassenger(main, price, true);
	}

	/** Makes the signed-in user a passenger searching for 2 people for the price. */
	protected void searchAsPassenger(MainActivity main, String price, boolean inCash) throws Exception {
		PassengerRoleActivity editor = passengerEditor(main);
		fillSearch(editor, price);
		((ToggleButton) editor.findViewById(R.id.payment_method_toggle)).setChecked(inCash);
		tapMenu(editor, R.id.launch_search);
		returnResult(main, editor);
	}

	/** Makes the signed-in user a private driver searching in a white Lada Vesta. */
	protected void searchAsDriver(MainActivity main) throws Exception {
		pager(main).setCurrentItem(1);
		waitUntil("the role choice", () -> main.findViewById(R.id.driver_button) != null);
		main.findViewById(R.id.driver_button).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.privateDriver).performClick();
		tap(choice, DialogInterface.BUTTON_POSITIVE);
		DriverRoleActivity editor = editor(main, DriverRoleActivity.class);
		set(editor, R.id.model_field, "Lada Vesta");
		set(editor, R.id.license_plate_field, "A123BC");
		set(editor, R.id.color_field, "White");
		set(editor, R.id.release_field, "2012");
		set(editor, R.id.capacity_field, "4");
		tapMenu(editor, R.id.launch_search);
		returnResult(main, editor);
	}

	/** Signs in on the sign-in screen, as a user new on this phone. */
	protected MainActivity signInOnScreen(OtherPhone account) throws Exception {
		AuthorizationActivity screen = start(AuthorizationActivity.class);
		set(screen, R.id.loginField, account.login);
		set(screen, R.id.passwordField, account.password);
		tapMenu(screen, R.id.sign_in_button);
		return follow(MainActivity.class);
	}

	/** A new account on the server, and the app signed in to it from stored credentials. */
	protected MainActivity signedIn(OtherPhone account) throws Exception {
		appManager().setUserLogin(account.login);
		appManager().setUserPassword(account.password);
		start(SplashScreenActivity.class);
		MainActivity main = follow(MainActivity.class);
		assertEquals(account.login, appManager().getUserLogin());
		return main;
	}
}
