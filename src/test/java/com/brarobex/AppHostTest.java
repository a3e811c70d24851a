package com.brarobex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.EvtaLia.SipObserver;
import com.EvtaLia.SipService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;

/**
 * The host's part, as Android plays it: the server replacement is started, then the app from its launcher
 * activity (MyApp first), with the permissions its manifest asks for granted as at an install that grants
 * them; each activity the app starts is opened in turn and what its screen shows is printed: the activity,
 * its title, its visible texts and [buttons], and a dialog it shows. Run: mvn -B -q test -Dtest=AppHostTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true"); // bindService creates the service, as Android does
		ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SipObserver.deinit(); // ends the SIP engine of the service MyApp bound, for the tests that follow in this JVM
		SipService.isRegistered = false;
		System.clearProperty("robolectric.bindRealServices");
		ReplacementServer.stop();
	}

	@Test
	public void startFromTheLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		Activity shown = null;
		for (Intent next = new Intent(app, MainActivity.class); next != null; next = shadowOf(app).getNextStartedActivity()) {
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			for (int i = 0; i < 100; i++) { // two seconds for what the app does in the background
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("== " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"" + (shown.isFinishing() ? " (finished)" : ""));
			print(shown.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				print(dialog.getWindow().getDecorView());
		}
		assertFalse(shown.isFinishing()); // the start ends on a screen that stays open
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view instanceof Button ? "  [" + ((TextView) view).getText() + "]" : "  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
