/*
 * Runs the settings screens in Robolectric against the server state inherited from JobTestSupport,
 * and checks that each choice is sent, stored and then obeyed. The choices tested are who may chat
 * or call, blocked contacts (from the settings chooser and from a contact's info screen), the
 * enter key, the wallpaper and the font size. Each test registers its own numbers, caches the
 * other number as a friend with cacheFriend, and opens SettingsActivity. The helper choose makes a
 * list preference go through its change listener. The helper send has the second account post a
 * message with its own session, so that delivery can be checked on the first account.
 */
package jobs;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.registerAndLogIn;
import static jobs.JobTestSupport.registerOnServer;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.util.MyApp;
import android.content.Intent;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.contacts.ChooseBlockedContacts;
import com.dao.AnasSQLiteHelper;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.CachedContactsBean;
import com.util.serverconnections.ChatServerNotifications;
import com.velverex.PrivacySetting;
import com.velverex.SettingsActivity;
import com.velverex.WallpaperActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServerState;

/** Job 17: settings; who may call or chat (SetPrivacySettings), blocked contacts (ChooseBlockedContacts), enter key, wallpaper and font size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class SettingsJobTest extends JobTestSupport {

	@Test
	public void whoMayCallOrChatChosenInSettingsIsSentToTheServerAndObeyed() throws Exception {
		// Each test uses its own pair of numbers, so its accounts do not overlap with those of the
		// other tests.
		String me = "+4915140000001", other = "+4915140000004";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		// Without this cached contact, the ANAS_FRINED setting would have no friend for the later
		// message to come from.
		cacheFriend(other);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Before any choice, the stored receive-chat setting is ANAS_FRINED.
		assertEquals(PrivacySetting.ANAS_FRINED, SettingsActivity.getReceiveChat(context()));

		// The stored value changes only after the listener's request is answered, so the test
		// waits for it instead of reading it at once.
		choose(settings, "privacy_receive_chat", PrivacySetting.NO_ONE);
		waitFor(() -> PrivacySetting.NO_ONE.equals(SettingsActivity.getReceiveChat(context())));
		choose(settings, "privacy_receive_call", PrivacySetting.EVERY_ONE);
		waitFor(() -> PrivacySetting.EVERY_ONE.equals(SettingsActivity.getReceiveCall(context())));
		// The server stores chat first and call second: NO_ONE for chat comes back as 0, and
		// EVERY_ONE for call as 2.
		assertEquals(Long.valueOf(0), server.privacy(me)[0]);
		assertEquals(Long.valueOf(2), server.privacy(me)[1]);
		// The summary for NO_ONE is the title at index 2 of pref_privacy_titles, while the
		// server's code for the same choice is 0.
		assertEquals(context().getResources().getStringArray(R.array.pref_privacy_titles)[2],
				settings.findPreference("privacy_receive_chat").getSummary().toString());

		// no one may chat: a friend's message is fetched but not kept; contacts may: it is
		String refused = send(other, otherCredentials, me, "hello");
		// Constructing StartNotificationService is what fetches and handles the pending messages
		// in these tests.
		new StartNotificationService(context());
		// The message was fetched under NO_ONE, yet no row with its id exists.
		assertNull(ChatRoomDAO.getChatByMessageId(refused, context()));
		choose(settings, "privacy_receive_chat", PrivacySetting.ANAS_FRINED);
		waitFor(() -> PrivacySetting.ANAS_FRINED.equals(SettingsActivity.getReceiveChat(context())));
		// The same sender, now allowed by ANAS_FRINED, gets a stored message with the text intact.
		String kept = send(other, otherCredentials, me, "hello again");
		new StartNotificationService(context());
		assertEquals("hello again", ChatRoomDAO.getChatByMessageId(kept, context()).getMessageText());
	}

	@Test
	public void aRefusedPrivacyChangeIsNotStored() throws Exception {
		// no account: the server refuses the request, the choice stays as it was
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Only the chat host is set and no account is registered, so the request reaches the
		// server and is refused.
		new com.util.PresistanceStore(context()).setChatSubDomain(ServerState.CHAT_HOST);
		choose(settings, "privacy_receive_call", PrivacySetting.NO_ONE);
		// The toast appears only when the reply arrives, so the test waits for it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context().getString(R.string.failed_to_update_setting), ShadowToast.getTextOfLatestToast());
		// The call setting keeps its default because the listener returned false and choose did
		// not set the value.
		assertEquals(PrivacySetting.ANAS_FRINED, SettingsActivity.getReceiveCall(context()));
	}

	@Test
	public void aContactBlockedInSettingsHasItsMessagesHeldBack() throws Exception {
		String me = "+4915140000002", other = "+4915140000003";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		cacheFriend(other);

		// Settings > blocked contacts, then the contact picked in the chooser comes back
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Walks the top-level items of the preference screen and takes the intent of the
		// blocked_contacts entry from whichever group holds it.
		Intent entry = null;
		for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Object p = settings.getPreferenceScreen().getRootAdapter().getItem(i);
			if (p instanceof android.preference.PreferenceGroup && ((android.preference.PreferenceGroup) p).findPreference("blocked_contacts") != null)
				entry = ((android.preference.PreferenceGroup) p).findPreference("blocked_contacts").getIntent();
		}
		// The entry's intent is given ChooseBlockedContacts as its class name, so the chooser is
		// built with whatever extras the settings entry carries.
		final ChooseBlockedContacts blocked = Robolectric.buildActivity(ChooseBlockedContacts.class,
				new Intent(entry).setClassName(context(), ChooseBlockedContacts.class.getName())).setup().get();
		final ListView list = (ListView) blocked.findViewById(R.id.contacts_list_chooser);
		// Hands the chooser the contact picker's reply directly, with request code 1, as if the
		// picker had returned this number.
		blocked.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("PHONE_NUMBER", other));
		// The list shows the contact only once the block request has finished, and only then is
		// the server checked.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(server.blocks(me, other));

		String messageId = send(other, otherCredentials, me, "hello");
		// The blocked sender's message id does not appear in the fetched notifications.
		assertFalse(new ChatServerNotifications(context()).getNotifications().contains(messageId));

		// an empty pick does nothing
		blocked.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("PHONE_NUMBER", ""));
		// No toast follows the empty pick, and the existing block is left as it was.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(server.blocks(me, other));
	}

	@Test
	public void aContactBlockedOnHisInfoScreenIsRefusedAChatThereWithAnAlertThatStays() throws Exception {
		String me = "+4915140000009", other = "+4915140000010";
		registerAndLogIn(me);
		registerOnServer(other);
		cacheFriend(other);
		com.brarobex.chat.ContactInfoActivity info = Robolectric.buildActivity(com.brarobex.chat.ContactInfoActivity.class,
				new Intent(context(), com.brarobex.chat.ContactInfoActivity.class).putExtra("contactPhoneNumber", other)).setup().get();
		// Block asks for confirmation first; the positive button sends the request, and the label
		// turns to Unblock when it succeeds.
		info.findViewById(R.id.btn_block).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> info.getString(R.string.Unblock).equals(((TextView) info.findViewById(R.id.btn_block)).getText().toString()));
		assertTrue(server.blocks(me, other));

		// Cleared so that any screen the chat button starts would be seen by the next check.
		shadowOf(info).clearNextStartedActivities();
		info.findViewById(R.id.chat_friend).performClick();
		// No chat is started, the info screen stays open, and the alert that refuses the chat
		// remains showing.
		assertNull(shadowOf(info).getNextStartedActivity());
		assertFalse(info.isFinishing());
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void enterKeyAndWallpaperChosenInSettingsAndChatApplyInTheChat() throws Exception {
		String me = "+4915140000005", other = "+4915140000006";
		registerAndLogIn(me);
		registerOnServer(other);
		cacheFriend(other);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((android.preference.CheckBoxPreference) settings.findPreference("enter_key")).setChecked(true);

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(context(), ChatActivity.class).putExtra("contactPhoneNumber", other)).setup().get();
		((EditText) chat.findViewById(R.id.etMessage)).setText("sent by enter\n");
		waitFor(() -> !ChatRoomDAO.getAllChatRoomMessages(other, context()).isEmpty());
		// The stored text is compared after trim, so a kept newline does not matter.
		assertEquals("sent by enter", ChatRoomDAO.getAllChatRoomMessages(other, context()).get(0).getMessageText().trim());

		// the chat menu's wallpaper: the third picture of the strip is chosen and kept for the chats
		shadowOf(chat).clickMenuItem(R.id.wallPaper);
		// The wallpaper screen is started for a result from the chat menu, and it is built here
		// from that same intent.
		ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class, started.intent).setup().get();
		Gallery gallery = (Gallery) wallpaper.findViewById(R.id.gallery1);
		// Gallery position 3 is saved as the resource id of wallpaper_2, stored as a string under
		// IMAGE_PATH in the JSON that GetWallpaperPath returns.
		gallery.performItemClick(null, 3, 3);
		wallpaper.findViewById(R.id.action_accept_image).performClick();
		// The two activities are built separately, so the wallpaper screen's result code and
		// intent are handed back to the chat by hand.
		shadowOf(chat).receiveResult(started.intent, shadowOf(wallpaper).getResultCode(), shadowOf(wallpaper).getResultIntent());
		assertEquals(String.valueOf(R.drawable.wallpaper_2),
				new JSONObject(SettingsActivity.GetWallpaperPath(context())).getString(WallpaperActivity.IMAGE_PATH));
		// A fresh wallpaper screen opens with position 3 selected, read back from the stored
		// choice.
		WallpaperActivity again = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		assertEquals(3, ((Gallery) again.findViewById(R.id.gallery1)).getSelectedItemPosition());
	}

	@Test
	public void theFontSizeChosenInSettingsIsTheSizeOfTheChatsMessages() throws Exception {
		String me = "+4915140000007", other = "+4915140000008";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		cacheFriend(other);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((android.preference.ListPreference) settings.findPreference("font_size")).setValue("22");
		send(other, otherCredentials, me, "large");
		new StartNotificationService(context());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(context(), ChatActivity.class).putExtra("contactPhoneNumber", other)).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// Waits for the single incoming message to be laid out as a row.
		waitFor(() -> list.getChildCount() == 1);
		TextView text = (TextView) list.getChildAt(0).findViewById(R.id.comments);
		assertEquals("large", text.getText().toString().trim());
		// The expected size is 22 sp converted to pixels with the device's display metrics, within
		// 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, context().getResources().getDisplayMetrics()),
				text.getTextSize(), 0.01);
	}

	/** The number in the app's contact cache as a registered friend, as the contacts sync leaves it. */
	static void cacheFriend(String phone) {
		CachedContactsBean contact = new CachedContactsBean();
		contact.setPhoneNumber(phone);
		// The number is used both as typed and as normalized, since the test numbers are already
		// in international form.
		contact.setNormalizedPhoneNumber(phone);
		contact.setDisplayName("Other");
		contact.setContactType(2);
		contact.setContactClass(0);
		CachedContactsDAO.addCachedContact(contact, AnasSQLiteHelper.getAnasSql(context()));
	}

	/** What choosing an entry of a list preference does: the change listener is asked first. */
	static void choose(SettingsActivity settings, String key, String value) {
		// The listener decides: when it returns false, the value is left unchanged, as the
		// refused-change test relies on.
		Preference p = settings.findPreference(key);
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			((android.preference.ListPreference) p).setValue(value);
	}

	/** The other user sends a text message with its own session. */
	static String send(String from, JSONObject credentials, String to, String text) throws Exception {
		// The other account's chat endpoint on port 8443 is built from the chatSubdomain in its
		// credentials.
		String chat = "https://" + credentials.getString("chatSubdomain") + ":8443/ChatWebservice/";
		// login2 with the other account's chat password returns the sessionId and hash used to
		// sign the send.
		JSONObject login = call(chat, "login2", new JSONObject().put("username", from).put("password", credentials.getString("chatPassword"))
				.put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android")
				.put("deviceName", "other")).getJSONObject("returnValue");
		// A random message id is returned to the caller, so tests can look the message up in the
		// store or in the fetched notifications.
		String id = UUID.randomUUID().toString();
		// mediaType and destType are both 0, the values ReplacementServerTest uses for a plain
		// text to one person.
		JSONObject record = new JSONObject().put("from", from).put("to", to).put("mediaType", 0).put("destType", 0)
				.put("messageBody", text).put("messageDate", "2024-05-01 10:00:00").put("messageId", id);
		JSONObject sent = call(chat, "sendChatMessagesWithHash", new JSONObject().put("sessionId", login.getString("sessionId"))
				.put("sessionHash", login.getString("hash")).put("messageRecords", new JSONArray().put(record)));
		// The error code is compared through toString, so either a numeric 0 or the string "0"
		// passes.
		assertEquals("0", sent.get("errorCode").toString());
		return id;
	}
}
