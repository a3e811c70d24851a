package jobs;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.EvtaLia.SipObserver;
import com.EvtaLia.SipService;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.call.IncomingCallActivity;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.contacts.Recents;
import com.brarobex.contacts.ViewCallLog;
import com.brarobex.pushservice.PushCommandProcess;
import com.dao.RecentTableDAO;
import com.model.RecentTableBean;
import com.util.MyApp;
import com.util.serverconnections.SendValidateCall;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: voice and video calls between the app and another user, signalled through the server and dialled over SIP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class CallJobsTest {

	static final String CHAT = "https://chat.server.example:8443/ChatWebservice/";
	/** The line the push server sends when something is queued for the user. */
	static final String NEW_NOTIFICATION = "{\"ct\":1,\"pl\":\"newNotification\"}";

	Application app;

	@Before
	public void phone() throws Exception {
		JobTestSupport.server();
		app = (Application) context();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.CAMERA);
		// the SIP service as MainActivity starts it, and the binder Android hands to those who bind to it
		SipService sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.onBind(null));
	}

	/** Ends the SIP library (a call still going is hung up) and lets its last events reach this test's screens. */
	@After
	public void endSipLibrary() throws Exception {
		SipService.currentCall = null;
		SipObserver.deinit();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idle();
		}
		MyApp.setConferenceRoomId("");
	}

	@Test
	public void aVoiceCallFromTheChatRingsTheCalleeConnectsOverSipAndTheCalleesHangupEndsItIntoTheLog() throws Exception {
		String a = "+4915118000001", b = "+4915118000002";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", b)).setup();

		shadowOf(chat.get()).clickMenuItem(R.id.action_call);

		// b's phone is told to ring, and a dials the reserved room
		JSONObject start = operation(b, bSession, "start");
		assertEquals(a, start.getString("caller"));
		assertEquals(0, start.getInt("callType"));
		String room = start.getString("conferenceRoomId");
		waitFor(() -> SipService.currentCall != null
				&& SipService.currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
		assertEquals("sip:" + room + "@sip.example;transport=tls", SipService.currentCall.getInfo().getRemoteUri());
		assertNotNull(chat.get().getCallingFragment());

		// b answers; a's push channel brings the make: the call is on, the timer runs
		ok(call(CHAT, "makeVoipCall", session(bSession).put("conferenceRoomId", room).put("caller", a).put("callee", b)));
		push(a);
		TextView duration = chat.get().getCallingFragment().getRootView().findViewById(R.id.duration);
		waitFor(() -> duration.getText().toString().startsWith("00:00:"));

		// b hangs up: a's call ends, the SIP call too, and the call is in the log
		ok(call(CHAT, "hangupVoipCall", session(bSession).put("conferenceRoomId", room).put("source", b).put("destination", a)));
		push(a);
		waitFor(() -> chat.get().getCallingFragment() == null && SipService.currentCall == null);
		ViewCallLog log = assertLogged(b, 3);

		// the main screen's recent calls list it too
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_RECENT_POSITION);
		idle();
		ListView recents = ((Recents) main.findFragmentByPosition(DrawerLayoutContainer.TAB_RECENT_POSITION)).getListView();
		waitFor(() -> recents.getAdapter() != null && recents.getAdapter().getCount() == 1);

		// calling back from the call log opens the chat in a new call to b
		log.findViewById(R.id.call_friend).performClick();
		JobTestSupport.next(app, ChatActivity.class);
		waitFor(() -> !operation(b, bSession, "start").getString("conferenceRoomId").equals(room));
		waitFor(() -> SipService.currentCall != null
				&& SipService.currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
	}

	@Test
	public void aVideoCallIsAnsweredOnTheIncomingCallScreenRunsWithVideoAndTheCalleesHangupEndsItForBoth() throws Exception {
		String a = "+4915118000011", b = "+4915118000012";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		String room = ring(b, bSession, a, 1);

		IncomingCallActivity incoming = JobTestSupport.next(app, IncomingCallActivity.class);
		assertEquals(View.VISIBLE, incoming.findViewById(R.id.video_call).getVisibility());
		incoming.findViewById(R.id.answer_call).performClick();

		// b hears that a answered; a's chat opens in the call and dials the room with video
		assertEquals(a, operation(b, bSession, "make").getString("callee"));
		ChatActivity chat = JobTestSupport.next(app, ChatActivity.class);
		waitFor(() -> SipService.currentCall != null
				&& SipService.currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
		assertEquals("sip:" + room + "@sip.example;transport=tls", SipService.currentCall.getInfo().getRemoteUri());
		assertEquals(pjmedia_type.PJMEDIA_TYPE_VIDEO, SipService.currentCall.getInfo().getMedia().get(1).getType());
		assertNotNull(chat.findViewById(R.id.parentSurface)); // the video call screen

		// a hangs up: b is told, a's SIP call ends, and the answered call is in the log
		chat.getCallingFragment().getRootView().findViewById(R.id.drop_call).performClick();
		assertEquals(a, operation(b, bSession, "hangup").getString("caller"));
		waitFor(() -> SipService.currentCall == null && chat.getCallingFragment() == null);
		assertLogged(b, 4);
	}

	@Test
	public void theCallerHangingUpBeforeAnAnswerEndsTheRingingForTheCallee() throws Exception {
		String a = "+4915118000041", b = "+4915118000042";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", b)).setup().get();
		shadowOf(chat).clickMenuItem(R.id.action_call);
		String room = operation(b, bSession, "start").getString("conferenceRoomId");
		waitFor(() -> SipService.currentCall != null);

		chat.getCallingFragment().getRootView().findViewById(R.id.drop_call).performClick();
		JSONObject hangup = operation(b, bSession, "hangup");
		assertEquals(a, hangup.getString("caller"));
		assertEquals(room, hangup.getString("conferenceRoomId"));
		waitFor(() -> SipService.currentCall == null);
		assertLogged(b, 3);
	}

	@Test
	public void aMutedCallStaysMutedWhenTheCallScreenIsBuiltAgain() throws Exception {
		String a = "+4915118000061", b = "+4915118000062";
		ChatJobsTest.withContact(a, b);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", b)).setup();
		shadowOf(chat.get()).clickMenuItem(R.id.action_call);
		waitFor(() -> SipService.currentCall != null
				&& SipService.currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		// a mutes, goes to the chat and back to the call: the call screen is built anew, the microphone stays muted
		View screen = chat.get().getCallingFragment().getRootView();
		screen.findViewById(R.id.img_mic).performClick();
		assertTrue(audio.isMicrophoneMute());
		screen.findViewById(R.id.tv_chat).performClick();
		idle();
		shadowOf(chat.get()).clickMenuItem(R.id.action_call);
		idle();
		assertTrue(chat.get().getCallingFragment().isVisible() && chat.get().getCallingFragment().getRootView() != screen);
		assertTrue(audio.isMicrophoneMute());
	}

	@Test
	public void aRejectedCallHangsUpTheCallerAndBusyStrangerOrWithdrawnCallsDoNotRing() throws Exception {
		String a = "+4915118000021", b = "+4915118000022", c = "+4915118000023";
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = ChatJobsTest.peer(b), cSession = ChatJobsTest.peer(c);
		ChatJobsTest.addContact(b);

		// during a cellular call the caller hears busy
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		idle();
		ring(b, bSession, a, 0);
		assertEquals(a, operation(b, bSession, "busy").getString("callee"));
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();

		// a call withdrawn before a's phone fetched it does not ring
		JSONObject reserved = call(CHAT, "reserveConferenceRoom", session(bSession).put("caller", b).put("callee", a).put("type", 0));
		String room = reserved.getJSONObject("returnValue").getString("roomId");
		ok(call(CHAT, "startVoipCall", session(bSession).put("conferenceRoomId", room).put("caller", b).put("callee", a).put("callType", 0)));
		ok(call(CHAT, "hangupAll", session(bSession).put("conferenceRoomId", room).put("source", b).put("contacts", new JSONArray())));
		push(a);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// a voice call rejected on the incoming call screen: the caller is hung up, the log has it
		ring(b, bSession, a, 0);
		IncomingCallActivity incoming = JobTestSupport.next(app, IncomingCallActivity.class);
		assertEquals(View.INVISIBLE, incoming.findViewById(R.id.video_call).getVisibility());
		incoming.findViewById(R.id.drop_call).performClick();
		assertTrue(incoming.isFinishing());
		assertEquals(a, operation(b, bSession, "hangup").getString("caller"));
		assertLogged(b, 1);

		// calls are taken from contacts only (the default): a stranger's call is refused unseen
		ring(c, cSession, a, 0);
		assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).create().get().isFinishing());
		assertEquals(a, operation(c, cSession, "hangup").getString("caller"));
	}

	@Test
	public void theRingingScreenIgnoresAnotherRoomsHangupAndClosesOnItsOwn() throws Exception {
		String a = "+4915118000051", b = "+4915118000052", c = "+4915118000053";
		JSONObject bSession = ChatJobsTest.withContact(a, b), cSession = ChatJobsTest.peer(c);
		String room = ring(b, bSession, a, 0);
		IncomingCallActivity incoming = JobTestSupport.next(app, IncomingCallActivity.class);

		// c's call, withdrawn before a's phone fetched it: its hangup leaves b's call ringing
		JSONObject reserved = call(CHAT, "reserveConferenceRoom", session(cSession).put("caller", c).put("callee", a).put("type", 0));
		String other = reserved.getJSONObject("returnValue").getString("roomId");
		ok(call(CHAT, "startVoipCall", session(cSession).put("conferenceRoomId", other).put("caller", c).put("callee", a).put("callType", 0)));
		ok(call(CHAT, "hangupAll", session(cSession).put("conferenceRoomId", other).put("source", c).put("contacts", new JSONArray())));
		push(a);
		idle();
		assertTrue(!incoming.isFinishing());

		// b hangs up: the ringing screen closes
		ok(call(CHAT, "hangupVoipCall", session(bSession).put("conferenceRoomId", room).put("source", b).put("destination", a)));
		push(a);
		waitFor(() -> incoming.isFinishing());
	}

	@Test
	public void aCallTheServerRefusesClosesTheCallScreenAndOfflineNoCallIsTried() throws Exception {
		String a = "+4915118000031", d = "+4915118000032";
		JSONObject dSession = ChatJobsTest.withContact(a, d);
		ok(call(CHAT, "setPrivacySettings", session(dSession).put("voipPermission", "2"))); // d takes calls from no one
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", d)).setup().get();

		shadowOf(chat).clickMenuItem(R.id.action_call);
		assertNotNull(chat.getCallingFragment());
		waitFor(() -> chat.getCallingFragment() == null);
		assertTrue(!chat.getChatFragment().getCallingState());
		assertNull(SipService.currentCall);
		assertEquals(0, call(CHAT, "getNotificationsWithHash", session(dSession).put("maxNotifications", "100")
				.put("lastNotificationId", "0").put("from", d)).getJSONObject("returnValue").getJSONArray("notifications").length());

		// offline: the connection error is shown and no call is started
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(chat).clickMenuItem(R.id.action_video_call);
		idle();
		assertEquals(app.getString(R.string.connection_error),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertNull(chat.getCallingFragment());
	}

	@Test
	@Config(qualifiers = "h900dp") // room for both rows
	public void callsOnDifferentDaysAreSeparateRowsOfTheRecentCallsWithTheirOwnDates() throws Exception {
		String a = "+4915118000051", b = "+4915118000052";
		JobTestSupport.newPhone(); // a database of this test's calls only: the recent calls list shows every contact's
		ChatJobsTest.withContact(a, b);
		java.util.Date twoDaysAgo = new java.util.Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		RecentTableDAO.AddMissedCallToRecent(app, b, 2, twoDaysAgo); // as a missed-call notification logs it
		RecentTableDAO.AddCallToRecent(app, b, 2, 0L); // as the incoming call screen logs a missed call today
		try {
			DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
			ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_RECENT_POSITION);
			idle();
			ListView recents = ((Recents) main.findFragmentByPosition(DrawerLayoutContainer.TAB_RECENT_POSITION)).getListView();
			waitFor(() -> recents.getAdapter() != null && recents.getAdapter().getCount() > 0);
			assertEquals(2, recents.getChildCount()); // one row per day, newest first
			java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("MM/dd");
			assertEquals(day.format(new java.util.Date()), ((TextView) recents.getChildAt(0).findViewById(R.id.textViewDate)).getText().toString());
			assertEquals(day.format(twoDaysAgo), ((TextView) recents.getChildAt(1).findViewById(R.id.textViewDate)).getText().toString());
		} finally {
			RecentTableDAO.deleteRecentRecordByStatus(2, b, app); // the later tests' recent calls lists start empty
		}
	}

	/** An incoming call checked with the server (SendValidateCall): valid for the parties of an open room only. */
	@Test
	public void aCallIsValidForThePartiesOfAnOpenRoomOnly() throws Exception {
		String a = "+4915118000041", b = "+4915118000042";
		JSONObject bSession = ChatJobsTest.withContact(a, b);
		JSONObject reply = call(CHAT, "reserveConferenceRoom", session(bSession).put("caller", b).put("callee", a).put("type", 0));
		String room = reply.getJSONObject("returnValue").getString("roomId");
		ok(call(CHAT, "startVoipCall", session(bSession).put("conferenceRoomId", room).put("caller", b).put("callee", a).put("callType", 0)));
		SendValidateCall validate = new SendValidateCall(app);
		assertEquals("success", validate.validateCall(room, b));
		assertEquals("success", validate.validateCall(room, a));
		assertEquals("ERROR", validate.validateCall(room, "+4915118000043"));
		ok(call(CHAT, "hangupAll", session(bSession).put("conferenceRoomId", room).put("source", b).put("contacts", new JSONArray())));
		assertEquals("ERROR", validate.validateCall(room, b));
	}

	// ---------------------------------------------------------------- helpers

	/** The caller's phone reserves a room and rings the callee (callType 1 = video); the callee's push channel brings it. */
	static String ring(String caller, JSONObject s, String callee, int callType) throws Exception {
		JSONObject reply = call(CHAT, "reserveConferenceRoom", session(s).put("caller", caller).put("callee", callee).put("type", 0));
		ok(reply);
		String room = reply.getJSONObject("returnValue").getString("roomId");
		ok(call(CHAT, "startVoipCall", session(s).put("conferenceRoomId", room).put("caller", caller)
				.put("callee", callee).put("callType", callType)));
		push(callee);
		idle();
		return room;
	}

	/**
	 * JobTestSupport.waitFor, except for one fault of the host: the SIP service sends its ordered SIP_RESPONSE
	 * broadcasts from its own thread, and two sent at once (the engine's CONNECTING and CONFIRMED) reach one
	 * receiver, each after the receiver ran, Robolectric finishing the same pending result twice. Android
	 * queues ordered broadcasts one after the other.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	static void idle() {
		for (;;) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			} catch (IllegalStateException e) {
				if (!"Broadcast already finished".equals(e.getMessage()))
					throw e;
			}
		}
	}

	/** The push server's line reaches the app's command processor, which fetches and applies the notifications. */
	static void push(String own) {
		PushCommandProcess.ProcessMessageCommand(NEW_NOTIFICATION, context(), own);
	}

	/** The newest call operation named so in the user's notifications, fetched as the other phone fetches them. */
	static JSONObject operation(String phone, JSONObject s, String name) throws Exception {
		JSONObject[] found = new JSONObject[1];
		waitFor(() -> {
			JSONArray list = call(CHAT, "getNotificationsWithHash", session(s).put("maxNotifications", "100")
					.put("lastNotificationId", "0").put("from", phone)).getJSONObject("returnValue").getJSONArray("notifications");
			for (int i = 0; i < list.length(); i++) {
				JSONObject n = list.getJSONObject(i);
				JSONObject op = n.getJSONObject("body").optJSONObject("ns2.VoipCallOperation");
				if (n.getInt("type") == 15 && op != null && op.getString("operation").equals(name))
					found[0] = op;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static JSONObject session(JSONObject s) throws Exception {
		return ChatJobsTest.session(s);
	}

	static void ok(JSONObject reply) throws Exception {
		assertEquals(reply.toString(), "0", reply.get("errorCode").toString());
	}

	/** The contact's call log screen lists the call with the status the app gave it (recents table). */
	ViewCallLog assertLogged(String contact, int status) {
		List<RecentTableBean> rows = RecentTableDAO.getLogsWithFilter(app, contact, 0);
		assertEquals(1, rows.size());
		assertEquals(status, rows.get(0).getStatus());
		ViewCallLog log = Robolectric.buildActivity(ViewCallLog.class,
				new Intent(app, ViewCallLog.class).putExtra("contactPhoneNumber", contact)).setup().get();
		assertEquals(1, ((ListView) log.findViewById(R.id.contact_list_call_log)).getAdapter().getCount());
		return log;
	}
}
