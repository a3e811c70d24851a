package com.brarobex.pushservice;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brarobex.MainActivity;
import com.brarobex.MuteNotificationReceiver;
import com.dao.AnasSQLiteHelper;
import com.dao.ContactNotificationDAO;
import com.model.ContactNotification;
import com.dao.ChatRoomDAO;
import com.util.MyApp;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import jobs.ChatJobsTest;
import jobs.JobTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Job 10: the push channel, the fetch it starts and the notifications shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class PushJobsTest {

	ServiceController<PushService> service;

	@After
	public void closeChannel() {
		if (service != null && service.get().pushServiceClient != null) {
			service.get().pushServiceClient.client.DisableDisconnect();
			service.get().pushServiceClient.client.disconnect();
		}
	}

	@Test
	public void theServiceKeepsTheChannelAndAPushedMessageIsFetchedStoredAndShown() throws Exception {
		JobTestSupport.server();
		String a = "+4915114000031", b = "+4915114000032";
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = ChatJobsTest.peer(b);
		ChatJobsTest.addContact(b);
		startPushService();

		String id = send(bSession, b, a, "hi a");
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()) != null);
		assertEquals("hi a", ChatRoomDAO.getChatByMessageId(id, context()).getMessageText());
		waitFor(() -> notifications().length == 1);
		assertTrue(notifications()[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("hi a"));
		// the app acknowledged it: b gets the delivered receipt
		JSONObject receipt = ChatJobsTest.waitForNotifications(b, bSession, 1).getJSONObject(0);
		assertEquals(9, receipt.getInt("type"));
	}

	@Test
	public void aMutedChatShowsNoneAShownMutedChatIsSilentAndTheMuteEndsWithItsAlarm() throws Exception {
		JobTestSupport.server();
		String a = "+4915114000051", b = "+4915114000052";
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = ChatJobsTest.peer(b);
		ChatJobsTest.addContact(b);

		mute(b, 0); // the mute dialog with "show notifications" unchecked
		String one = send(bSession, b, a, "one");
		new StartNotificationService(context()); // what the push channel's "newNotification" runs
		assertEquals("one", ChatRoomDAO.getChatByMessageId(one, context()).getMessageText());
		assertEquals(0, notifications().length);

		ContactNotificationDAO.deleteContactNotification(b, AnasSQLiteHelper.getAnasSql(context()));
		mute(b, 1); // "show notifications" checked: shown without sound
		send(bSession, b, a, "two");
		new StartNotificationService(context());
		assertEquals(1, notifications().length);
		assertNull(notifications()[0].sound);

		// the mute time runs out: the alarm's receiver removes the mute
		new MuteNotificationReceiver().onReceive(context(), new Intent().putExtra("contactId", b));
		send(bSession, b, a, "three");
		new StartNotificationService(context());
		assertEquals(2, notifications().length);
	}

	@Test
	public void theChannelRefusesARegistrationWithoutAValidSessionOrAuth() throws Exception {
		JobTestSupport.server();
		String a = "+4915114000061";
		JSONObject credentials = JobTestSupport.registerAndLogIn(a);
		com.util.PresistanceStore store = new com.util.PresistanceStore(context());
		store.setPushServerDomain(credentials.getString("pushServerDomain"));
		store.setPushServerPort(Integer.parseInt(credentials.getString("pushServerPort")));
		new com.util.SharedPresistanceStore(context()).setSessionId("not-a-session");
		service = Robolectric.buildService(PushService.class).create();
		PushServiceConnection connection = new PushServiceConnection(context());
		connection.mService = service.get();
		connection.InitializePushPresistanceStore();
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> service.get().pushServiceClient.client.isConnected() == 1);
		Thread.sleep(2000); // the registration's answer
		assertEquals("", new com.util.PushPresistanceStore(context()).getPushAuth());
	}

	/** The row ChatMenu's mute dialog stores. */
	static void mute(String contactId, int showNotification) {
		ContactNotification mute = new ContactNotification();
		mute.setContactId(contactId);
		mute.setShowNotification(showNotification);
		mute.setStartDate(new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date()));
		mute.setMuteTime("8 hours");
		ContactNotificationDAO.insertContactNotification(mute, AnasSQLiteHelper.getAnasSql(context()));
	}

	/**
	 * As the system runs it: a later start without a stored push host asks the server for it
	 * (MainActivity.setContactsInfo), then starts and binds PushService; the app runs in the background.
	 */
	void startPushService() throws Exception {
		Application app = (Application) context();
		// made as BIND_AUTO_CREATE makes it, before the binding is delivered; its client reads the push
		// settings, not stored in its file yet
		service = Robolectric.buildService(PushService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class),
				service.get().onBind(null));
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		MainActivity.setContactsInfo(app);
		waitFor(() -> {
			Intent started = shadowOf(app).getNextStartedService(); // MyApp starts SipService first
			return started != null && started.getComponent().getClassName().equals(PushService.class.getName());
		});
		service.startCommand(0, 1);
		JobTestSupport.waitFor(() -> true); // the binding hands the stored settings over
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the network is up
		waitFor(() -> !new com.util.PushPresistanceStore(app).getPushAuth().isEmpty()); // registered
	}

	static String send(JSONObject session, String from, String to, String text) throws Exception {
		String id = UUID.randomUUID().toString();
		JSONObject record = new JSONObject().put("from", from).put("to", to).put("mediaType", 0).put("destType", 0)
				.put("messageBody", text).put("messageDate", "2024-05-01 10:00:00").put("messageId", id);
		JSONObject reply = call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(session)
				.put("messageRecords", new JSONArray().put(record)));
		assertEquals("0", reply.get("errorCode").toString());
		return id;
	}

	static Notification[] notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().toArray(new Notification[0]);
	}
}
