/*
 * Checks the main screen under Robolectric: that each drawer item starts its screen, that the
 * chats list is searched and its long-press menu mutes, unmutes and deletes conversations, and
 * that the recent calls tab is searched, opens the call log and deletes by long press. It also
 * checks that the contacts and public groups tabs filter by name. Peers and their messages are set
 * up through the chat server with ChatJobsTest's helpers, then StartNotificationService fetches
 * them into the app. The lists' action modes are static, so phone() clears them before each test.
 * The helpers reach a tab's SearchView by building its options menu by hand, and read the names of
 * the rows a list currently shows.
 */
package jobs;

import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.As7ab.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.chat.GeneralChatActivity;
import com.brarobex.contacts.ChatListLongClickMenueHandler;
import com.brarobex.contacts.ChatsList;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.contacts.PublicGroupList;
import com.brarobex.contacts.PublicGroupListClickMenueHandler;
import com.brarobex.contacts.Recents;
import com.brarobex.contacts.ViewCallLog;
import com.brarobex.publicgroup.SearchPublicGroup;
import com.brarobex.pushservice.StartNotificationService;
import com.controller.ContactsSyncController;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ContactNotificationDAO;
import com.dao.RecentTableDAO;
import com.meldeto.ExpandableListFragment;
import com.util.MyApp;
import com.velverex.PrivacySetting;
import com.velverex.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the main screen (DrawerLayoutContainer), its tabs and its drawer items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class MainScreenJobTest extends JobTestSupport {

	/**
	 * A fresh phone with the set-up permissions granted.
	 */
	@Before
	public void phone() throws Exception {
		JobTestSupport.newPhone();
		JobTestSupport.grantSetupPermissions((Application) context());
		// Static fields outlive a single test, so a selection mode left open by one test would
		// break the null checks and titles of the next.
		ChatListLongClickMenueHandler.mActionMode = null; // the lists' selection modes, kept statically
		PublicGroupListClickMenueHandler.mActionMode = null;
		Recents.mActionMode = null;
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		JobTestSupport.finishedSetup("+4915131000004");
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Indexed by drawer position minus one; the null marks position 4, Refresh, which starts
		// no screen.
		Class<?>[] screens = { CreateGroup.class, SearchPublicGroup.class, CreateBroadcast.class, null,
				GeneralChatActivity.class, GeneralChatActivity.class, SettingsActivity.class };
		// Clears what building the main screen started, so each getNextStartedActivity returns
		// what the drawer item started.
		shadowOf(main).clearNextStartedActivities();
		for (int position = 1; position <= screens.length; position++) {
			drawer.performItemClick(null, position, position);
			if (screens[position - 1] == null)
				continue; // Refresh syncs, see above
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
			// Positions 5 and 6 both start GeneralChatActivity and differ only in the extra that
			// picks starred messages or search all.
			if (position == 5)
				assertEquals("1", started.getStringExtra("start_by_starred_messages"));
			if (position == 6)
				assertEquals("1", started.getStringExtra("start_by_search_all"));
		}
		// a row the list recycles for another item shows that item's text
		View row = drawer.getAdapter().getView(1, null, drawer);
		assertEquals(((TextView) drawer.getAdapter().getView(7, null, drawer).findViewById(android.R.id.text1)).getText(),
				((TextView) drawer.getAdapter().getView(7, row, drawer).findViewById(android.R.id.text1)).getText());
		// Position 8 starts a chooser whose wrapped intent carries the invitation text.
		drawer.performItemClick(null, 8, 8); // tell a friend: a chooser of apps sharing the invitation text
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.ShareViaText), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theChatsListIsSearchedAndItsLongPressMenuMutesUnmutesAndDeletesConversations() throws Exception {
		String me = "+4915131000071", ann = "+4915131000072", ben = "+4915131000073";
		JobTestSupport.finishedSetup(me);
		JobTestSupport.addressBook("Ann", ann, "Ben", ben);
		JSONObject[] sessions = { ChatJobsTest.peer(ann), ChatJobsTest.peer(ben) };
		// The sync makes both peers friends before their messages arrive.
		new ContactsSyncController(context()).Sync(); // known as friends, as the sync leaves them
		// Each peer sends one "hi" through its own session.
		for (JSONObject s : sessions) {
			String peer = s.getString("phone");
			assertEquals("0", JobTestSupport.call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(s)
					.put("messageRecords", new JSONArray().put(new JSONObject().put("from", peer).put("to", me).put("mediaType", 0)
							.put("destType", 0).put("messageBody", "hi").put("messageDate", "2024-05-01 10:00:00")
							.put("messageId", java.util.UUID.randomUUID().toString())))).get("errorCode").toString());
		}
		// Ben's second message is dated exactly a year before now, formatted in UTC as the server
		// expects.
		java.util.Calendar yearAgo = java.util.Calendar.getInstance(); // Ben writes again, dated a year ago today
		yearAgo.add(java.util.Calendar.YEAR, -1);
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		assertEquals("0", JobTestSupport.call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(sessions[1])
				.put("messageRecords", new JSONArray().put(new JSONObject().put("from", ben).put("to", me).put("mediaType", 0)
						.put("destType", 0).put("messageBody", "a year on").put("messageDate", utc.format(yearAgo.getTime()))
						.put("messageId", java.util.UUID.randomUUID().toString())))).get("errorCode").toString());
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		// Fetches the pending messages into the app.
		new StartNotificationService(context()); // run by the push channel's "newNotification"
		ChatsList chatsList = (ChatsList) main.findFragmentByPosition(DrawerLayoutContainer.TAB_CHAT_POSITION);
		ListView chats = chatsList.getListView();
		// Two rows, one per conversation, though Ben has written twice.
		waitFor(() -> chats.getChildCount() == 2);
		// a last message of the same day a year ago shows its date, not a time of day
		assertEquals(new java.text.SimpleDateFormat("MM/dd").format(yearAgo.getTime()),
				((TextView) row(chats, "Ben").findViewById(R.id.textViewDate)).getText().toString());

		// search by name
		SearchView search = searchView(chatsList, main);
		// "an" keeps Ann and drops Ben: "ann" contains "an", "ben" does not, so the match ignores
		// case.
		search.setQuery("an", false);
		waitFor(() -> chatNames(chats).equals(Arrays.asList("Ann")));
		search.setQuery("zz", false);
		waitFor(() -> chats.getChildCount() == 0);
		// No row matches "zz", so the list is empty and the no-match text shows.
		assertEquals(main.getString(R.string.no_recent_chats_match), ((TextView) main.findViewById(R.id.tvNoRecentMatch)).getText().toString());
		search.setQuery("", false);
		waitFor(() -> chats.getChildCount() == 2);

		// long press: mute for a time, then unmute, then delete the conversation
		View annRow = row(chats, "Ann");
		Menu menu = longPress(annRow);
		// The action mode's title counts the selected rows: one.
		assertEquals("1", ChatListLongClickMenueHandler.mActionMode.getTitle().toString());
		menu.performIdentifierAction(R.id.muteNotification, 0);
		MaterialDialog mute = (MaterialDialog) ShadowDialog.getLatestDialog();
		((RadioButton) mute.getCustomView().findViewById(R.id.mute_notification_rb_eight_hours)).setChecked(true);
		// Confirming the eight-hour mute closes the action mode and stores a notification record
		// for Ann.
		mute.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(null, ChatListLongClickMenueHandler.mActionMode);
		assertNotNull(ContactNotificationDAO.getContactNotificationByContactId(ann, AnasSQLiteHelper.getAnasSql(context())));
		waitFor(() -> row(chats, "Ann").findViewById(R.id.ivMuteNotification).getVisibility() == View.VISIBLE);

		// With every selected chat already muted, the same menu item unmutes and removes the
		// record.
		longPress(row(chats, "Ann")).performIdentifierAction(R.id.muteNotification, 0); // all selected muted: unmutes
		assertEquals(null, ContactNotificationDAO.getContactNotificationByContactId(ann, AnasSQLiteHelper.getAnasSql(context())));

		// Deleting is confirmed in an alert dialog; the conversation leaves the list but the
		// cached contact stays.
		longPress(row(chats, "Ben")).performIdentifierAction(R.id.deleteConversation, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> chatNames(chats).equals(Arrays.asList("Ann")));
		assertNotNull(CachedContactsDAO.getCachedContactByNormailizedPhone(ben, AnasSQLiteHelper.getAnasSql(context()))); // a friend stays
	}

	@Test
	@Config(qualifiers = "h900dp") // room for all rows
	public void recentCallsAreSearchedOpenTheCallLogAndAreDeletedByLongPressAndContactsAreSearched() throws Exception {
		String me = "+4915131000074", ann = "+4915131000075", ben = "+4915131000076";
		JobTestSupport.finishedSetup(me);
		JobTestSupport.addressBook("Ann", ann, "Ben", ben);
		new ContactsSyncController(context()).Sync(); // imported as the set-up does
		// The second argument is the call type and the third its duration.
		RecentTableDAO.AddCallToRecent(context(), ann, 2, 0L); // a missed call, as the incoming call screen logs it
		RecentTableDAO.AddCallToRecent(context(), ben, 3, 60L); // an outgoing one
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		// The tabs' view pager is static; switching it makes the recent calls fragment, which may
		// not exist until then.
		ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_RECENT_POSITION);
		waitFor(() -> main.findFragmentByPosition(DrawerLayoutContainer.TAB_RECENT_POSITION) != null);
		Recents recents = (Recents) main.findFragmentByPosition(DrawerLayoutContainer.TAB_RECENT_POSITION);
		ListView calls = recents.getListView();
		waitFor(() -> calls.getChildCount() == 2);

		SearchView search = searchView(recents, main);
		search.setQuery("be", false);
		waitFor(() -> chatNames(calls).equals(Arrays.asList("Ben")));
		search.setQuery("", false);
		waitFor(() -> calls.getChildCount() == 2);

		shadowOf(main).clearNextStartedActivities();
		// Tapping a row opens ViewCallLog for that contact's number.
		row(calls, "Ann").performClick(); // the contact's call log
		Intent log = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewCallLog.class.getName(), log.getComponent().getClassName());
		assertEquals(ann, log.getStringExtra("contactPhoneNumber"));

		// A long press selects one row; the delete item removes its calls, closes the action mode
		// and empties Ann's log.
		row(calls, "Ann").performLongClick();
		assertEquals("1", Recents.mActionMode.getTitle().toString());
		Recents.mActionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		waitFor(() -> chatNames(calls).equals(Arrays.asList("Ben")));
		assertEquals(null, Recents.mActionMode);
		assertEquals(0, RecentTableDAO.getLogsWithFilter(context(), ann, 0).size());

		// the contacts tab, searched by name
		ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_CONTACTS_POSITION);
		ExpandableListView contacts = contactsList(main);
		// Group titles come first, then contacts; a search for "be" keeps the titles and drops
		// Ann.
		waitFor(() -> rows(contacts).equals(Arrays.asList("Friends", "Invite", "Ann", "Ben")));
		searchView(main.findFragmentByPosition(DrawerLayoutContainer.TAB_CONTACTS_POSITION), main).setQuery("be", false);
		waitFor(() -> rows(contacts).equals(Arrays.asList("Friends", "Invite", "Ben")));
	}

	@Test
	public void thePublicGroupsTabListsTheJoinedGroupsSearchedByNameAndItsLongPressMenuMutesAGroup() throws Exception {
		String me = "+4915131000077", owner = "+4915131000078";
		JobTestSupport.finishedSetup(me);
		// Chats from everyone are allowed, so the group a stranger creates with this phone as
		// member reaches it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("privacy_receive_chat", PrivacySetting.EVERY_ONE).commit(); // chats from anyone, as set in the privacy settings
		JSONObject o = ChatJobsTest.peer(owner);
		// The group is created by the owner with this phone as its only listed member; the
		// answer's returnValue is the group's id.
		String hikers = JobTestSupport.call(ChatJobsTest.CHAT, "createPublicGroupWithPartnerId", new JSONObject()
				.put("sessionId", o.getString("sessionId")).put("groupName", "Hiking club").put("description", "Walks")
				.put("partnerId", "").put("contactsList", new JSONArray().put(me)).put("memberSendMessage", "0")
				.put("memberMessageSentTomember", "0").put("memberApproval", "0")).getString("returnValue");
		// destType 1 marks a message to a group, addressed to the group's id.
		assertEquals("0", JobTestSupport.call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(o)
				.put("messageRecords", new JSONArray().put(new JSONObject().put("from", owner).put("to", hikers).put("mediaType", 0)
						.put("destType", 1).put("messageBody", "Sunday 9:00").put("messageDate", "2024-05-01 10:00:00")
						.put("messageId", java.util.UUID.randomUUID().toString())))).get("errorCode").toString());
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		new StartNotificationService(context());
		// Position 1 holds the public groups tab.
		PublicGroupList publicGroups = (PublicGroupList) main.findFragmentByPosition(1);
		ListView groups = publicGroups.getListView();
		waitFor(() -> chatNames(groups).equals(Arrays.asList("Hiking club")));

		SearchView search = searchView(publicGroups, main);
		search.setQuery("zz", false);
		waitFor(() -> groups.getChildCount() == 0);
		search.setQuery("hik", false);
		waitFor(() -> groups.getChildCount() == 1);

		groups.getChildAt(0).performLongClick();
		Menu menu = PublicGroupListClickMenueHandler.mActionMode.getMenu();
		// The delete item is hidden in this tab's menu.
		assertEquals(false, menu.findItem(R.id.deleteConversation).isVisible()); // a group is left from its info screen
		menu.performIdentifierAction(R.id.muteNotification, 0);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertNotNull(ContactNotificationDAO.getContactNotificationByContactId(hikers, AnasSQLiteHelper.getAnasSql(context())));
		waitFor(() -> groups.getChildAt(0).findViewById(R.id.ivMuteNotification).getVisibility() == View.VISIBLE);
	}

	/** The fragment's search item in its own options menu. */
	static SearchView searchView(android.support.v4.app.Fragment fragment, DrawerLayoutContainer main) {
		// A new menu is filled by the fragment's own onCreateOptionsMenu, and the action view of
		// its search item is returned.
		Menu menu = new MenuBuilder(main);
		fragment.onCreateOptionsMenu(menu, main.getMenuInflater());
		return (SearchView) menu.findItem(R.id.menu_search).getActionView();
	}

	static Menu longPress(View row) {
		// Any open selection is finished first, so the long press starts a new selection holding
		// just this row.
		if (ChatListLongClickMenueHandler.mActionMode != null)
			ChatListLongClickMenueHandler.mActionMode.finish();
		row.performLongClick();
		return ChatListLongClickMenueHandler.mActionMode.getMenu();
	}

	static List<String> chatNames(ListView chats) {
		List<String> names = new ArrayList<String>();
		// Only rows the list currently shows as child views are read.
		for (int i = 0; i < chats.getChildCount(); i++)
			names.add(((TextView) chats.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
		return names;
	}

	static View row(ListView chats, String name) {
		// Gives null when no shown row has the name, since indexOf then returns -1.
		return chats.getChildAt(chatNames(chats).indexOf(name));
	}

	static ExpandableListView contactsList(DrawerLayoutContainer main) throws Exception {
		// The contacts fragment may only exist once its tab has been selected, so this waits for
		// it.
		waitFor(() -> main.findFragmentByPosition(DrawerLayoutContainer.TAB_CONTACTS_POSITION) != null);
		return ((ExpandableListFragment) main.findFragmentByPosition(DrawerLayoutContainer.TAB_CONTACTS_POSITION)).getListView();
	}

	/** The names the contacts tab shows: group titles and contacts, top to bottom. */
	static List<String> rows(ExpandableListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textViewName);
			// Group title rows have no textViewName, so their textGroup label is read instead.
			if (name == null)
				name = (TextView) list.getChildAt(i).findViewById(R.id.textGroup);
			names.add(name.getText().toString());
		}
		return names;
	}
}
