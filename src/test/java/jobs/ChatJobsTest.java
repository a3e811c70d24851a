/*
 * Drives the app's one-to-one chat screens under Robolectric against a replacement chat server,
 * and checks each action both in the local chat database and in what the peer fetches from the
 * server. Each test logs in this device's user and registers the peer through peer, which gives
 * the peer its own server session. It then adds the peer to the cached contacts through the app's
 * sync request, opens ChatActivity for that number and acts on its views. The peer's side is seen
 * only by polling getNotificationsWithHash through waitForNotifications, and the tests read that
 * list by position. Row actions go through select, which long-presses the last visible row and
 * returns the menu of the action mode held in the static ChatMessageLayout.mActionMode.
 */
package jobs;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.GeneralChatActivity;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.messageInfo.MessageInfoActivity;
import com.brarobex.pushservice.StartNotificationService;
import com.controller.ContactsSyncController;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.serverconnections.SyncRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;
import stubs.server.ServerState;

/** Job 7: one-to-one chat, from the chat screen the contacts list opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class ChatJobsTest extends JobTestSupport {

	/**
	 * Base address of the replacement server's chat web service; every direct server call in this
	 * class and in ContactsJobTest is addressed to it.
	 */
	public static final String CHAT = "https://chat.server.example:8443/ChatWebservice/";

	/**
	 * Runs before every test, so rows and contacts written by an earlier test cannot change the
	 * counts asserted here.
	 */
	@Before
	public void phone() throws Exception {
		JobTestSupport.newPhone(); // a database of this test's own
	}

	@Test
	public void aTextWithEmojiGoesToTheContactAndReceiptsAndTheReplyComeBack() throws Exception {
		// Each test uses its own pair of numbers, different from every other test's.
		String a = "+4915114000001", b = "+4915114000002";
		// withContact logs this device in as a and returns b's login reply, whose sessionId and
		// hash sign every call made as b.
		JSONObject bSession = withContact(a, b);

		// setup() takes the activity through create, start and resume; the contactPhoneNumber
		// extra names the chat partner.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(context(), ChatActivity.class).putExtra("contactPhoneNumber", b)).setup();
		EditText editor = chat.get().findViewById(R.id.etMessage);
		// The text ends in a surrogate pair, one emoji, so the comparison of the body b receives
		// checks that both halves survive the round trip.
		String text = "hello b \uD83D\uDE00";
		editor.setText(text);
		chat.get().findViewById(R.id.button_send_action).performClick();

		// b fetches it from the server
		JSONArray got = waitForNotifications(b, bSession, 1);
		// Each notification holds its payload under body, keyed by the payload's kind; a chat
		// message sits under ns2.ReceivedChatMessage.
		JSONObject message = got.getJSONObject(0).getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals(text, message.getString("messageBody"));
		// The id is the one the app gave the message; it is the key for the sender's local row in
		// ChatRoomDAO.
		String id = message.getString("messageId");
		// Waits for status 1 on a's row, the same value every send in this class waits for before
		// going on.
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus() == 1);

		// b's phone acknowledges and reads it; the push channel's "newNotification" runs the fetch
		receipt("sendReceivedNotificationsWithHash", b, bSession, a, id);
		// Each receipt is followed by its own fetch, so the status can be checked after each one
		// separately: 3 after the received receipt, 6 after the read receipt.
		new StartNotificationService(context());
		assertEquals(3, ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus());
		receipt("sendReadNotificationsWithHash", b, bSession, a, id);
		new StartNotificationService(context());
		assertEquals(6, ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus());
	}

	@Test
	public void aMessageWrittenWhileTheServerCannotBeReachedIsKeptAndResentWhenTheNetworkReturns() throws Exception {
		String a = "+4915114000021", b = "+4915114000022";
		JSONObject bSession = withContact(a, b);
		ChatActivity chat = openChat(b);

		// While this is false the replacement server refuses requests; the finally block makes it
		// reachable again even when a step throws, so later steps and tests can reach it.
		ReplacementServer.setReachable(false);
		try {
			((EditText) chat.findViewById(R.id.etMessage)).setText("written offline");
			chat.findViewById(R.id.button_send_action).performClick();
			Thread.sleep(2000); // the send attempt is refused at once
			JobTestSupport.waitFor(() -> true);
		} finally {
			ReplacementServer.setReachable(true);
		}
		List<ChatRoomBean> kept = ChatRoomDAO.getAllChatRoomMessages(b, context());
		// Exactly one row for b shows the failed send was stored once and was neither dropped nor
		// duplicated.
		assertEquals(1, kept.size());
		assertEquals(0, kept.get(0).getMessageStatus()); // pending

		// the network comes back: MyApp's NetworkBroadcastReceiver hands the pending rows to PendingMessages
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// kept.get(0) is the row read before the broadcast; its id is used to find the current row
		// after the resend.
		waitFor(() -> ChatRoomDAO.getChatByMessageId(kept.get(0).getMessageID(), context()).getMessageStatus() == 1);
		JSONObject message = waitForNotifications(b, bSession, 1).getJSONObject(0).getJSONObject("body")
				.getJSONObject("ns2.ReceivedChatMessage");
		assertEquals("written offline", message.getString("messageBody"));
		// b receives the stored id, so the resend uses the existing row and does not create a new
		// message.
		assertEquals(kept.get(0).getMessageID(), message.getString("messageId"));
	}

	@Test
	public void aMessageIsStarredFoundAmongStarredMessagesCopiedShownInMessageInfoAndDeleted() throws Exception {
		String a = "+4915114000041", b = "+4915114000042";
		JSONObject bSession = withContact(a, b);
		ChatActivity chat = openChat(b);
		((EditText) chat.findViewById(R.id.etMessage)).setText("star me");
		chat.findViewById(R.id.button_send_action).performClick();
		// The chat holds this single message, so index 0 is it.
		String id = ChatRoomDAO.getAllChatRoomMessages(b, context()).get(0).getMessageID();
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus() == 1);

		// long press selects the row; the action mode's star item stars it
		ListView list = chat.findViewById(R.id.chat_list);
		// performIdentifierAction runs the menu item as a tap on it would, with the selection made
		// by select.
		select(list).performIdentifierAction(R.id.menu_star, 0);
		// After starring, the row's star value is 1.
		assertEquals(1, ChatRoomDAO.getChatByMessageId(id, context()).getMessageStar());

		// the drawer's "Starred Messages" opens GeneralChatActivity with it
		GeneralChatActivity starred = Robolectric.buildActivity(GeneralChatActivity.class,
				new Intent(context(), GeneralChatActivity.class).putExtra("contactPhoneNumber", "Starred Messages")
						.putExtra("start_by_starred_messages", "1")).setup().get();
		ListView starredList = starred.findViewById(R.id.chat_list);
		// The starred list is filled asynchronously, so the count is read only once the adapter
		// exists and holds a row.
		waitFor(() -> starredList.getAdapter() != null && starredList.getAdapter().getCount() > 0);
		assertEquals(1, starredList.getAdapter().getCount());

		// copy puts the text on the clipboard
		select(list).performIdentifierAction(R.id.menu_copy, 0);
		ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("star me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// info opens MessageInfoActivity for the message
		select(list).performIdentifierAction(R.id.menu_info, 0);
		// getNextStartedActivity returns the intent ChatActivity started without running it; the
		// MessageInfoActivity is then built from that same intent to check that its list lays out.
		Intent info = shadowOf(chat).getNextStartedActivity();
		assertEquals(MessageInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(id, info.getStringExtra("msgId"));
		assertNotNull(Robolectric.buildActivity(MessageInfoActivity.class, info).setup().get().findViewById(R.id.message_info_lst));

		// delete for everyone: the row becomes a delete (media type 12) and b is sent it
		select(list).performIdentifierAction(R.id.menu_delete, 0);
		// The latest dialog is the delete choice shown by the delete item; its delete-for-everyone
		// view is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_for_everyone).performClick();
		// The delete is sent like a message, under the same id, so the row's status returns to 1
		// once it goes out.
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus() == 1);
		assertEquals(12, ChatRoomDAO.getChatByMessageId(id, context()).getMediaType());
		// b now has two notifications, the original message and then the delete, so the delete is
		// at index 1.
		JSONArray got = waitForNotifications(b, bSession, 2);
		JSONObject delete = got.getJSONObject(1).getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals(id, delete.getString("messageId"));
		assertEquals(12, delete.getInt("mediaType"));
	}

	@Test
	public void aMessageArrivingInTheOpenChatIsShownReadAndAnsweredWithAReply() throws Exception {
		String a = "+4915114000071", b = "+4915114000072";
		JSONObject bSession = withContact(a, b);
		ChatActivity chat = openChat(b);
		ListView list = chat.findViewById(R.id.chat_list);

		// A fresh random id, so no earlier row can match the incoming message.
		String id = java.util.UUID.randomUUID().toString();
		// The record is built as b's own client would send it, from b to a.
		JSONObject record = new JSONObject().put("from", b).put("to", a).put("mediaType", 0).put("destType", 0)
				.put("messageBody", "how are you?").put("messageDate", "2024-05-01 10:00:00").put("messageId", id);
		// Sent as b through the server; errorCode "0" is the success value every server call in
		// these tests checks.
		assertEquals("0", call(CHAT, "sendChatMessagesWithHash", session(bSession)
				.put("messageRecords", new JSONArray().put(record))).get("errorCode").toString());
		new StartNotificationService(context()); // run by the push channel's "newNotification"
		// Waits for both the adapter's single row and a laid-out child view, because select later
		// long-presses that view.
		waitFor(() -> list.getAdapter().getCount() == 1 && lastRow(list) != null);

		// shown in the open chat: b gets delivered and read receipts
		JSONArray receipts = waitForNotifications(b, bSession, 2);
		// The two notifications are expected in this order: type 9 first, then type 16, which
		// carries the incoming message's id under ns2.MessageRead.
		assertEquals(9, receipts.getJSONObject(0).getInt("type"));
		assertEquals(16, receipts.getJSONObject(1).getInt("type"));
		assertEquals(id, receipts.getJSONObject(1).getJSONObject("body").getJSONObject("ns2.MessageRead").getString("messageId"));

		// reply to it
		select(list).performIdentifierAction(R.id.menu_reply, 0);
		((EditText) chat.findViewById(R.id.etMessage)).setText("fine");
		chat.findViewById(R.id.button_send_action).performClick();
		// The reply is b's third notification, after the two receipts.
		JSONObject reply = waitForNotifications(b, bSession, 3).getJSONObject(2).getJSONObject("body")
				.getJSONObject("ns2.ReceivedChatMessage");
		// The reply goes out with media type 10, and its body holds both the typed answer and the
		// quoted original.
		assertEquals(10, reply.getInt("mediaType"));
		assertTrue(reply.getString("messageBody"), reply.getString("messageBody").contains("fine"));
		assertTrue(reply.getString("messageBody"), reply.getString("messageBody").contains("how are you?"));
	}

	@Test
	public void aMessageIsForwardedToAContactChosenInThePickerWhoseChatThenOpens() throws Exception {
		String a = "+4915114000081", b = "+4915114000082", c = "+4915114000083";
		// a logs in, b and c are registered peers; only c's session is kept because only c's
		// notifications are checked.
		JobTestSupport.registerAndLogIn(a);
		peer(b);
		JSONObject cSession = peer(c);
		addContact(b, "Bert");
		addContact(c, "Carla");
		ChatActivity chat = openChat(b);
		((EditText) chat.findViewById(R.id.etMessage)).setText("pass it on");
		chat.findViewById(R.id.button_send_action).performClick();
		ListView list = chat.findViewById(R.id.chat_list);

		// The forward item starts the contact picker; the test builds the picker from the started
		// intent itself.
		select(list).performIdentifierAction(R.id.menu_forward, 0);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChooseContactsUsingCheckBoxActivity.class.getName(), pick.getComponent().getClassName());
		ChooseContactsUsingCheckBoxActivity chooser = Robolectric.buildActivity(ChooseContactsUsingCheckBoxActivity.class, pick)
				.setup().get();
		ListView contacts = chooser.findViewById(R.id.contacts_list_chooser);
		// Two rows, one for each added contact.
		waitFor(() -> contacts.getChildCount() == 2);
		chooser.findViewById(R.id.action_accept_image).performClick(); // nothing chosen: refused, the picker stays
		assertFalse(chooser.isFinishing());
		// Each row's checkbox carries its contact's number as tag, so only c's box is clicked.
		for (int i = 0; i < contacts.getChildCount(); i++) {
			android.widget.CheckBox box = contacts.getChildAt(i).findViewById(R.id.cbSelectedContact);
			if (c.equals(box.getTag()))
				box.performClick();
		}
		chooser.findViewById(R.id.action_accept_image).performClick();
		// With one contact chosen the accept button finishes the picker.
		assertTrue(chooser.isFinishing());

		// Hands the picker's result code and intent to the chat, as the platform would deliver the
		// result for the intent that started the picker.
		shadowOf(chat).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		JSONObject forwarded = waitForNotifications(c, cSession, 1).getJSONObject(0).getJSONObject("body")
				.getJSONObject("ns2.ReceivedChatMessage");
		assertEquals("pass it on", forwarded.getString("messageBody"));
		assertEquals(a, forwarded.getString("from"));
		// After sending, the chat starts ChatActivity for the chosen contact.
		Intent opened = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(c, opened.getStringExtra("contactPhoneNumber"));
	}

	@Test
	public void searchAllFindsTheMessagesOfEveryChatThatHoldTheWordAndIgnoresAnApostrophe() throws Exception {
		String a = "+4915114000091", b = "+4915114000092", c = "+4915114000093";
		JobTestSupport.registerAndLogIn(a);
		peer(b);
		peer(c);
		addContact(b);
		addContact(c);
		// Three messages over two chats; two of them contain the word, one in each chat.
		for (String[] m : new String[][] { { b, "the needle is here" }, { b, "nothing" }, { c, "another needle" } }) {
			// Each iteration builds a new ChatActivity for that number.
			ChatActivity chat = openChat(m[0]);
			((EditText) chat.findViewById(R.id.etMessage)).setText(m[1]);
			chat.findViewById(R.id.button_send_action).performClick();
		}

		// the drawer's "Search Messages"
		GeneralChatActivity search = Robolectric.buildActivity(GeneralChatActivity.class,
				new Intent(context(), GeneralChatActivity.class).putExtra("start_by_search_all", "1")
						.putExtra("contactPhoneNumber", "Search Messages")).setup().get();
		ListView found = search.findViewById(R.id.chat_list);
		// Before any search the list shows all three sent messages.
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 3);
		EditText word = search.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText);
		word.setText("needle");
		// The search runs only through the keyboard's search action, so it is fired here by hand.
		word.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// Only the two messages containing the word remain.
		waitFor(() -> found.getAdapter().getCount() == 2);

		word.setText("needle's");
		word.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> true); // the refused search changes nothing
		// A search term with an apostrophe leaves the previous result of two messages in place.
		assertEquals(2, found.getAdapter().getCount());
	}

	@Test
	public void theContactsLastSeenShowsAndHisTypingReachesTheOpenChatThroughFcm() throws Exception {
		String a = "+4915114000101", b = "+4915114000102";
		// FCM messages for this device are later taken by the registration id stored in
		// PresistanceStore.
		JobTestSupport.registerAndLogIn(a); // with the FCM token MyApp stored at the start
		JSONObject bSession = peer(b);
		addContact(b, "Bert Brown");
		ChatActivity chat = openChat(b);
		// The header line starts with the last_seen string and a space once the contact's last
		// seen has been fetched.
		waitFor(() -> lastSeen(chat) != null && lastSeen(chat).startsWith(chat.getString(R.string.last_seen) + " "));

		// b types in his chat with a: the server tells a's device through FCM
		presence(bSession, a, "typing", true, true);
		deliverFcm(server);
		// The expected text uses only the first word of the contact's stored two-word name.
		waitFor(() -> "Bert is typing".equals(lastSeen(chat)));

		// someone outside the contacts types: the push names him as his profile does, "=" and all
		android.os.Bundle data = new android.os.Bundle();
		data.putString("notification", new JSONObject().put("body", new JSONObject().put("sts", "typing").put("in", true)
				.put("act", true).put("frm", "+4915114000103").put("pn", "Dee=Dee")).toString());
		Robolectric.buildService(com.weldetro.FcmMessagingService.class,
				new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)).create().startCommand(0, 1);
		// The name is shown exactly as the push gives it, including the "=".
		waitFor(() -> "Dee=Dee is typing".equals(lastSeen(chat)));

		// b leaves the chat: the title and last seen come back
		presence(bSession, a, "online", false, false);
		deliverFcm(server);
		waitFor(() -> lastSeen(chat) != null && lastSeen(chat).startsWith(chat.getString(R.string.last_seen) + " "));
	}

	/**
	 * Reads the last-seen line of the chat's custom action bar view; null while the view is
	 * missing, so wait conditions can test it before the header is laid out.
	 */
	static String lastSeen(ChatActivity chat) {
		android.widget.TextView line = chat.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_last_seen);
		return line == null ? null : line.getText().toString();
	}

	/**
	 * Sets s's online status toward the contact through setOnlineStatus, signed only by the
	 * session id and without the hash, and fails the test unless the server answers "0".
	 */
	static void presence(JSONObject s, String to, String status, boolean activity, boolean inside) throws Exception {
		assertEquals("0", call(CHAT, "setOnlineStatus", new JSONObject().put("sessionId", s.getString("sessionId"))
				.put("onlineStatus", status).put("isActivity", activity).put("contactNumber", to)
				.put("isInsideChatroom", inside)).get("errorCode").toString());
	}

	/** Google's carrier: the FCM messages the server sent to this device reach its messaging service. */
	static void deliverFcm(ServerState server) {
		// Takes, and so removes, the FCM messages the server queued for this device's stored
		// registration id.
		List<java.util.Map<String, String>> sent = server.takeFcmMessages(new PresistanceStore(context()).getFCMRegisterationID());
		// Exactly one message per delivery, so an extra or a missing push fails here rather than
		// in a later step.
		assertEquals(1, sent.size());
		android.os.Bundle data = new android.os.Bundle();
		// Each data entry becomes a string extra, as FCM hands data messages to the app.
		for (java.util.Map.Entry<String, String> e : sent.get(0).entrySet())
			data.putString(e.getKey(), e.getValue());
		// Builds the app's messaging service and starts it with the message intent, as the
		// platform would deliver it.
		Robolectric.buildService(com.weldetro.FcmMessagingService.class,
				new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)).create().startCommand(0, 1);
	}

	/** Long press on the last row: the action mode's menu with that row selected. */
	static Menu select(ListView list) throws Exception {
		// mActionMode is static and outlives the activity that set it, so an open mode from an
		// earlier action is finished before the new long press.
		if (ChatMessageLayout.mActionMode != null)
			ChatMessageLayout.mActionMode.finish();
		// The last row may not be laid out yet right after a send.
		waitFor(() -> lastRow(list) != null);
		lastRow(list).performLongClick();
		// The menu of the mode the long press started; if no mode started, this call throws.
		return ChatMessageLayout.mActionMode.getMenu();
	}

	/**
	 * The last laid-out child, which is the last visible row and not necessarily the adapter's
	 * last item; null when nothing is laid out.
	 */
	static View lastRow(ListView list) {
		return list.getChildCount() == 0 ? null : list.getChildAt(list.getChildCount() - 1);
	}

	/**
	 * Each call builds and sets up a new ChatActivity for the number.
	 */
	static ChatActivity openChat(String phone) {
		return Robolectric.buildActivity(ChatActivity.class,
				new Intent(context(), ChatActivity.class).putExtra("contactPhoneNumber", phone)).setup().get();
	}

	/** The other party, registered and logged in through the server's own interface. */
	/** This app is a's, logged in, with b a registered user in its contacts; returns b's session. */
	public static JSONObject withContact(String a, String b) throws Exception {
		// Registers and logs in this device's user before the peer exists on the server.
		JobTestSupport.registerAndLogIn(a);
		JSONObject bSession = peer(b);
		addContact(b);
		return bSession;
	}

	/**
	 * Registers the number on the server, then logs it in with login2 as a separate device with an
	 * empty push id, using the chat password the registration returned.
	 */
	public static JSONObject peer(String phone) throws Exception {
		JSONObject credentials = JobTestSupport.registerOnServer(phone);
		JSONObject reply = call(CHAT, "login2", new JSONObject().put("username", phone)
				.put("password", credentials.getString("chatPassword")).put("clientVersionMajor", "1")
				.put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android").put("deviceName", "peer"));
		assertEquals("0", reply.get("errorCode").toString());
		// put returns the same returnValue object, so the caller gets the session with the phone
		// number added to it.
		return reply.getJSONObject("returnValue").put("phone", phone);
	}

	/** Adds the number to this app's contacts through the app's sync request, stored as the sync controller stores it. */
	public static void addContact(String phone) throws Exception {
		addContact(phone, null);
	}

	/** The same, with the name and number the phone's address book gives it. */
	static void addContact(String phone, String name) throws Exception {
		// Sets the stored directory version to -1 before syncing; ContactsJobTest does the same
		// before it reads updatedContacts for an emptied directory.
		new PresistanceStore(context()).setServerDirectoryVersion(-1L);
		String synced = new SyncRequest(context()).SendSyncRequest(
				new JSONArray().put(new JSONObject().put("phoneNumber", phone)), new JSONArray(), "10000");
		JSONArray updated = new JSONObject(synced).getJSONObject("returnValue").getJSONArray("updatedContacts");
		// Starts from the first entry and replaces it with the one whose number equals the given
		// one; if none matches, the first entry is stored.
		JSONObject contact = updated.getJSONObject(0);
		for (int i = 0; i < updated.length(); i++)
			if (phone.equals(updated.getJSONObject(i).getString("phoneNumber")))
				contact = updated.getJSONObject(i);
		com.model.CachedContactsBean bean = ContactsSyncController.convertJsonObjectToContact(contact);
		// With a name, the display name and the number as given replace what the conversion
		// produced.
		if (name != null) {
			bean.setDisplayName(name);
			bean.setPhoneNumber(phone);
		}
		CachedContactsDAO.addCachedContact(bean, AnasSQLiteHelper.getAnasSql(context()));
		// The contact must be found by the given number afterwards.
		assertNotNull(CachedContactsDAO.getContactInfoNullNotFound(context(), phone));
	}

	public static JSONObject session(JSONObject s) throws Exception {
		// The server expects the login reply's hash under the key sessionHash.
		return new JSONObject().put("sessionId", s.getString("sessionId")).put("sessionHash", s.getString("hash"));
	}

	/**
	 * Polls getNotificationsWithHash from notification id 0 with up to 100 per call until at least
	 * count notifications are listed.
	 */
	public static JSONArray waitForNotifications(String phone, JSONObject s, int count) throws Exception {
		// One-element array so the lambda can keep the last response; the returned list may hold
		// more than count notifications.
		JSONArray[] list = new JSONArray[1];
		waitFor(() -> (list[0] = call(CHAT, "getNotificationsWithHash", session(s).put("maxNotifications", "100")
				.put("lastNotificationId", "0").put("from", phone)).getJSONObject("returnValue")
				.getJSONArray("notifications")).length() >= count);
		return list[0];
	}

	static void receipt(String action, String phone, JSONObject s, String sender, String id) throws Exception {
		// Sends the receipt as phone, for the message id from sender, and fails unless the server
		// answers "0".
		JSONObject reply = call(CHAT, action, session(s).put("from", phone)
				.put("contactPhoneNumbers", new JSONArray().put(sender)).put("messageIds", new JSONArray().put(id)));
		assertEquals("0", reply.get("errorCode").toString());
	}
}
