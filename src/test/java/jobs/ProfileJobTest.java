/*
 * Drives the profile screens under Robolectric and checks the outcome on the server, as a second
 * registered user's app would fetch it with getContactWithHash. Most tests register and log in one
 * number, register a second number on the server and mark the demo dialog skipped in
 * ProfilePresistanceStore before building ProfileSetting. Activities started by a click are not
 * launched by Robolectric, so the tests build each started screen from its intent and pass its
 * result back by hand. Changes that arrive asynchronously are polled with waitFor. The static
 * helpers are shared with other job tests.
 */
package jobs;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.registerAndLogIn;
import static jobs.JobTestSupport.registerOnServer;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.util.MyApp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import anas.chat.client.ChatClient;
import anas.chat.client.ChatWebServiceClient;
import anas.chat.client.Holder;

import com.As7ab.R;
import com.brarobex.chat.ChangeNameActivity;
import com.brarobex.pushservice.StartNotificationService;
import com.velverex.PrivacySetting;
import com.velverex.ProfileSetting;
import com.velverex.profile.AssignProfileToContact;
import com.velverex.profile.ProfilePresistanceStore;
import com.velverex.profile.StatusActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: profiles (ProfileSetting): name and status, and what a contact sees of them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class ProfileJobTest extends JobTestSupport {

	@Test
	public void nameAndStatusChangedInTheProfileAreWhatAContactSees() throws Exception {
		// Each test uses its own pair of numbers.
		String me = "+4915150000001", other = "+4915150000002";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		// Set before ProfileSetting is built, so the stored flag is in place when the screen
		// starts.
		new ProfilePresistanceStore(context()).demoDialogSkiped(true);

		ProfileSetting screen = Robolectric.buildActivity(ProfileSetting.class).setup().get();
		// Assumes the fragment manager lists the main profile's page first.
		final ProfileSetting.ProfileFragment main = (ProfileSetting.ProfileFragment) screen.getSupportFragmentManager().getFragments().get(0);
		// This click must start ChangeNameActivity for a result, because returnFromChangeName
		// takes the next activity started for a result.
		main.getView().findViewById(R.id.editProfileName).performClick();
		returnFromChangeName(screen, "Anna");
		final TextView name = (TextView) main.getView().findViewById(R.id.textContactName1);
		// Polled, because the new name reaches the label only after the result is handled. The
		// store then holds it under profile index 0.
		waitFor(() -> "Anna".equals(name.getText().toString()));
		assertEquals("Anna", new ProfilePresistanceStore(context()).getProfileName(0));

		main.getView().findViewById(R.id.editStatus).performClick();
		// The status screen is built from the intent the click started, so that its own edit
		// button can start ChangeNameActivity in turn.
		Intent toStatus = shadowOf(screen).getNextStartedActivityForResult().intent;
		final StatusActivity status = Robolectric.buildActivity(StatusActivity.class, toStatus).setup().get();
		status.findViewById(R.id.editStatus).performClick();
		returnFromChangeName(status, "At work");
		final TextView statusText = (TextView) status.findViewById(R.id.textStatus);
		waitFor(() -> "At work".equals(statusText.getText().toString()));

		// Read through a separate login as the other number, so both values must have reached the
		// server.
		JSONObject seen = contactAsSeenBy(other, otherCredentials, me);
		assertEquals("Anna", seen.getString("profileName"));
		assertEquals("At work", seen.getString("status"));
	}

	@Test
	public void aSecondProfileIsAddedAndAProfilesPrivacyDecidesWhatAContactSees() throws Exception {
		String me = "+4915150000003", other = "+4915150000004";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		final ProfilePresistanceStore profiles = new ProfilePresistanceStore(context());
		profiles.demoDialogSkiped(true);
		// Read before any change, to compare with the default profile's name at the end.
		String ownName = contactAsSeenBy(other, otherCredentials, me).optString("profileName");
		ProfileSetting screen = Robolectric.buildActivity(ProfileSetting.class).setup().get();
		ProfileSetting.ProfileFragment main = addCloseFriends(screen, profiles);
		assertEquals("Close friends", profiles.getProfileName(1));
		// -1 is the id name() sends for a profile that does not exist yet, so any other value
		// means the new profile got an id.
		assertNotEquals(-1, profiles.getProfileId(1));
		assertEquals(2, ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tab_layout)).getTabCount());

		// Before the privacy change, the last-seen date is visible to a contact.
		assertTrue(contactAsSeenBy(other, otherCredentials, me).has("lastSeenDate"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menuLastSeen));
		// The dialog item is picked by position, so the list position must equal the numeric value
		// of PrivacySetting.NO_ONE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(PrivacySetting.NO_ONE));
		// Each poll logs the other number in again through contactAsSeenBy.
		waitFor(() -> !contactAsSeenBy(other, otherCredentials, me).has("lastSeenDate"));
		assertEquals(Integer.parseInt(PrivacySetting.NO_ONE), profiles.getLastSeen(0));
		// the default profile keeps its own name: the change was not sent with the new profile's details
		assertEquals(ownName, contactAsSeenBy(other, otherCredentials, me).optString("profileName"));
	}

	@Test
	public void contactsAssignedToTheSecondProfileSeeIt() throws Exception {
		String me = "+4915150000005", other = "+4915150000006";
		registerAndLogIn(me);
		JSONObject otherCredentials = registerOnServer(other);
		// Stores the own number in the app's general store as well.
		new com.util.PresistanceStore(context()).setPhoneNumber(me);
		final ProfilePresistanceStore profiles = new ProfilePresistanceStore(context());
		profiles.demoDialogSkiped(true);
		// The other number is put in the address book and the friends cache before the screen is
		// built.
		JobTestSupport.addressBook("Other", other);
		SettingsJobTest.cacheFriend(other);
		ProfileSetting screen = Robolectric.buildActivity(ProfileSetting.class).setup().get();
		ProfileSetting.ProfileFragment main = addCloseFriends(screen, profiles);

		// the second profile's menu: assign contacts; the contact picked comes back, then accept
		((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		// Idling the main looper lets the pager create the second page's fragment before the
		// fragments are searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ProfileSetting.ProfileFragment second = null;
		// The second page is found by its ARG_PROFILE argument, not by position. If no fragment
		// carries 1, second stays null and the menu call below throws.
		for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt(ProfileSetting.ProfileFragment.ARG_PROFILE) == 1)
				second = (ProfileSetting.ProfileFragment) f;
		second.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_assign_profile));
		// AssignProfileToContact is started without a result, so it is taken from the plain
		// started-activity queue.
		final AssignProfileToContact assign = Robolectric.buildActivity(AssignProfileToContact.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// Plays back the contact picker's answer: request code 1 with the PHONE_NUMBER extra.
		assign.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("PHONE_NUMBER", other));
		assign.findViewById(R.id.action_accept_image).performClick();
		// The screen finishes after accept, and the assignment is then checked on the server.
		waitFor(assign::isFinishing);

		// The contact now sees the second profile's name, not the default one.
		assertEquals("Close friends", contactAsSeenBy(other, otherCredentials, me).getString("profileName"));
	}

	@Test
	public void anEmptyNameIsRefusedAndACancelledOneChangesNothing() throws Exception {
		// Needs no server: ChangeNameActivity alone, started with a groupName extra.
		Activity change = Robolectric.buildActivity(ChangeNameActivity.class, new Intent().putExtra("groupName", "Anna")).setup().get();
		((EditText) change.findViewById(R.id.change_name_text)).setText("   ");
		change.findViewById(R.id.change_name_ok).performClick();
		assertEquals(context().getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		// The refused entry keeps the screen open, so it can still be cancelled.
		assertFalse(change.isFinishing());
		change.findViewById(R.id.change_name_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
	}

	/** Profiles fetched with the app's client: one contact's with its picture from the file server, all contacts', or the own. */
	@Test
	public void ownAndContactsProfilesAreFetchedWithTheirPictures() throws Exception {
		String me = "+4915150000007", bob = "+4915150000008", cat = "+4915150000009";
		byte[] picture = { 7, 1, 4, 2, 8 };
		// withContact gives bob's session with me already set up as his contact. bob is named with
		// a picture and cat without one.
		JSONObject bSession = ChatJobsTest.withContact(me, bob);
		name(bSession, "Bob", picture);
		name(ChatJobsTest.peer(cat), "Cat", null);
		ChatJobsTest.addContact(cat);
		// The app's own client, built on the session id the app stored at login.
		ChatClient client = new ChatClient(new com.util.SharedPresistanceStore(context()).getSessionId(), context());
		JSONObject message = new JSONObject().put("from", bob).put("to", me).put("mediaType", 0).put("destType", 0)
				.put("messageBody", "hi").put("messageDate", "2024-05-01 10:00:00").put("messageId", "profiles-1");
		// bob's message leaves a notification waiting for me, which the hasNotifications flag
		// reports below.
		assertEquals("0", call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(bSession)
				.put("messageRecords", new org.json.JSONArray().put(message))).get("errorCode").toString());

		// each reply tells whether notifications wait: bob's message does until the app's next fetch acknowledges it
		Holder<Boolean> hasNotifications = new Holder<Boolean>();
		// A single contact's profile is asked for (contact bob, all contacts false), so the reply
		// has one entry, with its picture fetched from the file server.
		ChatWebServiceClient.UserProfileInfoWithPicture[] bobs = client.getProfiles(context(), me, null, bob, false, hasNotifications);
		assertTrue(hasNotifications.value);
		assertEquals(1, bobs.length);
		assertEquals("Bob", bobs[0].getName());
		assertArrayEquals(picture, bobs[0].getPictureBytes());
		// The first pass fetches bob's message. The second sends the stored id back, which
		// acknowledges it, so the flag reads false on the next profile fetch.
		new StartNotificationService(context()); // fetches the message
		new StartNotificationService(context()); // sends the id the app stored, which acknowledges it
		java.util.Set<String> names = new java.util.HashSet<String>();
		// With all contacts and no single contact, the names of both contacts come back. They are
		// compared as a set, so order is not checked.
		for (ChatWebServiceClient.UserProfileInfo p : client.getProfiles(context(), me, null, null, true, null))
			names.add(p.getName());
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Bob", "Cat")), names);
		// Neither a contact nor all contacts returns the own profile, whose phone number is me.
		ChatWebServiceClient.UserProfileInfo[] own = client.getProfiles(context(), me, null, null, false, hasNotifications);
		assertFalse(hasNotifications.value);
		assertEquals(1, own.length);
		assertEquals(me, own[0].getPhoneNumber());
		// Asking for one contact and for all contacts together throws IllegalArgumentException
		// before any result.
		try {
			client.getProfiles(context(), me, null, bob, true, null);
			org.junit.Assert.fail("a contact and all contacts were both asked for");
		} catch (IllegalArgumentException refused) {
		}
	}

	/** The user of the session names its main profile, with the picture if any, through the app's client. */
	static void name(JSONObject session, String name, byte[] picture) throws Exception {
		ChatWebServiceClient.UserProfileInfo info = new ChatWebServiceClient.UserProfileInfo();
		// Id -1 makes createOrUpdateProfile treat this as the main profile to create or update.
		info.setId(-1L);
		info.setName(name);
		new ChatClient(session.getString("sessionId"), context()).createOrUpdateProfile(context(), session.getString("phone"), picture, info, null);
	}

	/** Opens the name screen the caller started for a result, types the text, OK, and hands the result back. */
	static void returnFromChangeName(Activity caller, String text) {
		// The caller must have started an activity for a result just before. Otherwise started is
		// null and the next line throws.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity change = Robolectric.buildActivity(ChangeNameActivity.class, started.intent).setup().get();
		((EditText) change.findViewById(R.id.change_name_text)).setText(text);
		change.findViewById(R.id.change_name_ok).performClick();
		// Hands the request intent back with ChangeNameActivity's result code and data, so the
		// caller's onActivityResult runs as on a device.
		shadowOf(caller).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
	}

	/** The contact object of the number as the other user's app gets it (getContactWithHash). */
	static JSONObject contactAsSeenBy(String viewer, JSONObject credentials, String phone) throws Exception {
		// The service address comes from the viewer's own chatSubdomain, on port 8443.
		String chat = "https://" + credentials.getString("chatSubdomain") + ":8443/ChatWebservice/";
		// A fresh login2 on every call: a new session id and hash for the viewer each time.
		JSONObject login = call(chat, "login2", new JSONObject().put("username", viewer).put("password", credentials.getString("chatPassword"))
				.put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android")
				.put("deviceName", "other")).getJSONObject("returnValue");
		JSONObject reply = call(chat, "getContactWithHash", new JSONObject().put("sessionId", login.getString("sessionId"))
				.put("sessionHash", login.getString("hash")).put("from", viewer).put("contactPhoneNumber", phone));
		// Fails the test on any nonzero errorCode before returnValue is read.
		assertEquals("0", reply.get("errorCode").toString());
		return reply.getJSONObject("returnValue");
	}

	/** Adds the profile "Close friends" from the menu of the profile screen's first page, which it returns. */
	static ProfileSetting.ProfileFragment addCloseFriends(ProfileSetting screen, ProfilePresistanceStore profiles) throws Exception {
		// The menu belongs to the page at index 0, the main profile.
		ProfileSetting.ProfileFragment main = (ProfileSetting.ProfileFragment) screen.getSupportFragmentManager().getFragments().get(0);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_profile));
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Close friends");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the store reports a second profile, so callers can read index 1 at once.
		waitFor(profiles::isHasTwoProfile);
		return main;
	}
}
