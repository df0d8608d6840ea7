/*
 * Starts the app the way the launcher does, resolving each intent's class name by reflection, so
 * the test follows whatever the manifest and the splash screen choose. It waits for the splash
 * screen's next started activity, starts that, prints its visible texts depth-first and writes a
 * PNG of its window, then checks that the screen is the sign-in screen.
 */
package com.branorel.idrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branorel.idrive.authentication.AuthorizationActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: launches the launcher activity that the manifest names, with the stand-in server
 * running, lets the splash screen hand over, then prints the screen that shows and its texts and
 * saves a screenshot to target/start-screen.png.
 */
public class StartExampleTest extends AppTest {

	@Test
	public void startsOnTheSignInScreenOnAFreshInstall() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);

		// A one-element array lets the lambda below store the intent it finds, since a lambda
		// cannot assign a local variable.
		final Intent[] next = new Intent[1];
		waitUntil("the splash screen to hand over", () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		Activity screen = start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist, or the stream cannot be opened.
		FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"));
		// PNG is lossless and ignores the quality value of 100.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		assertEquals(AuthorizationActivity.class, screen.getClass());
	}

	private static void printTexts(View view) {
		// Hidden views and everything under them are skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty fields still print their prompt.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
