/*
 * Exercises the contacts side of the app under Robolectric: the contacts sync adapter the platform
 * would run, the contacts tab and chats list built from cached contacts, friend invitations in
 * both directions, sharing text into the app, and deleting a contact on the server. runSyncAdapter
 * and authenticatorAddAccount stand in for the system, binding the app's services and calling them
 * through their binder interfaces, then waiting for the callback. Peers come from ChatJobsTest's
 * helpers, and their side is checked by polling their notifications. Before each test a fresh
 * phone is set up, setup permissions are granted, the sync adapter's static instance is cleared
 * and any chats-list selection is dropped, because both live in statics that outlast one test's
 * app.
 */
package jobs;

import static jobs.ChatJobsTest.CHAT;
import static jobs.ChatJobsTest.session;
import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.authentication.AccountAuthenticatorService;
import com.brarobex.MainActivity;
import com.brarobex.SetupAccountWithChatServer;
import com.brarobex.chat.ChatActivity;
import com.brarobex.contacts.ChatListLongClickMenueHandler;
import com.brarobex.contacts.ChatsList;
import com.brarobex.contacts.ChooseFriendsActivity;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.dalvetec.ContactsSyncAdapterService;
import com.dalvetec.GenericAccountService;
import com.dao.AnasSQLiteHelper;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.CachedContactsDAO;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.DeleteContactRequest;
import com.util.serverconnections.SyncRequest;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/** Job 6: the address book synced with the server through the sync adapter; inviting a friend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class, qualifiers = "h900dp") // room for all rows
public class ContactsJobTest extends JobTestSupport {

	/**
	 * The running application, used for permission grants, sent broadcasts and started activities
	 * through its shadow.
	 */
	Application app;

	@Before
	public void phone() throws Exception {
		app = (Application) context();
		JobTestSupport.newPhone();
		JobTestSupport.grantSetupPermissions(app);
		// The field is private and static, so it is reached by reflection and needs setAccessible
		// before it can be set.
		java.lang.reflect.Field adapter = ContactsSyncAdapterService.class.getDeclaredField("sSyncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null); // one per process, made anew for this test's app
		ChatListLongClickMenueHandler.mActionMode = null; // no selection left in the chats list
	}

	@Test
	public void job6TheSyncAdapterSyncsTheAddressBookAndTheContactsTabShowsFriendsAndContactsToInvite() throws Exception {
		// Three numbers: this device's user, a user already registered on the server, and one who
		// registers only later in the test.
		String me = "+4915131000061", bob = "+4915131000062", carl = "+4915131000063";
		JobTestSupport.registerOnServer(bob);
		JobTestSupport.finishedSetup(me);
		SetupAccountWithChatServer.addAccount(app);
		// Names with numbers in national and international forms, plus this device's own number.
		JobTestSupport.addressBook("Bob", "0151 31000062", "Carl", "+49 151 31000063", "Me", "0151 31000061");
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		ExpandableListView contacts = contactsTab(main);

		MainActivity.SendSyncAccountReques(app, PresistanceStore.SERVER_SYNC); // as a later start asks
		Account account = new GenericAccountService().GetAccount(app);
		assertEquals(me, account.name);
		// Exactly one sync was requested for the contacts authority, and automatic sync is on for
		// the account.
		assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		// Runs the sync with the extras the recorded request carried.
		SyncResult result = runSyncAdapter(account, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras);
		assertEquals(0, result.stats.numIoExceptions);

		// Four rows: the Friends and Invite headers and one contact under each; the device's own
		// number gets no row.
		waitFor(() -> MainScreenJobTest.rows(contacts).size() == 4);
		assertEquals(Arrays.asList("Friends", "Bob", "Invite", "Carl"), MainScreenJobTest.rows(contacts));
		// The registered number is stored with contact type 2 and the unregistered one with 0; 2
		// is also the type an accepted invitation gives in the next test.
		assertEquals(2, CachedContactsDAO.getCachedContactByNormailizedPhone(bob, AnasSQLiteHelper.getAnasSql(app)).getContactType());
		assertEquals(0, CachedContactsDAO.getCachedContactByNormailizedPhone(carl, AnasSQLiteHelper.getAnasSql(app)).getContactType());

		// Carl does not use the app yet: the row's Invite button sends him a friend invitation
		contacts.getChildAt(3).findViewById(R.id.btnInvite).performClick();
		accept();
		JSONObject carlSession = ChatJobsTest.peer(carl); // when he joins, it reaches him
		JSONObject invitation = ChatJobsTest.waitForNotifications(carl, carlSession, 1).getJSONObject(0);
		// The invitation reaches him as a type 19 notification naming this device's user as
		// inviter.
		assertEquals(19, invitation.getInt("type"));
		assertEquals(me, invitation.getJSONObject("body").getJSONObject("ns2.InviteFriendRequest").getString("inviterPhoneNumber"));
		// he accepts: this phone is told, and he moves to the friends
		assertEquals("0", call(CHAT, "sendInviteFriendConfirmNotification", session(carlSession).put("inviterPhoneNumber", me)).get("errorCode").toString());
		new StartNotificationService(app); // run by the push channel's "newNotification"
		// He moves under Friends, and the Invite header is left last with no rows.
		waitFor(() -> MainScreenJobTest.rows(contacts).equals(Arrays.asList("Friends", "Bob", "Carl", "Invite")));
	}

	@Test
	public void anInvitationShowsInTheChatsListAndIsAcceptedThere() throws Exception {
		String me = "+4915131000064", dana = "+4915131000065";
		JobTestSupport.finishedSetup(me);
		// The peer sends the invitation before this device's main screen is opened.
		JSONObject danaSession = ChatJobsTest.peer(dana);
		assertEquals("0", call(CHAT, "sendInviteFriendRequestNotification", session(danaSession)
				.put("invitedPhoneNumber", me).put("inviterProfileName", "Dana")).get("errorCode").toString());
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		new StartNotificationService(app);
		// The chats tab's list, reached through the fragment at the chats position.
		ListView chats = ((ChatsList) main.findFragmentByPosition(DrawerLayoutContainer.TAB_CHAT_POSITION)).getListView();
		waitFor(() -> chats.getChildCount() == 1);
		View row = chats.getChildAt(0);
		assertEquals("Dana", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());

		row.performClick(); // not a chat: the invitation's accept dialog
		// Clicking the invitation row starts no activity.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		ReplacementServer.setReachable(false);
		try { // unsent: said so, still an invitation
			// The accept fails while the server is unreachable; the toast shows
			// failed_to_send_invite.
			accept();
			waitFor(() -> app.getString(R.string.failed_to_send_invite).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ReplacementServer.setReachable(true);
		}
		// After the failed accept the contact keeps type 3.
		assertEquals(3, CachedContactsDAO.getCachedContactByNormailizedPhone(dana, AnasSQLiteHelper.getAnasSql(app)).getContactType());

		// Clicking the row again shows the accept dialog again, and with the server reachable this
		// accept succeeds.
		chats.getChildAt(0).performClick();
		accept();
		waitFor(() -> "Invitation accepted".equals(((TextView) chats.getChildAt(0).findViewById(R.id.textViewMessage)).getText().toString()));
		assertEquals(2, CachedContactsDAO.getCachedContactByNormailizedPhone(dana, AnasSQLiteHelper.getAnasSql(app)).getContactType());
		JSONObject confirmed = ChatJobsTest.waitForNotifications(dana, danaSession, 1).getJSONObject(0);
		// The inviter receives a type 20 notification naming this device's user as invited.
		assertEquals(20, confirmed.getInt("type"));
		assertEquals(me, confirmed.getJSONObject("body").getJSONObject("ns2.InviteFriendConfirm").getString("invitedPhoneNumber"));
		chats.getChildAt(0).performClick(); // now a friend: the row opens the chat
		assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSyncWaitsForTheSetupRetriesAfterAnExpiredSessionOrAStaleDirectoryAndSendsRemovals() throws Exception {
		String me = "+4915131000066", eve = "+4915131000067";
		JobTestSupport.registerOnServer(eve);
		// The second entry has no usable number.
		JobTestSupport.addressBook("Eve", "015131000067", "Nobody", "no number");
		// The number is stored, but set-up is not finished yet.
		new PresistanceStore(app).setInternationalPhoneNumber(me);
		// the account Android adds through the app's authenticator is the one the sync runs under
		Bundle added = authenticatorAddAccount();
		Account account = new GenericAccountService().GetAccount(app);
		assertEquals(account.name, added.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(account.type, added.getString(AccountManager.KEY_ACCOUNT_TYPE));

		runSyncAdapter(account, new Bundle()); // set-up not finished: nothing synced, nothing refreshed
		assertEquals(null, CachedContactsDAO.getCachedContactByNormailizedPhone(eve, AnasSQLiteHelper.getAnasSql(app)));
		// refreshed reads the Refresh broadcasts and clears them, so each call sees only
		// broadcasts sent after the previous one.
		assertTrue(!refreshed());

		JobTestSupport.finishedSetup(me);
		new SharedPresistanceStore(app).setSessionId("expired"); // logged in again, then resent
		new PresistanceStore(app).setServerDirectoryVersion(99L); // ahead of the server: reset, then resent
		runSyncAdapter(account, new Bundle());
		// Despite the expired session and the version ahead of the server, the contact is stored
		// as a friend.
		assertEquals(2, CachedContactsDAO.getCachedContactByNormailizedPhone(eve, AnasSQLiteHelper.getAnasSql(app)).getContactType());
		assertEquals(1, CachedContactsDAO.getallUserContactsHashMap(AnasSQLiteHelper.getAnasSql(app)).size()); // no number: left out
		assertTrue(refreshed());
		// The stored version was reset below 99, and the session id was replaced.
		assertTrue(new PresistanceStore(app).getServerDirectoryVersion() < 99L);
		assertTrue(!"expired".equals(new SharedPresistanceStore(app).getSessionId()));

		JobTestSupport.addressBook(); // Eve removed from the phone: removed here, without a chat with her
		runSyncAdapter(account, new Bundle());
		assertEquals(null, CachedContactsDAO.getCachedContactByNormailizedPhone(eve, AnasSQLiteHelper.getAnasSql(app)));
		new PresistanceStore(app).setServerDirectoryVersion(-1L); // and from the directory on the server
		// An empty sync from version -1 lists no contacts, so the removal reached the server.
		assertEquals(0, new JSONObject(new SyncRequest(app).SendSyncRequest(new JSONArray(), new JSONArray(), "10000"))
				.getJSONObject("returnValue").getJSONArray("updatedContacts").length());
	}

	/** Sharing a text from another app: Android's chooser offers the friend chooser, which opens the chat with it. */
	@Test
	public void aTextSharedFromAnotherAppReachesTheChosenFriend() throws Exception {
		String me = "+4915131000068", fay = "+4915131000069";
		JobTestSupport.registerAndLogIn(me);
		ChatJobsTest.peer(fay);
		ChatJobsTest.addContact(fay, "Fay");
		// The share intent another app would send.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Tickets for eight");
		ResolveInfo target = null;
		// Finds ChooseFriendsActivity among the activities that resolve a text/plain ACTION_SEND;
		// if there are several matches, the last one is kept.
		for (ResolveInfo offered : app.getPackageManager().queryIntentActivities(share, 0))
			if (offered.activityInfo.name.equals(ChooseFriendsActivity.class.getName()))
				target = offered;
		assertNotNull(target);
		// Makes the intent explicit so the chooser activity is built from it.
		share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		ListView friends = Robolectric.buildActivity(ChooseFriendsActivity.class, share).setup().get()
				.findViewById(R.id.contacts_list_chooser);
		waitFor(() -> friends.getAdapter().getCount() > 0);
		// Clicks the row whose name is the contact's.
		for (int i = 0; i < GroupJobsTest.laidOut(friends).getChildCount(); i++)
			if ("Fay".equals(((TextView) friends.getChildAt(i).findViewById(R.id.textViewName)).getText().toString()))
				friends.getChildAt(i).performClick();
		accept();
		Intent[] main = new Intent[1];
		// Waits for the started activity and keeps the intent in a one-element array for the
		// asserts.
		waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(DrawerLayoutContainer.class.getName(), main[0].getComponent().getClassName());
		assertEquals(fay, main[0].getStringExtra("contactPhoneNumber"));
		// The main screen is started with the chosen contact's number and the shared text.
		assertEquals("Tickets for eight", main[0].getStringExtra("sharedText"));
	}

	/** A contact deleted on the server (DeleteContactRequest) no longer counts as one: a contacts-only setting refuses its call. */
	@Test
	public void aContactDeletedOnTheServerNoLongerCountsAsOne() throws Exception {
		String me = "+4915131000070", gus = "+4915131000071", hal = "+4915131000072";
		// gus becomes a contact with its session kept; hal is registered and added as a contact
		// below.
		JSONObject gusSession = ChatJobsTest.withContact(me, gus), halSession = ChatJobsTest.peer(hal);
		ChatJobsTest.addContact(hal);
		assertEquals("0", call(CHAT, "setPrivacySettings", new JSONObject()
				.put("sessionId", new SharedPresistanceStore(app).getSessionId()).put("voipPermission", "1")).get("errorCode").toString());
		// DeleteContactRequest is given a plain activity built only for it.
		DeleteContactRequest delete = new DeleteContactRequest(Robolectric.buildActivity(Activity.class).setup().get());
		Boolean[] result = new Boolean[1];
		// The delegate stores the outcome; null means no answer yet.
		delete.setDelegate(deleted -> result[0] = deleted);
		delete.DeleteData(gus);
		waitFor(() -> result[0] != null);
		assertTrue(result[0]);
		assertEquals("1030", callMe(gusSession, gus, me)); // CALL_NOT_ALLOWED
		// The other contact can still call.
		assertEquals("0", callMe(halSession, hal, me));
		// Cleared so the wait below sees only the second answer.
		result[0] = null;
		delete.DeleteData(gus); // no longer a contact
		waitFor(() -> result[0] != null);
		// Deleting again reports false.
		assertTrue(!result[0]);
	}

	/**
	 * Asks the server to reserve a call from caller to me and returns the error code as a string.
	 */
	static String callMe(JSONObject callerSession, String caller, String me) throws Exception {
		return call(CHAT, "reserveConferenceRoom", session(callerSession).put("caller", caller).put("callee", me).put("type", 0))
				.get("errorCode").toString();
	}

	/** What Android does when the user adds the app's account: asks the app's authenticator service. */
	Bundle authenticatorAddAccount() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system's account manager calls
		// onBind gives the service's binder, and asInterface wraps it in the authenticator
		// interface.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AccountAuthenticatorService.class).create().get().onBind(null));
		Bundle[] result = new Bundle[1];
		// Only onResult is kept; result[0] is read as soon as addAccount returns and stays null if
		// onResult has not been called by then.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				result[0] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
			}
		}, "com.As7ab", null, null, new Bundle());
		return result[0];
	}

	/** Whether the sync has told the screens to reload ("Refresh") since the last look. */
	boolean refreshed() {
		// True if any Refresh broadcast was sent; the list is cleared afterwards either way.
		boolean found = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			found |= "Refresh".equals(i.getAction());
		shadowOf(app).clearBroadcastIntents();
		return found;
	}

	/** The positive button of the dialog shown last. */
	static void accept() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Switches the static view pager to the contacts tab, then returns the list
	 * MainScreenJobTest.contactsList gives for this screen.
	 */
	static ExpandableListView contactsTab(DrawerLayoutContainer main) throws Exception {
		ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_CONTACTS_POSITION);
		return MainScreenJobTest.contactsList(main);
	}

	/** What Android does with a requested sync: binds the app's sync adapter service and starts the sync, until it reports. */
	SyncResult runSyncAdapter(Account account, Bundle extras) throws Exception {
		// Binds the sync adapter service and wraps its binder as an ISyncAdapter.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.buildService(ContactsSyncAdapterService.class).create().get().onBind(null));
		SyncResult[] finished = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls
		// Only onFinished's result is kept; heartbeats are ignored.
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, ContactsContract.AUTHORITY, account, extras);
		// Restores the test's own uid, so later binder calls are not seen as coming from the
		// system.
		ShadowBinder.setCallingUid(Process.myUid());
		// The sync finishes asynchronously, so this waits for onFinished.
		waitFor(() -> finished[0] != null);
		return finished[0];
	}
}
