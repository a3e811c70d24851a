/*
 * Drives the app's location and live-location flows end to end under Robolectric: each test starts
 * from the fresh phone that phone() prepares, clicks through the chat, send-location,
 * share-live-location and received-live-location screens, and checks both what the chat server
 * notifies the peer and what the location server answers to querySharedLocation. Under Robolectric
 * a started activity is only recorded, so each test builds it from the recorded intent and hands
 * its result back with receiveResult, innermost screen first. The helpers at the end simulate a
 * GPS fix, grant the permissions the attachment panel asks for, and hand queued FCM messages to
 * the app's service. They also read a share back as a receiving device would. A fix must be
 * simulated before a share is sent, or the share screen refuses with a toast.
 */
package jobs;

import static jobs.ChatJobsTest.addContact;
import static jobs.ChatJobsTest.openChat;
import static jobs.ChatJobsTest.peer;
import static jobs.ChatJobsTest.waitForNotifications;
import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.As7ab.R;
import com.brarobex.ReceivedLiveLocationActivity;
import com.brarobex.ShareLiveLocationActivity;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.attachment.SendLocationActivity;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.ChatRoomDAO;
import com.google.android.gms.maps.model.Marker;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.weldetro.FcmMessagingService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;
import stubs.server.ServerState;

/** Job 16: location and live location, from the chat screen the contacts list opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LocationJobTest {

	/**
	 * Base address of the location server's web service, passed to call() for creating, updating,
	 * cancelling and querying shares; its host is what the first test expects as the live
	 * message's "subdomain".
	 */
	static final String LOCATION = "https://location.server.example:8443/SharedLocationWebservice/";

	/**
	 * The test server's state for this phone, set before each test; deliverFcm takes the push
	 * messages queued for this device from it.
	 */
	ServerState server;

	@Before
	public void phone() throws Exception {
		JobTestSupport.newPhone();
		server = JobTestSupport.server();
		// the device: Google Maps installed, GPS on
		PackageInfo maps = new PackageInfo();
		// A package record under the maps app's name is registered with the shadow package
		// manager, so lookups for that package succeed.
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(context().getPackageManager()).installPackage(maps);
		// GPS is turned on both in the location manager's shadow and in the secure setting; the
		// third test empties the setting to model location services being off, so both start
		// enabled here.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, LocationManager.GPS_PROVIDER);
	}

	@Test
	public void aLocationAndALiveLocationAreSentTheSharerMovesAndStopsSharing() throws Exception {
		String a = "+4915119000001", b = "+4915119000002";
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = peer(b);
		addContact(b);
		// The fix is simulated before the chat opens, so a position already exists when
		// SendLocationActivity starts.
		moveTo(24.7136, 46.6753);
		ChatActivity chat = openChat(b);

		// attachment, location: the user grants the location permissions asked for
		IntentForResult pick = pickLocation(chat);
		// Built from the recorded intent, because the chat's start of this screen was only
		// recorded, not run.
		SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, pick.intent).setup().get();
		send.findViewById(R.id.send_location_send).performClick();
		// Feeding the send screen's result back to the chat is what makes the chat send the
		// location message.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		JSONObject sent = waitForNotifications(b, bSession, 1).getJSONObject(0).getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals(3, sent.getInt("mediaType"));
		// moveTo took latitude 24.7136 and longitude 46.6753, so the body carries longitude first,
		// then latitude.
		assertEquals("46.6753,24.7136", sent.getString("messageBody"));

		// live location for 15 minutes: location server named by the chat server, share created, position sent
		pick = pickLocation(chat);
		send = Robolectric.buildActivity(SendLocationActivity.class, pick.intent).setup().get();
		send.findViewById(R.id.send_location_live).performClick();
		// The live button starts the share screen for a result, which again has to be built from
		// its recorded intent.
		IntentForResult live = shadowOf(send).getNextStartedActivityForResult();
		ShareLiveLocationActivity share = Robolectric.buildActivity(ShareLiveLocationActivity.class, live.intent).setup().get();
		share.findViewById(R.id.button_send_action).performClick();
		// Creating the share needs a server round trip, so the test waits until the screen
		// finishes itself before reading its result.
		waitFor(() -> share.isFinishing());
		// Results travel back one screen at a time: share to send screen, then send screen to
		// chat; the chat only sends the live message once both have arrived.
		shadowOf(send).receiveResult(live.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		shadowOf(chat).receiveResult(pick.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		JSONObject liveMessage = waitForNotifications(b, bSession, 2).getJSONObject(1).getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals(11, liveMessage.getInt("mediaType"));
		JSONObject shared = new JSONObject(liveMessage.getString("messageBody"));
		assertEquals("location.server.example", shared.getString("subdomain"));
		// Fifteen minutes is the period the share screen starts on, since nothing was stepped
		// here.
		assertEquals(15, shared.getInt("interval"));
		assertEquals(1, shared.getInt("running"));
		String key = shared.getString("key");
		// Read as a different receiving device, the share is active and at the longitude of the
		// first fix.
		JSONObject seen = query(key);
		assertTrue(seen.getBoolean("stillActive"));
		assertEquals(46.6753, seen.getDouble("lng"), 1e-6);

		// b's query asks a's device (FCM "UpdateLocation") for a fresh position: b sees it move
		moveTo(24.72, 46.68);
		deliverFcm();
		// Waits until the latitude passes 24.715, the midpoint between the first fix (24.7136) and
		// the new one (24.72), so only the pushed update can satisfy it.
		waitFor(() -> query(key).getDouble("lat") > 24.715);
		assertEquals(46.68, query(key).getDouble("lng"), 1e-6);

		// a stops sharing with the message's button
		ListView list = chat.findViewById(R.id.chat_list);
		// Two rows: the plain location message and the live one; the stop button sits on the
		// second.
		waitFor(() -> list.getChildCount() == 2);
		list.getChildAt(1).findViewById(R.id.actionBtn).performClick();
		waitFor(() -> !query(key).getBoolean("stillActive"));
		// The stored copy of the live message, at index 1 of the chat room's messages, must now
		// carry running 0.
		String id = ChatRoomDAO.getAllChatRoomMessages(b, context()).get(1).getMessageID();
		assertEquals(0, new JSONObject(ChatRoomDAO.getChatByMessageId(id, context()).getMessageText()).getInt("running"));
	}

	@Test
	public void aReceivedLiveLocationMovesOnTheMapAndShowsWhenItHasEnded() throws Exception {
		String a = "+4915119000011", b = "+4915119000012";
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = peer(b);
		addContact(b);
		// b's phone shares for an hour and sends the share to a as its app does
		String key = call(LOCATION, "createSharedLocation", new JSONObject().put("registrationId", "b-device")
				.put("sharedLocationMinutes", 60)).getJSONObject("returnValue").getString("accessKey");
		// peerUpdate takes longitude before latitude, so this places the peer at latitude 24.7136,
		// longitude 46.6753.
		peerUpdate(key, 46.6753, 24.7136);
		// Body and record are shaped like the ones the first test saw the app send: mediaType 11
		// with the share's JSON as the message body.
		JSONObject body = new JSONObject().put("interval", 60).put("key", key).put("comment", "on my way").put("running", 1)
				.put("subdomain", "location.server.example").put("location", "46.6753,24.7136");
		JSONObject record = new JSONObject().put("from", b).put("to", a).put("mediaType", 11).put("destType", 0)
				.put("messageBody", body.toString()).put("messageDate", utcNow()).put("messageId", java.util.UUID.randomUUID().toString());
		// errorCode "0" is the server's success answer.
		assertEquals("0", call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(bSession)
				.put("messageRecords", new org.json.JSONArray().put(record))).get("errorCode").toString());
		new StartNotificationService(context()); // run by the push channel's "newNotification"

		// a opens the chat and taps the map of the message: the screen asks the server at once
		ChatActivity chat = openChat(b);
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.map_view).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		ReceivedLiveLocationActivity view = Robolectric.buildActivity(ReceivedLiveLocationActivity.class, open).setup().get();
		// The last-updated text only appears after the screen's first answer from the location
		// server, so the marker is in place once it shows.
		waitFor(() -> view.findViewById(R.id.last_updated_text_view).getVisibility() == View.VISIBLE);
		assertEquals(24.7136, marker(view).getPosition().latitude, 1e-3);
		assertEquals(View.GONE, view.findViewById(R.id.ended_text_view).getVisibility());

		// b moves; the screen asks again every 30 seconds and the marker slides there
		peerUpdate(key, 46.70, 24.75);
		Thread.sleep(25000);
		// Both the wall-clock sleep and the 100 ms main-looper steps in each poll move time on,
		// letting the screen's next request and the marker's animation frames run.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return Math.abs(marker(view).getPosition().latitude - 24.75) < 0.002; // the last frame may overshoot a little
		});
		assertEquals(46.70, marker(view).getPosition().longitude, 0.002);
		// The first screen is finished before the same intent opens a second one.
		view.finish();

		// b stops sharing: the screen opened again says it has ended, and the message is marked so
		assertEquals("0", call(LOCATION, "cancelSharedLocation", new JSONObject().put("registrationId", "b-device")
				.put("sharedAccessKey", key)).get("errorCode").toString());
		ReceivedLiveLocationActivity again = Robolectric.buildActivity(ReceivedLiveLocationActivity.class, open).setup().get();
		waitFor(() -> again.findViewById(R.id.ended_text_view).getVisibility() == View.VISIBLE);
		// The ended text shows while the end-date text stays hidden, and the stored message's
		// running flag is set to 0.
		assertEquals(View.GONE, again.findViewById(R.id.end_date_text_view).getVisibility());
		assertEquals(0, new JSONObject(ChatRoomDAO.getChatByMessageId(record.getString("messageId"), context()).getMessageText()).getInt("running"));
		again.finish();
	}

	@Test
	public void theShareScreenStepsItsPeriodAndRefusesToShareWithoutAFixOrWithLocationOff() throws Exception {
		JobTestSupport.registerAndLogIn("+4915119000021");
		// Granted directly, since no chat screen asks for the permission in this test.
		shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShareLiveLocationActivity share = Robolectric.buildActivity(ShareLiveLocationActivity.class,
				new Intent(context(), ShareLiveLocationActivity.class).putExtra("ContactId", "+4915119000022")).setup().get();
		android.widget.RadioButton period = share.findViewById(R.id.rdBtnIncrement);
		// At fifteen minutes minus does nothing, the period's lower bound.
		share.findViewById(R.id.minus).performClick(); // fifteen minutes is the least
		assertEquals("For 15 minutes", period.getText().toString());
		// Three steps up go 15, 30, 45 and then one hour, shown as "For 1 hour" rather than 60
		// minutes.
		share.findViewById(R.id.plus).performClick();
		share.findViewById(R.id.plus).performClick();
		share.findViewById(R.id.plus).performClick(); // 45 minutes go on to an hour
		assertEquals("For 1 hour", period.getText().toString());
		share.findViewById(R.id.minus).performClick();
		assertEquals("For 45 minutes", period.getText().toString());

		// no fix yet: refused with a toast, nothing sent
		share.findViewById(R.id.button_send_action).performClick();
		assertEquals(share.getString(R.string.error_loading_your_location), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		// location services off: the user is asked to turn them on
		moveTo(24.7136, 46.6753);
		// An empty providers-allowed setting models location services being off while a fix
		// already exists.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
		share.findViewById(R.id.button_send_action).performClick();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(share.isFinishing());

		// on again: shared for the 45 minutes chosen
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, LocationManager.GPS_PROVIDER);
		share.findViewById(R.id.button_send_action).performClick();
		waitFor(() -> share.isFinishing());
		JSONObject localInfo = new JSONObject(shadowOf(share).getResultIntent().getStringExtra("localInfo"));
		assertEquals(45, localInfo.getInt("interval"));
		assertTrue(query(localInfo.getString("key")).getBoolean("stillActive"));

		// "always" overrides the period with the longest one
		ShareLiveLocationActivity always = Robolectric.buildActivity(ShareLiveLocationActivity.class,
				new Intent(context(), ShareLiveLocationActivity.class)).setup().get();
		((android.widget.RadioButton) always.findViewById(R.id.rdBtnAlways)).setChecked(true);
		always.findViewById(R.id.button_send_action).performClick();
		waitFor(() -> always.isFinishing());
		// The interval reported for "always" is the screen's MAX_LIVE_SHARE_PERIOD, whatever the
		// step buttons show.
		assertEquals(ShareLiveLocationActivity.MAX_LIVE_SHARE_PERIOD,
				new JSONObject(shadowOf(always).getResultIntent().getStringExtra("localInfo")).getInt("interval"));
	}

	@Test
	public void sharingFailsWithoutTheServerGoesOnAfterALoginElsewhereAndAFailedStopKeepsItRunning() throws Exception {
		String a = "+4915119000031", b = "+4915119000032";
		JobTestSupport.registerAndLogIn(a);
		peer(b);
		addContact(b);
		moveTo(24.7136, 46.6753);
		ChatActivity chat = openChat(b);
		IntentForResult pick = pickLocation(chat);
		// Built directly with the contact, not through the send screen; pick is only used to carry
		// the result back to the chat.
		ShareLiveLocationActivity share = Robolectric.buildActivity(ShareLiveLocationActivity.class,
				new Intent(context(), ShareLiveLocationActivity.class).putExtra("ContactId", b)).setup().get();

		// the server cannot be reached: told so, nothing shared
		ReplacementServer.setReachable(false);
		try {
			share.findViewById(R.id.button_send_action).performClick();
			waitFor(() -> share.getString(R.string.live_location_creation_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ReplacementServer.setReachable(true);
		}
		assertFalse(share.isFinishing());

		// the number logged in elsewhere ended this session: the app logs in again and shares
		assertEquals("0", call(ChatJobsTest.CHAT, "login2", new JSONObject().put("username", a)
				.put("password", new PresistanceStore(context()).getChatPassword()).put("clientVersionMajor", "1")
				.put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android").put("deviceName", "other"))
				.get("errorCode").toString());
		share.findViewById(R.id.button_send_action).performClick();
		waitFor(() -> share.isFinishing());
		// The result goes to the chat under the send-location request, so the chat sends the live
		// message.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		String key = new JSONObject(shadowOf(share).getResultIntent().getStringExtra("localInfo")).getString("key");
		assertTrue(query(key).getBoolean("stillActive"));

		// stopping while the server cannot be reached: told so, the share still runs
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getChildCount() == 1);
		// Unreachable again, now for the stop request from the message's button.
		ReplacementServer.setReachable(false);
		try {
			list.getChildAt(0).findViewById(R.id.actionBtn).performClick();
			waitFor(() -> share.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ReplacementServer.setReachable(true);
		}
		// The failed stop leaves the share active on the server and the stored message's running
		// flag at 1.
		assertTrue(query(key).getBoolean("stillActive"));
		String id = ChatRoomDAO.getAllChatRoomMessages(b, context()).get(0).getMessageID();
		assertEquals(1, new JSONObject(ChatRoomDAO.getChatByMessageId(id, context()).getMessageText()).getInt("running"));
	}

	// ------------------------------------------------------------------ the device and its carriers

	static LocationManager locationManager() {
		return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a GPS fix with 5 m accuracy stamped with the current time, and hands it to the shadow
	 * location manager, which passes it on to registered listeners.
	 */
	static void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(l);
	}

	/** The attachment panel's location item; the user grants the permissions it asks for. */
	static IntentForResult pickLocation(ChatActivity chat) {
		// Opens the attachment panel, then its location item.
		chat.findViewById(R.id.button_attachment_action).performClick();
		chat.findViewById(R.id.attach_location_layout).performClick();
		// A permission request is only recorded when the app asked; both location permissions are
		// then granted and the answer is fed back as granted, as the user would.
		if (shadowOf(chat).getLastRequestedPermission() != null) {
			shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode,
					shadowOf(chat).getLastRequestedPermission().requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		}
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// Whatever the permission path, the next activity started for a result must be
		// SendLocationActivity.
		assertEquals(SendLocationActivity.class.getName(), pick.intent.getComponent().getClassName());
		return pick;
	}

	/** Google's FCM carrier: the messages the server sent to this device's token, handed to the app's service. */
	void deliverFcm() {
		// Messages queued for this device's FCM token; at least one must be there, or the step
		// that expects a pushed update would wait in vain.
		List<Map<String, String>> messages = server.takeFcmMessages(new PresistanceStore(context()).getFCMRegisterationID());
		assertFalse(messages.isEmpty());
		for (Map<String, String> data : messages) {
			// Each message's data map becomes the extras of a messaging-event intent, which is
			// then passed to a freshly created FcmMessagingService through startCommand.
			Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
			for (Map.Entry<String, String> e : data.entrySet())
				intent.putExtra(e.getKey(), e.getValue());
			Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Current time formatted "yyyy-MM-dd HH:mm:ss" in UTC; the US locale keeps the digits ASCII.
	 */
	static String utcNow() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date());
	}

	/**
	 * Posts a new position for the peer's share as its device would; note longitude comes before
	 * latitude.
	 */
	static void peerUpdate(String key, double lng, double lat) throws Exception {
		assertEquals("0", call(LOCATION, "updateSharedLocation", new JSONObject().put("registrationId", "b-device")
				.put("sharedAccessKey", key).put("lng", lng).put("lat", lat)).get("errorCode").toString());
	}

	/**
	 * Reads the screen's private userMarker field by reflection to get the marker's position.
	 */
	static Marker marker(ReceivedLiveLocationActivity view) throws Exception {
		java.lang.reflect.Field f = ReceivedLiveLocationActivity.class.getDeclaredField("userMarker");
		f.setAccessible(true);
		return (Marker) f.get(view);
	}

	/** What a receiver's device gets for the key. */
	static JSONObject query(String key) throws Exception {
		// Asked under a receiver registration id distinct from the sharer's; a non-zero errorCode
		// fails the test, otherwise the returnValue (stillActive, lat, lng) is returned.
		JSONObject reply = call(LOCATION, "querySharedLocation",
				new JSONObject().put("registrationId", "receiver-device").put("sharedAccessKey", key));
		assertEquals("0", reply.get("errorCode").toString());
		return reply.getJSONObject("returnValue");
	}
}
