/*
 * Calls the app's own request classes against the in-process server replacement, started once for
 * the whole class. Sign-up runs from the number to the SMS code, the registration code and the
 * chat login. One account then listens on the push channel while the other sends it a text, which
 * is fetched and acknowledged. A second test checks that a wrong SMS code leaves no credentials
 * behind. The app's stores hold one account at a time, so the first test saves b's session and
 * hash and writes them back after a has signed up. waitFor idles the main looper, where the
 * AsyncTask delegates deliver.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.brarobex.pushservice.AnasPushClient;
import com.brarobex.pushservice.MessageListener;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.ChatServerNotifications;
import com.util.serverconnections.DownloadCredential;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.NumberVerification;
import com.util.serverconnections.SendChatMessage;
import com.util.serverconnections.SendReceivedNotification;
import com.util.serverconnections.VerifyRegistrationCode;
import com.velverex.SettingsActivity;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's request classes, called as its screens call them, against the server replacement
 * started in-process on the app's ports; the host names resolve through -Djdk.net.hosts.file=stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplacementServerTest {

	/**
	 * Set by startServer and read by the tests for verification and registration codes and for the
	 * delivered flag of messages.
	 */
	static ServerState server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ReplacementServer.stop();
	}

	@Test
	public void numbersSignUpAndAMessageIsPushedFetchedAndAcknowledged() throws Exception {
		String a = "+4915110000001", b = "+4915110000002";
		PresistanceStore store = new PresistanceStore(context());
		SharedPresistanceStore shared = new SharedPresistanceStore(context());

		// b signs up and listens on the push channel with the app's push client
		signUp(b);
		// signUp overwrites the stores, so b's session and hash are kept here before a signs up.
		String bSession = shared.getSessionId(), bHash = store.getAuthenticationHash();
		// The push listener runs on the push thread, and the queue hands its messages to the test
		// thread.
		final BlockingQueue<String> pushed = new LinkedBlockingQueue<String>();
		final AnasPushClient push = new AnasPushClient();
		push.setSenderId(ApplicationStatics.ANAS_SENDER_ID);
		push.setRegisterationId(b);
		push.setSessionId(bSession);
		push.setServerHost(store.getPushServerDomain());
		push.setServerPort(store.getPushServerPort());
		push.setContext(context());
		push.setMessageListener(new MessageListener() {
			public void onConnect(AnasPushClient client) {}
			public void onMessage(AnasPushClient client, String message) { pushed.add(message); }
			public void onError(AnasPushClient client, Throwable cause) {}
			public void onDisconnect(AnasPushClient client) {}
		});
		// connectAndWait blocks, so it runs on a daemon thread that does not keep the JVM alive.
		Thread pushThread = new Thread(() -> push.connectAndWait(false));
		pushThread.setDaemon(true);
		pushThread.start();
		// Waits up to 30 s for the first push message, the connect reply with res 0.
		assertEquals(0, new JSONObject(pushed.poll(30, TimeUnit.SECONDS)).getInt("res"));

		// a signs up and sends b a text as ChatFragment builds it and PendingMessages sends it
		signUp(a);
		ChatRoomBean text = new ChatRoomBean();
		// After a's sign-up, the store's number is a's.
		text.setMessageFrom(store.getInternationalPhoneNumber());
		text.setMessageTo(b);
		text.setMediaType(0);
		text.setMessageText("hello b");
		text.setMessageDate(new Date());
		text.setMessageID(UUID.randomUUID().toString());
		text.setDestType(0);
		SendChatMessage sender = new SendChatMessage(context());
		// sendBulkMessage returns the raw reply; processReturn accepts it, and its returnValue
		// parses as a date.
		String sent = sender.sendBulkMessage(Collections.singletonList(text));
		assertTrue(sender.processReturn(sent));
		assertNotNull(ApplicationStatics.convertStringToDate(new JSONObject(sent).getString("returnValue")));
		// The send makes the server push newNotification to b.
		assertEquals("newNotification", new JSONObject(pushed.poll(30, TimeUnit.SECONDS)).getString("pl"));

		// back on b's login, b fetches it as NotificationsProcess reads it and acknowledges it
		store.setInternationalPhoneNumber(b);
		shared.setSessionId(bSession);
		store.setAuthenticationHash(bHash);
		// The first notification is b's message, whose body is JSON holding the message under
		// ns2.ReceivedChatMessage as a further JSON string, hence the two parses.
		JSONObject received = new JSONObject(new ChatServerNotifications(context()).getNotifications())
				.getJSONObject("returnValue").getJSONArray("notifications").getJSONObject(0);
		assertEquals(0, received.getInt("type"));
		JSONObject message = new JSONObject(new JSONObject(received.getString("body")).getString("ns2.ReceivedChatMessage"));
		assertEquals("hello b", message.getString("messageBody"));
		assertEquals(a, message.getString("from"));
		assertEquals(b, message.getString("to"));
		assertEquals(text.getMessageID(), message.getString("messageId"));
		ChatRoomBean got = new ChatRoomBean();
		got.setMessageFrom(message.getString("from"));
		got.setMessageID(message.getString("messageId"));
		// The acknowledgement carries only the sender and the message id.
		String ack = new SendReceivedNotification(context()).sendMessages(Collections.singletonList(got));
		assertEquals("0", new JSONObject(ack).get("errorCode").toString());
		// The server marks the message as delivered only after the acknowledgement.
		assertTrue(server.messages.get(text.getMessageID()).delivered);

		push.DisableDisconnect();
		push.disconnect();
	}

	@Test
	public void aWrongVerificationCodeStoresNoCredentials() throws Exception {
		String c = "+4915110000003";
		createNewAccount(c);
		String code = server.verificationCode(c);

		// the SMS screen stores credentials only from a reply with a returnValue
		assertFalse(storeCredentials(downloadCredentials(code.equals("00000") ? "11111" : "00000")));
		// The refused reply stored nothing, so the chat subdomain is still empty.
		assertEquals("", new PresistanceStore(context()).getChatSubDomain());
		assertTrue(storeCredentials(downloadCredentials(code)));
		assertEquals(ServerState.CHAT_HOST, new PresistanceStore(context()).getChatSubDomain());
	}

	/** Sign-up as the screens run it: number, SMS code, registration code, then SetupAccountWithChatServer's login2. */
	static void signUp(String phone) throws Exception {
		createNewAccount(phone);
		assertTrue(storeCredentials(downloadCredentials(server.verificationCode(phone))));
		final Boolean[] member = new Boolean[1];
		VerifyRegistrationCode verify = new VerifyRegistrationCode(activity());
		verify.setDelegate(result -> member[0] = result);
		// The registration code is taken from the server state, and member becomes true when the
		// number is accepted.
		verify.VerifyRegistrationCode(phone, server.registrationCode(""), "");
		waitFor(() -> member[0] != null);
		assertTrue(member[0]);
		// No PIN has been set, so the login with the stored PIN succeeds without asking for one.
		String login = new LoginWithChatServer(context()).Login(SettingsActivity.getPin(context()));
		assertEquals("0", new JSONObject(login).get("errorCode").toString());
		assertFalse(LoginWithChatServer.isPinNeeded(login));
	}

	/** VerifyPhoneNumberActivity: the number is stored, then sent; the registrar sends the SMS itself. */
	static void createNewAccount(String phone) throws Exception {
		// The number is stored before the request is sent.
		new PresistanceStore(context()).setInternationalPhoneNumber(phone);
		final String[] reply = new String[1];
		new NumberVerification(res -> reply[0] = res).SendCreateNewAccount(activity(), phone, "DE", false);
		waitFor(() -> reply[0] != null);
		JSONObject returnValue = new JSONObject(new JSONObject(reply[0]).get("returnValue").toString());
		assertEquals("SEND_SMS", returnValue.getJSONObject("newAccount").getString("uuid"));
	}

	/** SMSVerification's DownloadCredential request with the typed code. */
	static String downloadCredentials(String code) throws Exception {
		final String[] result = new String[1];
		DownloadCredential request = new DownloadCredential(context());
		request.setDelegate(response -> result[0] = response);
		request.DownloadCredentialRequest(context(), code);
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** What SMSVerification's delegate stores from the reply; true when it had credentials. */
	static boolean storeCredentials(String result) throws Exception {
		JSONObject json = new JSONObject(result);
		// get throws a JSONException when errorCode is absent, so a reply without it fails the
		// test.
		json.get("errorCode");
		// isNull is true both for a missing returnValue and for a JSON null.
		if (json.isNull("returnValue"))
			return false;
		// Passing returnValue through toString and parsing it again handles it whether it arrives
		// as an object or as a JSON string.
		JSONObject returnValue = new JSONObject(json.get("returnValue").toString());
		PresistanceStore store = new PresistanceStore(context());
		store.setChatSubDomain(returnValue.getString("chatSubdomain"));
		store.setChatPassword(returnValue.getString("chatPassword"));
		store.setSipPassword(returnValue.getString("sipPassword"));
		store.setSipSuffix(returnValue.getString("sipSuffix"));
		store.setSipSubDomain(returnValue.getString("sipSubdomain"));
		store.setPushServerDomain(returnValue.getString("pushServerDomain"));
		// The port arrives as a string and is parsed; a value that is not numeric throws.
		store.setPushServerPort(Integer.parseInt(returnValue.getString("pushServerPort")));
		return true;
	}

	/** The screen the registrar and registration code requests are sent from, allowed to read the phone state. */
	static Activity activity() {
		// The permission is granted before the activity is built, so the requests can read the
		// phone state.
		shadowOf(context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (where the AsyncTasks deliver) until the condition holds, 30 s at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one that already holds returns at once. Otherwise
		// each round fails the test after 30 s, runs the main looper's pending tasks, then sleeps
		// 20 ms.
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
