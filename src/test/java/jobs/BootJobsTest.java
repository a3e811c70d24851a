/*
 * Robolectric tests of the app's reaction to ACTION_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED,
 * sent as system broadcasts to the manifest's receivers. Once setup is done, a boot starts the SIP
 * and push services, logs in again and schedules the daily backup alarm, and an update registers
 * for push and logs in. Before setup, only the SIP service starts. Each test sets up a phone,
 * sends the broadcast, then checks started services through startedServices and login state
 * through PresistanceStore and SharedPresistanceStore.
 */
package jobs;

import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.EvtaLia.SipService;
import com.brarobex.DailyBackupIntent;
import com.brarobex.pushservice.PushService;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 22 of shared/jobs.md: after a boot or an update the app's services start again. */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest extends JobTestSupport {

	Application app;

	@Before
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JobTestSupport.newPhone();
		JobTestSupport.pushServiceForBinding(app);
	}

	@Test
	public void job22AfterABootTheSipAndPushServicesStartAndTheAppLogsIn() throws Exception {
		JobTestSupport.registerAndLogIn("+4915122000001");
		String earlierSession = new SharedPresistanceStore(app).getSessionId();
		// Forcing a failed login and clearing earlier starts means the success and the services
		// seen afterwards come from the boot alone.
		new PresistanceStore(app).setLoginStatus(PresistanceStore.LOG_IN_FAIL);
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // as the system sends it, to the manifest's receivers
		waitFor(() -> new PresistanceStore(app).getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS && startedServices().contains(PushService.class.getName()));
		// A different session id proves a real new login rather than the earlier session being
		// kept.
		assertNotEquals(earlierSession, new SharedPresistanceStore(app).getSessionId());
		List<String> started = startedServices();
		assertEquals(2, started.stream().filter(SipService.class.getName()::equals).count()); // BootBroadcast and SipBootReceiver
		ShadowAlarmManager.ScheduledAlarm backup = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The alarm's saved intent targets DailyBackupIntent, so the boot also re-arms the daily
		// backup.
		assertEquals(DailyBackupIntent.class.getName(), shadowOf(backup.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void afterAnUpdateTheAppRegistersForPushAndLogsInAgain() throws Exception {
		JobTestSupport.registerAndLogIn("+4915122000002");
		new PresistanceStore(app).setLoginStatus(PresistanceStore.LOG_IN_FAIL);
		// The registration id starts empty, so a non-empty one after the update proves the app
		// registered for push.
		assertEquals("", new PresistanceStore(app).getRegisterationID());

		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		waitFor(() -> new PresistanceStore(app).getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS
				&& !new PresistanceStore(app).getRegisterationID().isEmpty());
	}

	@Test
	public void beforeSetupIsCompleteOnlyTheSipServiceStarts() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// There is no state to poll for here, so the test idles, gives the receivers' threads
		// time, and idles again to flush what they posted.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = startedServices();
		// The list must not be empty, so the allMatch check below cannot pass vacuously.
		assertFalse(started.isEmpty());
		assertTrue(started.toString(), started.stream().allMatch(SipService.class.getName()::equals)); // no push service
		assertEquals("", new SharedPresistanceStore(app).getSessionId()); // no login
		assertEquals("", new PresistanceStore(app).getRegisterationID());
	}

	/** The services the app started, by class name. */
	List<String> startedServices() {
		// Every start is kept, duplicates included, which the SipService count in the boot test
		// relies on.
		List<String> names = new ArrayList<String>();
		for (Intent i : shadowOf(app).getAllStartedServices())
			names.add(i.getComponent().getClassName());
		return names;
	}
}
