/*
 * Drives group chat and broadcast list flows end to end under Robolectric: each test clicks
 * through the app's screens, then polls the replacement server through GroupActions and the
 * phone's DAOs until the expected state appears. setUp runs first in each test because it resets
 * the phone through newPhone, logs in the first number and stores the others as registered
 * friends. The static server these polls read is inherited from JobTestSupport. pickPicture,
 * choose and memberMenu each play one screen's part and pass its result back to the screen that
 * started it with receiveResult. laidOut gives ListViews real child rows to find and click, and
 * received reads the messages the server holds for a member.
 */
package jobs;

import static jobs.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import com.As7ab.R;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.GroupInfoActivity;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.GroupMembersDAO;
import com.util.serverconnections.group.AddGroupOwner;
import com.util.serverconnections.group.DeleteGroupContactRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GroupActions;

/**
 * Extending JobTestSupport gives these tests its static server, started before the first test and
 * stopped after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobTestSupport {

	/** The user picks a picture (the chooser returns a file) and crops it on the crop screen. */
	static void pickPicture(Activity screen, View image) throws Exception {
		// The image goes into the screen's cache directory so the pick result can carry a file
		// URI; job11 later checks that this file still exists after cropping.
		java.io.File png = new java.io.File(screen.getCacheDir(), "picked.png");
		// A small solid bitmap is enough to give the crop screen a decodable PNG to load.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.RED);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// Clicking the image view makes the screen start a picker for result; its intent is taken
		// off the shadow so the answer goes to that same request.
		image.performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Answering the pick with the file URI makes the screen start the crop activity next,
		// whose intent is read in turn.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The crop screen is built from that intent and the crop is accepted; its result code and
		// intent are then relayed to the calling screen, as Android does when an activity
		// finishes.
		Activity cropper = Robolectric.buildActivity(com.brarobex.CropFullscreenActivity.class, crop).setup().get();
		cropper.findViewById(R.id.action_crop_image).performClick();
		shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/**
	 * The app is set up as the first number's (with its own contact row, as the profile screen
	 * stores it); the others are registered users in its contacts, as the contacts sync stores them.
	 */
	static void setUp(String me, String... contacts) throws Exception {
		// newPhone comes first so the database helper and static caches belong to this test's
		// application before anything is stored.
		newPhone();
		registerAndLogIn(me);
		com.model.CachedContactsBean own = new com.model.CachedContactsBean();
		own.setNormalizedPhoneNumber(me);
		own.setContactClass(0);
		CachedContactsDAO.addCachedContact(own, com.dao.AnasSQLiteHelper.getAnasSql(context()));
		for (String c : contacts) {
			// Each number is registered before it is stored, so the server knows it when a group
			// or list later names it.
			registerOnServer(c);
			// The display name is "Friend " plus the number's last two digits, e.g. a number
			// ending in 02 gives "Friend 02"; the tests find rows by these names.
			CachedContactsDAO.AddNewContact(context(), c, "Friend " + c.substring(c.length() - 2), null, "0", "", "", false, 0, 2, "", "");
		}
	}

	/** On the contact chooser (offering so many contacts) the user ticks the named ones and accepts. */
	static Intent choose(Intent chooserIntent, int offered, String... names) throws Exception {
		// The chooser is built from the intent the calling screen started, so it sees that
		// screen's extras.
		ChooseContactsUsingCheckBoxActivity chooser = Robolectric.buildActivity(ChooseContactsUsingCheckBoxActivity.class, chooserIntent).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.contacts_list_chooser);
		// Contacts load asynchronously; waitFor runs the main looper until the adapter holds at
		// least the expected count, e.g. 3 for the three friends in job11.
		waitFor(() -> list.getAdapter().getCount() >= offered);
		// Without measure and layout the ListView has no child views, and the loop below would
		// find no rows to tick.
		laidOut(list);
		// Only rows whose name is among the given names get their checkbox clicked; unnamed rows
		// stay unticked.
		for (int i = 0; i < list.getChildCount(); i++)
			if (java.util.Arrays.asList(names).contains(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString()))
				list.getChildAt(i).findViewById(R.id.cbSelectedContact).performClick();
		chooser.findViewById(R.id.action_accept_image).performClick();
		// The accept click must have set RESULT_OK; the result intent is returned for the caller
		// to pass to receiveResult.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		return shadowOf(chooser).getResultIntent();
	}

	/**
	 * Gives the list a layout 480 pixels wide and at most 4000 tall, so its adapter's rows become
	 * child views; the list is returned for chaining.
	 */
	static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** Taps the member's row on the group info screen and the item of the menu that opens. */
	static void memberMenu(ListView members, String name, int item) throws Exception {
		// Idling the main looper first lets adapter updates posted by earlier server replies reach
		// the list before it is laid out.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		laidOut(members);
		View row = null;
		// The last matching row wins; rows without a textViewName view are skipped by the null
		// check.
		for (int i = 0; i < members.getChildCount(); i++) {
			TextView t = (TextView) members.getChildAt(i).findViewById(R.id.textViewName);
			if (t != null && name.contentEquals(t.getText()))
				row = members.getChildAt(i);
		}
		// The name doubles as the failure message, so a missing member is reported by name.
		assertNotNull(name, row);
		row.performClick();
		// The row click opens an alert dialog holding a list; item is a position in that list, so
		// its meaning depends on the entries the dialog built.
		ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewChatInfo);
		laidOut(menu);
		menu.performItemClick(menu.getChildAt(item), item, item);
	}

	/** A chat message to the room is waiting for the member. */
	static boolean received(String member, String room, String text) {
		// Only waiting bodies that carry an ns2.ReceivedChatMessage entry are inspected; others
		// are ignored.
		for (org.json.simple.JSONObject body : GroupActions.waiting(server, member)) {
			Object m = body.get("ns2.ReceivedChatMessage");
			// A match needs both the room in "to" and the exact text; for a broadcast list the
			// caller passes the member's own number as the room.
			if (m != null && room.equals(((Map<?, ?>) m).get("to")) && text.equals(((Map<?, ?>) m).get("messageBody")))
				return true;
		}
		// Also reached when nothing is waiting for the member at all.
		return false;
	}

	@Test
	public void job11() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915160000001", b = "+4915160000002", c = "+4915160000003", d = "+4915160000004";
		setUp(me, b, c, d);

		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer position 1 must start the group creation screen, which next asserts by class and
		// builds.
		drawer.performItemClick(null, 1, 0);
		CreateGroup create = next(app, CreateGroup.class);
		// The picture is picked before accepting; the server's record then reads "Climbers:1", and
		// only after a second pick does the suffix become 2.
		pickPicture(create, create.findViewById(R.id.imageGrouoButton1));
		((TextView) create.findViewById(R.id.profileNameEditText)).setText("Climbers");
		create.findViewById(R.id.action_accept_image).performClick();
		Intent chooserIntent = shadowOf(create).getNextStartedActivityForResult().intent;
		// Friend 02 and Friend 03 are ticked among the 3 offered; Friend 04 stays out so it can be
		// added later.
		shadowOf(create).receiveResult(chooserIntent, Activity.RESULT_OK, choose(chooserIntent, 3, "Friend 02", "Friend 03"));
		// Creation runs asynchronously, so the server is polled until exactly one group exists for
		// the user.
		waitFor(() -> GroupActions.groupsOf(server, me).size() == 1);
		String group = GroupActions.groupsOf(server, me).get(0);
		waitFor(() -> "Climbers:1".equals(GroupActions.nameAndPicture(server, group)));
		// The phone stores the group as a cached contact once the reply arrives, and that contact
		// must carry the picture.
		waitFor(() -> CachedContactsDAO.getContactInfoNullNotFound(app, group) != null);
		assertNotNull(CachedContactsDAO.getContactInfo(app, group).getPicture());
		Map<String, Integer> created = GroupActions.members(server, group);
		// In the server's member map the creator has type 1 and the chosen members type 0; the
		// owner tests below move members between these values.
		assertEquals(Integer.valueOf(1), created.get(me));
		assertEquals(Integer.valueOf(0), created.get(b));
		assertEquals(Integer.valueOf(0), created.get(c));

		// chat in the group: the message reaches every other member
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", group)).setup().get();
		((EditText) chat.findViewById(R.id.etMessage)).setText("Saturday at ten?");
		chat.findViewById(R.id.button_send_action).performClick();
		// Every member other than the sender must have the message waiting, addressed to the
		// group.
		for (String member : new String[] { b, c })
			waitFor(() -> received(member, group, "Saturday at ten?"));

		// group info, opened from the chat's title: new name and picture, a new member
		chat.getSupportActionBar().getCustomView().performClick();
		// Clicking the action bar's custom title starts group info for result; that intent builds
		// the info screen.
		Intent infoIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, infoIntent).setup().get();
		info.findViewById(R.id.editGroupName).performClick();
		// The rename screen is started for result and relayed back like the crop screen; the
		// server record then carries the new name.
		Intent rename = shadowOf(info).getNextStartedActivityForResult().intent;
		Activity renamer = Robolectric.buildActivity(com.brarobex.chat.ChangeNameActivity.class, rename).setup().get();
		((EditText) renamer.findViewById(R.id.change_name_text)).setText("Alpinists");
		renamer.findViewById(R.id.change_name_ok).performClick();
		shadowOf(info).receiveResult(rename, shadowOf(renamer).getResultCode(), shadowOf(renamer).getResultIntent());
		waitFor(() -> "Alpinists:1".equals(GroupActions.nameAndPicture(server, group)));
		// A second picture replaces the first, moving the record's suffix from 1 to 2.
		pickPicture(info, info.findViewById(R.id.groupProfileImage));
		waitFor(() -> "Alpinists:2".equals(GroupActions.nameAndPicture(server, group)));
		assertTrue("the picked file is kept", new java.io.File(info.getCacheDir(), "picked.png").exists());
		ListView members = (ListView) info.findViewById(R.id.contacts_in_group_list);
		laidOut(members).getChildAt(0).performClick(); // the "add members" row
		Intent add = shadowOf(info).getNextStartedActivityForResult().intent;
		// The chooser must offer at least one contact, and Friend 04 is ticked.
		shadowOf(info).receiveResult(add, Activity.RESULT_OK, choose(add, 1, "Friend 04"));
		waitFor(() -> GroupActions.members(server, group).containsKey(d));

		// a member's menu: make an owner and take it back, remove a member
		// (the menu is built from the phone's own record, which changes only when the reply is in)
		memberMenu(members, "Friend 02", 3);
		waitFor(() -> GroupActions.members(server, group).get(b) == 1);
		// Without this wait the second tap could meet a menu built from the old type and not take
		// ownership back.
		waitFor(() -> GroupMembersDAO.getGroupMember(group, b, app).getMemberType() == 1);
		memberMenu(members, "Friend 02", 3);
		waitFor(() -> GroupActions.members(server, group).get(b) == 0);
		waitFor(() -> GroupMembersDAO.getGroupMember(group, b, app).getMemberType() == 0);
		// Item 2 asks to remove the member; the removal goes ahead only after the dialog's
		// positive button.
		memberMenu(members, "Friend 03", 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !GroupActions.members(server, group).containsKey(c));
		waitFor(() -> GroupMembersDAO.getGroupMember(group, c, app) == null);

		// leave: another member becomes the owner
		info.findViewById(R.id.btn_delete_group).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Leaving drops the user from the server's members, and the remaining Friend 02 then holds
		// type 1.
		waitFor(() -> !GroupActions.members(server, group).containsKey(me));
		assertEquals(Integer.valueOf(1), GroupActions.members(server, group).get(b));
		// then the same button deletes the group from the phone
		waitFor(() -> info.getString(R.string.delete_group).contentEquals(((TextView) info.findViewById(R.id.btn_delete_group)).getText()));
		info.findViewById(R.id.btn_delete_group).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting removes the group's cached contact and finishes the info screen.
		waitFor(() -> CachedContactsDAO.getContactInfoNullNotFound(app, group) == null);
		assertTrue(info.isFinishing());
	}

	/** Job 12: create a broadcast list, send to it (one-to-one to each member), add and remove members, delete it. */
	@Test
	public void job12() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915160000011", b = "+4915160000012", c = "+4915160000013", d = "+4915160000014";
		setUp(me, b, c, d);

		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
		// Drawer position 3 must start the broadcast list creation screen.
		CreateBroadcast create = next(app, CreateBroadcast.class);
		((TextView) create.findViewById(R.id.profileNameEditText)).setText("Team news");
		create.findViewById(R.id.action_accept_image).performClick();
		Intent chooserIntent = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(chooserIntent, Activity.RESULT_OK, choose(chooserIntent, 3, "Friend 12", "Friend 13"));
		waitFor(() -> GroupActions.groupsOf(server, me).size() == 1);
		String list = GroupActions.groupsOf(server, me).get(0);
		// The list is created without a picture, so its record reads with suffix 0, unlike the
		// group's 1.
		assertEquals("Team news:0", GroupActions.nameAndPicture(server, list));
		// Members are compared as an ordered list, so this relies on the server's map keeping the
		// order b, then c.
		assertEquals(java.util.Arrays.asList(b, c), new java.util.ArrayList<>(GroupActions.members(server, list).keySet()));
		waitFor(() -> CachedContactsDAO.getContactInfoNullNotFound(app, list) != null);

		// a message to the list reaches each member as a one-to-one message
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", list)).setup().get();
		((EditText) chat.findViewById(R.id.etMessage)).setText("Meeting moved to 3 pm");
		chat.findViewById(R.id.button_send_action).performClick();
		for (String member : new String[] { b, c })
			waitFor(() -> received(member, member, "Meeting moved to 3 pm"));
		// d is not yet a member, so nothing may have reached it.
		assertFalse(received(d, d, "Meeting moved to 3 pm"));

		// the list's info: add a member, remove one, delete the list
		chat.getSupportActionBar().getCustomView().performClick();
		Intent infoIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, infoIntent).setup().get();
		ListView members = (ListView) info.findViewById(R.id.contacts_in_group_list);
		// Row 0 of the members list is the add-members row, as in the group test.
		laidOut(members).getChildAt(0).performClick();
		Intent add = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(add, Activity.RESULT_OK, choose(add, 1, "Friend 14"));
		waitFor(() -> GroupActions.members(server, list).containsKey(d));
		// Item 2 of the list's member menu removes Friend 12 once the dialog is confirmed.
		memberMenu(members, "Friend 12", 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !GroupActions.members(server, list).containsKey(b));
		info.findViewById(R.id.btn_delete_group).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the list is deleted, the server's members lookup for it returns null.
		waitFor(() -> GroupActions.members(server, list) == null);
		// Finishing can follow the server's reply, so it is polled rather than asserted.
		waitFor(info::isFinishing);
	}

	/**
	 * A broadcast member who deletes the account is no longer a friend: tapping the row on the list's info
	 * screen shows the three rows for a number outside the contacts, the first offering to add it.
	 */
	@Test
	public void aBroadcastMemberWhoLeftTheAppCanBeAddedToContactsFromTheListInfo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915160000031", b = "+4915160000032", c = "+4915160000033";
		// Only c is stored by setUp; b is made a peer through ChatJobsTest so it has its own
		// session for deleting its account later.
		setUp(me, c);
		JSONObject bSession = ChatJobsTest.peer(b);
		ChatJobsTest.addContact(b, "Friend 32");
		// The broadcast screen is built directly rather than opened from the drawer.
		CreateBroadcast create = Robolectric.buildActivity(CreateBroadcast.class).setup().get();
		((TextView) create.findViewById(R.id.profileNameEditText)).setText("Neighbours");
		create.findViewById(R.id.action_accept_image).performClick();
		Intent chooserIntent = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(chooserIntent, Activity.RESULT_OK, choose(chooserIntent, 2, "Friend 32", "Friend 33"));
		waitFor(() -> GroupActions.groupsOf(server, me).size() == 1);
		String list = GroupActions.groupsOf(server, me).get(0);
		waitFor(() -> CachedContactsDAO.getContactInfoNullNotFound(app, list) != null);

		// b deletes its account through the chat service; errorCode "0" means the request was
		// accepted.
		assertEquals("0", call(ChatJobsTest.CHAT, "deleteUserData", ChatJobsTest.session(bSession)).get("errorCode").toString());
		// Starting the notification service lets the phone learn of the deletion; the wait ends
		// once b's cached contact type is no longer 2.
		new StartNotificationService(app);
		waitFor(() -> CachedContactsDAO.getContactInfo(app, b).getContactType() != 2);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", list)).setup().get();
		chat.getSupportActionBar().getCustomView().performClick();
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		// Item 0 is tapped on Friend 32's menu; that menu must hold exactly three rows, and the
		// tap must start an insert intent with b's number in the "phone" extra.
		memberMenu((ListView) info.findViewById(R.id.contacts_in_group_list), "Friend 32", 0);
		assertEquals(3, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewChatInfo)).getChildCount());
		Intent insert = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(b, insert.getStringExtra("phone"));
	}

	/**
	 * A member's app: told it joined, it confirms and fetches the group; a message arrives through
	 * the group's own records. A member who is not an owner cannot remove others or make owners,
	 * but can leave.
	 */
	@Test
	public void aMemberReceivesTheGroupAndItsMessagesAndOnlyOwnersChangeMembers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915160000021", owner = "+4915160000022", other = "+4915160000023";
		// The phone belongs to me, with only other as a friend; the owner is just registered and
		// acts through direct service calls.
		setUp(me, other);
		JSONObject credentials = registerOnServer(owner);
		// The owner's chat service URL is built from the chat subdomain its registration returned,
		// on port 8443.
		String url = "https://" + credentials.getString("chatSubdomain") + ":8443/ChatWebservice/";
		// login2 returns the session id and hash that the following calls need.
		JSONObject login = call(url, "login2", new JSONObject().put("username", owner).put("password", credentials.getString("chatPassword"))
				.put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android")
				.put("deviceName", "test")).getJSONObject("returnValue");
		// The owner creates the group naming me and other; the returned value is the group's id,
		// used below as the room.
		String group = call(url, "createGroupWithPartnerId", new JSONObject().put("sessionId", login.getString("sessionId"))
				.put("groupName", "Book club").put("partnerId", "").put("contactsList", new JSONArray().put(me).put(other)))
				.getString("returnValue");
		// A random UUID gives the record a fresh message id on every run.
		JSONObject record = new JSONObject().put("from", owner).put("to", group).put("destType", 1).put("mediaType", 0)
				.put("messageBody", "Chapter 3 tonight").put("messageDate", "2026-12-18 10:00:00").put("messageId", java.util.UUID.randomUUID().toString());
		assertEquals("0", call(url, "sendChatMessagesWithHash", new JSONObject().put("sessionId", login.getString("sessionId"))
				.put("sessionHash", login.getString("hash")).put("messageRecords", new JSONArray().put(record))).getString("errorCode"));

		// Starting the notification service makes the phone fetch what the server holds; the wait
		// ends once the group's last chat room message has the sent text.
		new StartNotificationService(app);
		waitFor(() -> ChatRoomDAO.getLastChatRoomMessage(group, app) != null
				&& "Chapter 3 tonight".equals(ChatRoomDAO.getLastChatRoomMessage(group, app).getMessageText()));
		assertEquals("Book club", CachedContactsDAO.getContactInfo(app, group).getDisplayName());
		// The owner's member record arrives with the group, with type 1.
		assertEquals(1, GroupMembersDAO.getGroupMember(group, owner, app).getMemberType());

		// a member's info screen offers neither the add-members row nor the rename button
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", group)).setup().get();
		chat.getSupportActionBar().getCustomView().performClick();
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		// A non-owner's member list has no header view, so no add-members row.
		assertEquals(0, ((ListView) info.findViewById(R.id.contacts_in_group_list)).getHeaderViewsCount());
		assertEquals(View.GONE, info.findViewById(R.id.editGroupName).getVisibility());

		// For a non-owner, removing another member and making itself an owner both return false,
		// and the server keeps other at type 0.
		assertFalse(new DeleteGroupContactRequest(app).sendDeleteContactToServer(group, other));
		assertFalse(new AddGroupOwner(app).addGroupOwner(group, me));
		assertEquals(Integer.valueOf(0), GroupActions.members(server, group).get(other));
		// Removing its own number succeeds and drops it from the server's members, which is how a
		// member leaves.
		assertTrue(new DeleteGroupContactRequest(app).sendDeleteContactToServer(group, me));
		assertFalse(GroupActions.members(server, group).containsKey(me));
	}

	/**
	 * An empty group or broadcast list name is refused with a message (no contacts are asked for), so are
	 * accepting the contact chooser with nobody ticked and an empty new group name.
	 */
	@Test
	public void emptyNamesAndNoChosenContactsAreRefused() throws Exception {
		// Both creation screens are checked the same way with a name made only of spaces.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(CreateGroup.class, CreateBroadcast.class)) {
			Activity create = Robolectric.buildActivity(screen).setup().get();
			((TextView) create.findViewById(R.id.profileNameEditText)).setText("   ");
			create.findViewById(R.id.action_accept_image).performClick();
			// No chooser was started, so the refusal comes before contacts are asked for; the
			// toast text depends on the screen's class.
			assertNull(shadowOf(create).getNextStartedActivityForResult());
			assertEquals(create.getString(screen == CreateGroup.class ? R.string.GROUP_NAME_NOT_EMPTY : R.string.BROADCAST_NAME_NOT_EMPTY),
					org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		// With a minimum of one selected contact and nobody ticked, accepting keeps the chooser
		// open and shows the no_contact_selected toast.
		Activity chooser = Robolectric.buildActivity(ChooseContactsUsingCheckBoxActivity.class,
				new Intent().putExtra("minimumNumberOfSelectedContact", 1)).setup().get();
		chooser.findViewById(R.id.action_accept_image).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals(chooser.getString(R.string.no_contact_selected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The rename screen starts with a name, is given only spaces and stays open with the
		// invalid_entry toast.
		Activity renamer = Robolectric.buildActivity(com.brarobex.chat.ChangeNameActivity.class,
				new Intent().putExtra("groupName", "Climbers")).setup().get();
		((EditText) renamer.findViewById(R.id.change_name_text)).setText("  ");
		renamer.findViewById(R.id.change_name_ok).performClick();
		assertFalse(renamer.isFinishing());
		assertEquals(renamer.getString(R.string.invalid_entry), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
