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
import android.preference.ListPreference;

import com.As7ab.R;
import com.brarobex.MainActivity;
import com.brarobex.chat.ChatActivity;
import com.velverex.CustomNotificationsSetting;
import com.dao.AnasSQLiteHelper;
import com.dao.ContactNotificationDAO;
import com.dao.ChatRoomDAO;
import com.util.MyApp;

import java.util.Collections;
import java.util.UUID;

import jobs.ChatJobsTest;
import jobs.JobTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;

/** Job 10: the push channel, the fetch it starts and the notifications shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class PushJobsTest extends JobTestSupport {

	ServiceController<PushService> service;

	@Before
	public void phone() throws Exception {
		JobTestSupport.newPhone(); // a database of this test's own
	}

	@After
	public void closeChannel() {
		if (service != null && service.get().pushServiceClient != null) {
			service.get().pushServiceClient.client.DisableDisconnect();
			service.get().pushServiceClient.client.CancleTimer(); // no reconnect left for a later test
			service.get().pushServiceClient.client.disconnect();
		}
	}

	@Test
	public void theServiceKeepsTheChannelAndAPushedMessageIsFetchedStoredAndShown() throws Exception {
		String a = "+4915114000031", b = "+4915114000032";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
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
	public void afterTheChannelDropsTheServiceConnectsAgainWithItsAuthAndGetsWhatWasSentMeanwhile() throws Exception {
		String a = "+4915114000111", b = "+4915114000112";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		startPushService();
		AnasPushClient client = service.get().pushServiceClient.client;
		String auth = new com.util.PushPresistanceStore(context()).getPushAuth();

		ReplacementServer.dropPushConnections();
		waitFor(() -> client.isConnected() == 0); // disconnected
		String id = send(bSession, b, a, "while you were away");
		Thread.sleep(500);
		assertNull(ChatRoomDAO.getChatByMessageId(id, context()));

		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the network is back
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()) != null && notifications().length == 1);
		assertEquals(1, client.isConnected()); // connected
		assertEquals(auth, new com.util.PushPresistanceStore(context()).getPushAuth());
	}

	@Test
	public void aMutedChatShowsNoneAShownMutedChatIsSilentAndTheMuteEndsWithItsAlarm() throws Exception {
		String a = "+4915114000051", b = "+4915114000052";
		JSONObject bSession = ChatJobsTest.withContact(a, b);

		ActivityController<ChatActivity> chat = openChat(b);
		mute(chat.get(), false); // the chat menu's mute dialog: eight hours, "show notifications" unchecked
		chat.pause().stop(); // the user leaves the chat
		String one = send(bSession, b, a, "one");
		new StartNotificationService(context()); // what the push channel's "newNotification" runs
		assertEquals("one", ChatRoomDAO.getChatByMessageId(one, context()).getMessageText());
		assertEquals(0, notifications().length);

		chat = openChat(b);
		shadowOf(chat.get()).clickMenuItem(R.id.muteNotification); // muted already: the item unmutes
		mute(chat.get(), true); // "show notifications" checked: shown without sound
		chat.pause().stop();
		send(bSession, b, a, "two");
		new StartNotificationService(context());
		assertEquals(1, notifications().length);
		assertNull(notifications()[0].sound);

		// the eight hours run out: the alarm's receiver removes the mute
		android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		JobTestSupport.waitFor(() -> ContactNotificationDAO.getContactNotificationByContactId(b, AnasSQLiteHelper.getAnasSql(context())) == null);
		send(bSession, b, a, "three");
		new StartNotificationService(context());
		assertEquals(2, notifications().length);
	}

	@Test
	public void theChannelRefusesARegistrationWithoutAValidSessionOrAuth() throws Exception {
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
		// the channel's answer to the registration reaches the app in the foreground as a broadcast
		waitFor(() -> shadowOf((Application) context()).getBroadcastIntents().stream().anyMatch(i ->
				PushService.ACTION_ON_MESSAGE.equals(i.getAction()) && i.getStringExtra("MESSAGE").contains("\"res\":-1")));
		Thread.sleep(2000); // time for anything the refused registration might still store
		assertEquals("", new com.util.PushPresistanceStore(context()).getPushAuth());
	}

	@Test
	public void theContactsOwnNotificationSettingsApplyToHisNotificationsOnlyWhileSwitchedOn() throws Exception {
		String a = "+4915114000121", b = "+4915114000122";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		android.os.Vibrator vibrator = (android.os.Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);

		// the contact's info screen opens his notification settings: a long vibration chosen
		CustomNotificationsSetting settings = Robolectric.buildActivity(CustomNotificationsSetting.class,
				new Intent(context(), CustomNotificationsSetting.class).putExtra("contactPhoneNumber", b).putExtra("isGroup", false))
				.setup().get();
		click(settings, CustomNotificationsSetting.KEY_PREF_MESSAGE_VIBRATE);
		int longOne = ((ListPreference) settings.findPreference(CustomNotificationsSetting.KEY_PREF_MESSAGE_VIBRATE)).findIndexOfValue("3");
		android.app.AlertDialog choices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		choices.getListView().performItemClick(null, longOne, longOne);
		choices.dismiss(); // what the dismiss the choice posts to the dialog's window does
		JobTestSupport.waitFor(() -> !choices.isShowing()); // its listener stores the choice

		// not switched on yet: the app-wide setting (no vibration)
		send(bSession, b, a, "one");
		new StartNotificationService(context());
		assertEquals(1, notifications().length);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		click(settings, CustomNotificationsSetting.KEY_CONVERSATION_TONE); // "use custom notifications"
		send(bSession, b, a, "two");
		new StartNotificationService(context());
		assertEquals(2, notifications().length);
		assertEquals(2000, shadowOf(vibrator).getMilliseconds());
	}

	/** A tap on the preference's row of the settings list. */
	static void click(CustomNotificationsSetting settings, String key) {
		android.widget.ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, i);
	}

	@Test
	public void aGcmMessageMakesTheAppFetchWhatWaitsButADeletedMessagesNoticeDoesNot() throws Exception {
		String a = "+4915114000131", b = "+4915114000132";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		String id = send(bSession, b, a, "via gcm");

		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		assertNull(ChatRoomDAO.getChatByMessageId(id, context()));
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "heart_beat"));
		assertEquals("via gcm", ChatRoomDAO.getChatByMessageId(id, context()).getMessageText());
	}

	/** Google's carrier delivers the intent; the receiver hands it to GcmIntentService, run as Android runs it. */
	static void gcm(Intent intent) throws Exception {
		context().sendBroadcast(intent);
		JobTestSupport.waitFor(() -> true);
		Intent handed = shadowOf((Application) context()).getNextStartedService();
		while (handed != null && !handed.getComponent().getClassName().equals(com.valrolix.GcmIntentService.class.getName()))
			handed = shadowOf((Application) context()).getNextStartedService(); // MyApp starts SipService first
		com.valrolix.GcmIntentService service = Robolectric.buildService(com.valrolix.GcmIntentService.class, handed)
				.create().startCommand(0, 1).get();
		JobTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()); // handled on its own thread
	}

	static ActivityController<ChatActivity> openChat(String contact) {
		return Robolectric.buildActivity(ChatActivity.class,
				new Intent(context(), ChatActivity.class).putExtra("contactPhoneNumber", contact)).setup();
	}

	/** The chat menu's "mute notification": its dialog, eight hours, OK. */
	static void mute(ChatActivity chat, boolean showNotifications) {
		shadowOf(chat).clickMenuItem(R.id.muteNotification);
		com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getCustomView().findViewById(R.id.mute_notification_rb_eight_hours).performClick();
		if (showNotifications)
			dialog.getCustomView().findViewById(R.id.mute_notification_cb_show_notifications).performClick();
		dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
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
