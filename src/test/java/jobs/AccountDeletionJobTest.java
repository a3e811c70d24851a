/*
 * Drives the account jobs end to end against the test server held by JobTestSupport. It covers the
 * settings entry that opens the change-number screen and its input check, clearing the PIN data
 * from the registration PIN screen, deleting the account on the server, and disabling it. Most
 * tests first register and log in a number, then act either through Robolectric-built activities
 * and their views or through the server connection classes with a delegate. They poll with waitFor
 * because those results arrive asynchronously. Outcomes are checked in the stored preferences, in
 * the errorCode of a fresh login and in the server's state.
 */
package jobs;

import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.registerAndLogIn;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import com.util.MyApp;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import com.As7ab.R;
import com.util.PresistanceStore;
import com.util.serverconnections.DeleteUserData;
import com.util.serverconnections.DisableOrganizationAccount;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.UpdateUserPin;
import com.velverex.ChangeNumberActivity;
import com.velverex.RestoreInformationActivity;
import com.velverex.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20: change number (the settings' account entry; the screen only checks and shows the numbers),
 * deleting the account's data at the PIN screen (DeleteUserData2), and the account (DeleteUserData,
 * which nothing in the app calls: driven directly).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class AccountDeletionJobTest extends JobTestSupport {

	@Test
	public void changeNumberTakesBothNumbersFromTheSettingsEntryAndRefusesShortOnes() throws Exception {
		// The screen is opened only through the intent of its settings entry, so the test fails if
		// that entry disappears from the settings screen.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Intent entry = entryFor(settings.getPreferenceScreen(), ChangeNumberActivity.class);
		assertNotNull(entry);
		Activity change = Robolectric.buildActivity(ChangeNumberActivity.class, entry).setup().get();
		type(change, R.id.ChangeNumberOldCountryCodeET, "49");
		type(change, R.id.ChangeNumberOldPhoneNumberET, "15130000001");
		type(change, R.id.ChangeNumberNewCountryCodeET, "49");
		// A five-digit new number is refused with the invalid-entry toast, and the screen stays
		// open for another try.
		type(change, R.id.ChangeNumberNewPhoneNumberET, "12345");
		change.findViewById(R.id.ChangeNumberOkBTN).performClick();
		assertEquals(context().getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		type(change, R.id.ChangeNumberNewPhoneNumberET, "15130000002");
		change.findViewById(R.id.ChangeNumberOkBTN).performClick();
		// Each number is shown as 00, then the country code, then the number: "49" and
		// "15130000001" give 004915130000001.
		assertEquals("OLD :004915130000001\n\nNew :004915130000002", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continuingWithoutThePinDeletesTheDataAndLogsInWithoutIt() throws Exception {
		registerAndLogIn("+4915130000003");
		// A one-element array lets the lambda store the delegate's answer, since a captured local
		// must be effectively final.
		final boolean[] done = new boolean[1];
		UpdateUserPin pin = new UpdateUserPin(context());
		pin.setDelegate(success -> done[0] = success);
		// An empty old PIN sets a first PIN on the account; the next login must then report that a
		// PIN is needed.
		pin.UpdatePin("", "246810", "me@example.org");
		waitFor(() -> done[0]);
		assertTrue(LoginWithChatServer.isPinNeeded(new LoginWithChatServer(context()).Login("")));
		// The PIN and email are stored locally as on a phone that knows them, so their clearing
		// can be seen afterwards.
		SettingsActivity.setPin(context(), "246810");
		SettingsActivity.setEmail(context(), "me@example.org");

		// the PIN screen of registration: Continue, confirmed, deletes the data on the server
		final PresistanceStore store = new PresistanceStore(context());
		// LOG_IN_FAIL marks the login as not done, and the wait below ends only once the screen's
		// flow has set LOG_IN_SUCCESS.
		store.setLoginStatus(PresistanceStore.LOG_IN_FAIL);
		Activity restore = Robolectric.buildActivity(RestoreInformationActivity.class).setup().get();
		restore.findViewById(R.id.btnContinue).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the deletion that the Continue button asked about.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> store.getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS);

		assertEquals("", SettingsActivity.getPin(context()));
		assertEquals("", SettingsActivity.getEmail(context()));
		assertFalse(LoginWithChatServer.isPinNeeded(new LoginWithChatServer(context()).Login("")));
	}

	@Test
	public void deletingTheAccountMakesTheServerForgetIt() throws Exception {
		String phone = "+4915130000004";
		registerAndLogIn(phone);
		// A Boolean that stays null until the delegate answers, so both success and failure end
		// the wait.
		final Boolean[] result = new Boolean[1];
		// DeleteUserData is built on an Activity; a bare one from Robolectric is enough.
		DeleteUserData delete = new DeleteUserData(Robolectric.buildActivity(Activity.class).setup().get());
		delete.setDelegate(success -> result[0] = success);
		delete.DeleteData();
		waitFor(() -> result[0] != null);

		assertTrue(result[0]);
		assertFalse(server.hasUser(phone));
		JSONObject login = new JSONObject(new LoginWithChatServer(context()).Login(""));
		// A non-"0" errorCode means the login was refused, since the server answers "0" on
		// success.
		assertNotEquals("0", login.get("errorCode").toString());
		// a second delete with the ended session is refused
		result[0] = null;
		delete.DeleteData();
		waitFor(() -> result[0] != null);
		assertFalse(result[0]);
	}

	/** Leaving the organization (DisableOrganizationAccount): the account is inactive until it registers again. */
	@Test
	public void aDisabledAccountCannotLogInUntilItRegistersAgain() throws Exception {
		String phone = "+4915130000005", other = "+4915130000006";
		// A second registered number whose session looks up the first one, to show whether the
		// server still lists it.
		JSONObject otherSession = ChatJobsTest.peer(other);
		registerAndLogIn(phone);
		final Boolean[] result = new Boolean[1];
		DisableOrganizationAccount disable = new DisableOrganizationAccount(Robolectric.buildActivity(Activity.class).setup().get());
		disable.setDelegate(success -> result[0] = success);
		// The second argument is passed empty.
		disable.SendDisableOrganizationAccount(phone, "");
		waitFor(() -> result[0] != null);

		assertTrue(result[0]);
		assertNotEquals("0", new JSONObject(new LoginWithChatServer(context()).Login("")).get("errorCode").toString());
		// While the account is disabled, the other user's contact lookup fails; after a new
		// registration it succeeds again with "0".
		assertNotEquals("0", seenBy(otherSession, phone));
		registerAndLogIn(phone);
		assertEquals("0", seenBy(otherSession, phone));
	}

	/**
	 * Calls getContactWithHash on the chat service with the viewer's session and number as the
	 * sender and returns the reply's errorCode as text, "0" when the contact is found.
	 */
	static String seenBy(JSONObject viewerSession, String phone) throws Exception {
		return JobTestSupport.call(ChatJobsTest.CHAT, "getContactWithHash", ChatJobsTest.session(viewerSession)
				.put("from", viewerSession.getString("phone")).put("contactPhoneNumber", phone)).get("errorCode").toString();
	}

	/** The intent of the settings entry (in the screen or a nested one) that opens the class. */
	static Intent entryFor(PreferenceGroup group, Class<?> screen) {
		// Depth-first: each preference is checked before its nested entries, and the first match
		// wins; null if no entry anywhere opens the class.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// Entries whose intent has no component are skipped, as are those without an intent.
			if (p.getIntent() != null && p.getIntent().getComponent() != null
					&& screen.getName().equals(p.getIntent().getComponent().getClassName()))
				return p.getIntent();
			Intent nested = p instanceof PreferenceGroup ? entryFor((PreferenceGroup) p, screen) : null;
			if (nested != null)
				return nested;
		}
		return null;
	}

	/**
	 * The view must be an EditText, or the cast throws ClassCastException.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
