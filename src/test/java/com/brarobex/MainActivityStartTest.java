package com.brarobex;

import static jobs.JobTestSupport.next;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.provider.ContactsContract;

import com.As7ab.R;
import com.EvtaLia.SipObserver;
import com.EvtaLia.SipService;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import jobs.JobTestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.server.ReplacementServer;

/** The app's start: MyApp, then the launcher MainActivity, on a first start and on a start after setup. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// bindService creates the bound service, as Android does (MyApp.onCreate binds the SIP service)
		System.setProperty("robolectric.bindRealServices", "true");
		SipService.isRegistered = false;
		ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		System.clearProperty("robolectric.bindRealServices");
		ReplacementServer.stop();
	}

	@After
	public void endSipLibrary() throws Exception {
		waitFor(() -> SipService.isRegistered); // the SIP service MyApp binds has registered
		SipObserver.deinit();
		SipService.isRegistered = false;
	}

	@Test
	public void aFirstStartAsksForPermissionsAndLeadsThroughTheAgreementToPhoneEntry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// MyApp.onCreate ran whole: the SIP service it binds registered through the SIP engine, Firebase gave a token
		waitFor(() -> SipService.isRegistered);
		assertFalse(new PresistanceStore(app).getFCMRegisterationID().isEmpty());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions); // the user allows them
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		AgreementActivity agreement = next(app, AgreementActivity.class);
		assertTrue(main.isFinishing());

		agreement.findViewById(R.id.btnAccept).performClick();
		next(app, VerifyPhoneNumberActivity.class);
		assertEquals(R.layout.activity_verifyphone, new PresistanceStore(app).getMenueId());
	}

	@Test
	public void aStartAfterSetupLogsInAndOpensTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JobTestSupport.grantSetupPermissions(app);
		String phone = "+4915119000001";
		JobTestSupport.registerAndLogIn(phone);
		String session = new SharedPresistanceStore(app).getSessionId();

		Robolectric.buildActivity(MainActivity.class).setup();
		DrawerLayoutContainer drawer = next(app, DrawerLayoutContainer.class);
		waitFor(() -> new PresistanceStore(app).getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS);
		assertNotEquals(session, new SharedPresistanceStore(app).getSessionId()); // MainActivity's own login
		assertFalse(drawer.isFinishing());
		// after the login the start asks the contacts sync adapter to sync the app's account
		waitFor(() -> {
			ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(new Account(phone, "com.As7ab"), ContactsContract.AUTHORITY);
			return sync != null && sync.syncRequests > 0;
		});
		// and, told the push server's address, starts the push service (before this test's app ends)
		waitFor(() -> {
			android.content.Intent started = shadowOf(app).getNextStartedService();
			return started != null && com.brarobex.pushservice.PushService.class.getName().equals(started.getComponent().getClassName());
		});
	}
}
