package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import anas.chat.client.JsonServiceClient;

import com.brarobex.pushservice.AnasPushClient;
import com.brarobex.pushservice.MessageListener;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.DownloadCredential;
import com.util.serverconnections.SyncRequest;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's request classes against the server replacement, started in-process on the app's
 * ports; the host names resolve through -Djdk.net.hosts.file=stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplacementServerTest {

	static ServerState server;

	/** The app's JSON request class ({action:{...}} over the pinned HTTPS client) for one service. */
	static class Service extends JsonServiceClient {
		Service(String url) throws Exception {
			super(url, false, true);
		}

		JSONObject call(String action, JSONObject request) throws Exception {
			return sendRequest(action, request);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ReplacementServer.stop();
	}

	@Test
	public void numbersRegisterLogInAndAMessageIsPushedFetchedAndAcknowledged() throws Exception {
		String a = "+4915110000001", b = "+4915110000002";
		JSONObject aCredentials = register(a), bCredentials = register(b);
		JSONObject aLogin = login(a, aCredentials), bLogin = login(b, bCredentials);
		Service chat = new Service("https://" + aCredentials.getString("chatSubdomain") + ":8443/ChatWebservice/");

		// b listens on the push channel with the app's push client
		final BlockingQueue<String> pushed = new LinkedBlockingQueue<String>();
		final AnasPushClient push = new AnasPushClient();
		push.setSenderId(ApplicationStatics.ANAS_SENDER_ID);
		push.setRegisterationId(b);
		push.setSessionId(bLogin.getString("sessionId"));
		push.setServerHost(bCredentials.getString("pushServerDomain"));
		push.setServerPort(Integer.parseInt(bCredentials.getString("pushServerPort")));
		push.setContext(context());
		push.setMessageListener(new MessageListener() {
			public void onConnect(AnasPushClient client) {}
			public void onMessage(AnasPushClient client, String message) { pushed.add(message); }
			public void onError(AnasPushClient client, Throwable cause) {}
			public void onDisconnect(AnasPushClient client) {}
		});
		Thread pushThread = new Thread(new Runnable() {
			public void run() {
				push.connectAndWait(false);
			}
		});
		pushThread.setDaemon(true);
		pushThread.start();
		assertEquals(0, new JSONObject(pushed.poll(30, TimeUnit.SECONDS)).getInt("res"));

		// a adds b to the contacts through the app's sync request
		PresistanceStore store = new PresistanceStore(context());
		store.setChatSubDomain(aCredentials.getString("chatSubdomain"));
		store.setServerDirectoryVersion(-1L);
		new SharedPresistanceStore(context()).setSessionId(aLogin.getString("sessionId"));
		String synced = new SyncRequest(context()).SendSyncRequest(
				new JSONArray().put(new JSONObject().put("phoneNumber", b)), new JSONArray(), "10000");
		JSONObject contact = new JSONObject(synced).getJSONObject("returnValue").getJSONArray("updatedContacts").getJSONObject(0);
		assertEquals(b, contact.getString("phoneNumber"));
		assertEquals(2, contact.getInt("contactType"));

		String messageId = UUID.randomUUID().toString();
		JSONObject record = new JSONObject().put("from", a).put("to", b).put("mediaType", 0).put("destType", 0)
				.put("messageBody", "hello b").put("messageDate", "2024-05-01 10:00:00").put("messageId", messageId);
		JSONObject sent = chat.call("sendChatMessagesWithHash", withSession(aLogin)
				.put("messageRecords", new JSONArray().put(record)));
		assertEquals("0", sent.getString("errorCode"));
		assertEquals("newNotification", new JSONObject(pushed.poll(30, TimeUnit.SECONDS)).getString("pl"));

		JSONObject received = notifications(chat, b, bLogin, "0").getJSONObject(0);
		assertEquals(0, received.getInt("type"));
		JSONObject message = received.getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals("hello b", message.getString("messageBody"));
		assertEquals(a, message.getString("from"));
		assertEquals(b, message.getString("to"));

		// b acknowledges; a gets the delivered receipt, and b's fetched record is gone
		chat.call("sendReceivedNotificationsWithHash", withSession(bLogin).put("from", b)
				.put("contactPhoneNumbers", new JSONArray().put(a)).put("messageIds", new JSONArray().put(messageId)));
		JSONObject receipt = notifications(chat, a, aLogin, "0").getJSONObject(0);
		assertEquals(9, receipt.getInt("type"));
		assertEquals(messageId, receipt.getJSONObject("body").getJSONObject("ns2.MessageRecieved").getString("messageId"));
		assertEquals(0, notifications(chat, b, bLogin, received.getString("id")).length());

		push.DisableDisconnect();
		push.disconnect();
	}

	@Test
	public void aWrongVerificationCodeGetsNoCredentials() throws Exception {
		String c = "+4915110000003";
		createNewAccount(c);
		String code = server.verificationCode(c);
		String wrong = code.equals("00000") ? "11111" : "00000";

		// read as the SMS screen reads it: no returnValue means no credentials
		JSONObject refused = new JSONObject(downloadCredentials(wrong));
		assertNotEquals("0", refused.get("errorCode").toString());
		assertTrue(refused.isNull("returnValue"));

		JSONObject accepted = new JSONObject(downloadCredentials(code));
		assertEquals("chat.server.example", accepted.getJSONObject("returnValue").getString("chatSubdomain"));
		assertNotEquals("0", new Service("https://chat.server.example:8443/ChatWebservice/")
				.call("noSuchAction", new JSONObject()).getString("errorCode"));
	}

	static JSONObject register(String phone) throws Exception {
		createNewAccount(phone);
		JSONObject credentials = new JSONObject(downloadCredentials(server.verificationCode(phone))).getJSONObject("returnValue");
		JSONObject member = new Service("https://" + credentials.getString("chatSubdomain") + ":8443/WebAdminWebservice/")
				.call("registerMemberWithPhoneWithPartnerId", new JSONObject().put("registrationCode", server.registrationCode(""))
						.put("phoneNumber", phone).put("partnerId", ""));
		assertEquals("0", member.getString("errorCode"));
		return credentials;
	}

	static void createNewAccount(String phone) throws Exception {
		JSONObject reply = new Service("https://dev.registrar.example:8443/RegistrarWebservice/").call("createNewAccount",
				new JSONObject().put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("phoneNumber", phone)
						.put("notificationId", "").put("simId", UUID.randomUUID().toString()).put("countryCode", "DE"));
		assertEquals("SEND_SMS", reply.getJSONObject("returnValue").getJSONObject("newAccount").getString("uuid"));
		assertNotNull(server.verificationCode(phone));
	}

	/** The app's DownloadCredential request, run as the SMS screen runs it. */
	static String downloadCredentials(String code) throws Exception {
		final String[] result = new String[1];
		DownloadCredential request = new DownloadCredential(context());
		request.setDelegate(new DownloadCredential.DownloadCredentialDelegate() {
			public void PostExecute(String response) {
				result[0] = response;
			}
		});
		request.DownloadCredentialRequest(context(), code);
		for (long end = System.currentTimeMillis() + 30000; result[0] == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result[0];
	}

	static JSONObject login(String phone, JSONObject credentials) throws Exception {
		JSONObject reply = new Service("https://" + credentials.getString("chatSubdomain") + ":8443/ChatWebservice/").call("login2",
				new JSONObject().put("username", phone).put("password", credentials.getString("chatPassword"))
						.put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("pushNotificationId", "")
						.put("osType", "Android").put("deviceName", "test"));
		assertEquals("0", reply.getString("errorCode"));
		JSONObject session = reply.getJSONObject("returnValue");
		assertEquals(false, session.getBoolean("needsPin"));
		return session;
	}

	static JSONArray notifications(Service chat, String phone, JSONObject login, String lastId) throws Exception {
		JSONObject reply = chat.call("getNotificationsWithHash", withSession(login).put("maxNotifications", "100")
				.put("lastNotificationId", lastId).put("from", phone));
		assertEquals("0", reply.getString("errorCode"));
		return reply.getJSONObject("returnValue").getJSONArray("notifications");
	}

	static JSONObject withSession(JSONObject login) throws Exception {
		return new JSONObject().put("sessionId", login.getString("sessionId")).put("sessionHash", login.getString("hash"));
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
