/*
 * Runs the first four account jobs through the real activities under Robolectric against the test
 * server. The first start leads through the agreement to phone entry and a country search, and an
 * obsolete version opens its own screen. Phone verification works by an SMS broadcast and the
 * registration code, with the two-step PIN screen when the account has a PIN. Profile setup
 * imports contacts and sets a cropped picture, and a later start logs in and starts the push
 * service. Screens are chained by taking the intent an activity started from its shadow and
 * building the next activity from it, with results returned through receiveResult and asynchronous
 * work awaited with waitFor.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.AgreementActivity;
import com.brarobex.ChooseAppToGetImageDialog;
import com.brarobex.CreateProfileActivity;
import com.brarobex.CropFullscreenActivity;
import com.brarobex.MainActivity;
import com.brarobex.ObsoleteVersionActivity;
import com.brarobex.RegistrationCodeActivity;
import com.brarobex.RegistrationTwoStepVerificationActivity;
import com.brarobex.SMSVerification;
import com.brarobex.SearchActivity;
import com.brarobex.VerifyPhoneNumberActivity;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.pushservice.PushService;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.OrganizationDao;
import com.model.CachedContactsBean;
import com.util.AppStatus;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.GetMyProfiles;
import com.velverex.RestoreInformationActivity;
import com.velverex.SettingsActivity;
import com.velverex.profile.ProfilePresistanceStore;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServerState;

/** Jobs 1-4 of shared/jobs.md: first start, registration, account setup, later starts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTestSupport {

	/**
	 * The test application; its shadow holds the queues of started activities and services that
	 * the tests and helpers read.
	 */
	Application app;

	@Before
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JobTestSupport.newPhone();
		JobTestSupport.grantSetupPermissions(app);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		JobTestSupport.pushServiceForBinding(app);
		JobTestSupport.addressBook(); // empty
	}

	@Test
	public void job1FirstStartLeadsThroughTheAgreementToPhoneEntryWithACountryPickedInSearch() {
		// On a phone with nothing stored, MainActivity starts the agreement, which next takes from
		// the queue of started activities.
		Robolectric.buildActivity(MainActivity.class).setup();
		AgreementActivity agreement = JobTestSupport.next(app, AgreementActivity.class);
		agreement.findViewById(R.id.btnAccept).performClick();
		VerifyPhoneNumberActivity verify = JobTestSupport.next(app, VerifyPhoneNumberActivity.class);
		assertEquals("49", ((TextView) verify.findViewById(R.id.etCountryCode)).getText().toString()); // from the SIM

		Spinner spinner = (Spinner) verify.findViewById(R.id.spinnerCountryName);
		// A touch-up on the spinner opens SearchActivity for a result instead of a drop-down list.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowActivity.IntentForResult pick = shadowOf(verify).getNextStartedActivityForResult();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick.intent).setup().get();
		((android.support.v7.widget.SearchView) search.findViewById(R.id.search)).setQuery("Austria", false);
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.expandableList);
		// In an ExpandableListView, flat position 0 is the group header, so position 1 is its
		// first child.
		list.performItemClick(null, 1, 0); // the first country under the first continent left
		assertTrue(search.isFinishing());
		// Robolectric does not pass results between activities, so the search result is handed to
		// the phone screen by hand.
		shadowOf(verify).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		// The chosen country replaces the SIM's code 49 with 43 and shows its name in the spinner.
		assertEquals("43", ((TextView) verify.findViewById(R.id.etCountryCode)).getText().toString());
		assertEquals("Austria", spinner.getSelectedItem());
	}

	@Test
	public void job1AnObsoleteVersionOpensItsScreen() throws Exception {
		JobTestSupport.registerAndLogIn("+4915123456794");
		// A minimum one above this app's version makes the server refuse it; finally resets the
		// minimum even if the wait throws, so later tests are not refused.
		server.minimumClientVersion = AppStatus.getAppVersion(app) + 1; // the server no longer takes this version
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// The first start only records the obsolete flag; the screen is checked on the next
			// start, which reads that flag.
			JobTestSupport.waitFor(() -> new PresistanceStore(app).getObsleteVersion());
		} finally {
			server.minimumClientVersion = 0;
		}
		// Drops the activities queued by the first start, so next finds the one started by the
		// second start.
		shadowOf(app).clearNextStartedActivities();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JobTestSupport.next(app, ObsoleteVersionActivity.class);
		// MainActivity finishes itself after sending the user to the obsolete-version screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void job2TheNumberIsVerifiedByTheCodeFromTheSmsAndTheRegistrationCodeLeadsToSetup() throws Exception {
		String phone = "+4915123456789";
		VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class).setup().get();
		((EditText) verify.findViewById(R.id.etPhoneNumber)).setText("151 23456789");
		// The number was typed with a space; the OK button has no id, so it is found by its text.
		clickText(verify, R.string.ok); // the screen's OK button
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "is this your number?"
		// Waits both for the server to issue a code for the number and for the screen to start SMS
		// verification for a result.
		JobTestSupport.waitFor(() -> server.verificationCode(phone) != null && shadowOf(verify).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult sms = shadowOf(verify).getNextStartedActivityForResult();
		assertEquals(SMSVerification.class.getName(), sms.intent.getComponent().getClassName());
		shadowOf(app).clearNextStartedActivities(); // the same start, as the app sees it
		SMSVerification smsScreen = Robolectric.buildActivity(SMSVerification.class, sms.intent).setup().get();

		// the registrar's SMS arrives; MyApp's listener puts its code into the field, which checks it
		String code = server.verificationCode(phone);
		// The PDU goes in the "pdus" extra of an SMS_RECEIVED broadcast, the same shape the
		// platform delivers.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("+4930123456", "Anas: your verification code is \"" + code + "\"") }));
		// The screen finishes on its own once the code in the field matches; success is shown by
		// RESULT_OK and by the chat host stored from the downloaded credentials.
		JobTestSupport.waitFor(() -> smsScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(smsScreen).getResultCode());
		assertEquals(ServerState.CHAT_HOST, new PresistanceStore(app).getChatSubDomain());
		assertEquals(null, server.verificationCode(phone)); // used up

		// Handing the SMS result back lets the phone screen continue to the registration code
		// screen.
		shadowOf(verify).receiveResult(sms.intent, Activity.RESULT_OK, shadowOf(smsScreen).getResultIntent());
		RegistrationCodeActivity registration = JobTestSupport.next(app, RegistrationCodeActivity.class);
		((EditText) registration.findViewById(R.id.EditText_registrationCode)).setText(server.registrationCode(""));
		registration.findViewById(R.id.btn_register).performClick();
		JobTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Reaching the two-step screen shows the login succeeded and the account has no PIN; the
		// organization row shows the registration was saved locally.
		JobTestSupport.next(app, RegistrationTwoStepVerificationActivity.class); // logged in, no PIN on the account
		assertEquals(1, OrganizationDao.getAllOrganizations(AnasSQLiteHelper.getAnasSql(app)).size());
		assertEquals(PresistanceStore.LOG_IN_SUCCESS, new PresistanceStore(app).getLoginStatus());
	}

	@Test
	public void job2AWrongSmsCodeAndAnEmptyOrWrongRegistrationCodeAreRefused() throws Exception {
		String phone = "+4915123456790";
		// Storing the downloaded credentials directly gives the app the state it has after the SMS
		// step, so the SMS screen can be tested on its own.
		storeCredentials(phone, JobTestSupport.registerOnServer(phone));
		SMSVerification smsScreen = Robolectric.buildActivity(SMSVerification.class, new Intent()
				.putExtra("phoneNumberWithCountry", "+49 151 23456790").putExtra("country_code", "DE")
				.putExtra("isSMSSendProtocol", true)).setup().get();
		// The subdomain is cleared, so a wrongly accepted code would show up as a stored
		// subdomain.
		new PresistanceStore(app).setChatSubDomain(""); // the code is not checked yet
		((EditText) smsScreen.findViewById(R.id.smsCodeText)).setText("99999"); // no such code is waiting
		TextView smsError = (TextView) smsScreen.findViewById(R.id.tvValidationError);
		// The SMS screen checks the code as it is typed, without a button, so the test waits for
		// the error text to appear.
		JobTestSupport.waitFor(() -> smsError.getVisibility() == View.VISIBLE);
		assertTrue(!smsScreen.isFinishing());
		assertEquals("", new PresistanceStore(app).getChatSubDomain());

		// The subdomain is put back so the registration screen can reach the server.
		new PresistanceStore(app).setChatSubDomain(ServerState.CHAT_HOST);
		RegistrationCodeActivity registration = Robolectric.buildActivity(RegistrationCodeActivity.class).setup().get();
		TextView error = (TextView) registration.findViewById(R.id.invalid_registration_code_text_view);
		registration.findViewById(R.id.btn_register).performClick();
		// An empty code is refused at once, without asking the server, so no waiting is needed.
		assertEquals(app.getString(R.string.emptyRegistrationCode), error.getText().toString());
		// Picks a code that surely differs from the server's: 000001 if the server's code is
		// 000000, otherwise 000000.
		String wrong = server.registrationCode("").equals("000000") ? "000001" : "000000";
		((EditText) registration.findViewById(R.id.EditText_registrationCode)).setText(wrong);
		registration.findViewById(R.id.btn_register).performClick();
		JobTestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE
				&& error.getText().toString().equals(app.getString(R.string.wrongRegistrationCode)));
		// No screen is started after a refused code.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void job2WithTwoStepVerificationOnThePinIsAskedCheckedAndCanBeMailed() throws Exception {
		String phone = "+4915123456791";
		JobTestSupport.registerAndLogIn(phone);
		// The PIN is set through the web service with the current session, as if from another
		// phone, before setup runs again here.
		JSONObject pin = JobTestSupport.call("https://" + ServerState.CHAT_HOST + ":8443/WebAdminWebservice/", "updateUserPin",
				new JSONObject().put("sessionId", new SharedPresistanceStore(app).getSessionId()).put("oldPin", "")
						.put("newPin", "135790").put("email", "me@mail.example"));
		assertEquals("0", pin.get("errorCode").toString());

		// the setup on a new phone: the login says a PIN is needed, so the PIN screen opens
		RegistrationCodeActivity registration = Robolectric.buildActivity(RegistrationCodeActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.EditText_registrationCode)).setText(server.registrationCode(""));
		registration.findViewById(R.id.btn_register).performClick();
		JobTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		RestoreInformationActivity pinScreen = JobTestSupport.next(app, RestoreInformationActivity.class);

		EditText pinField = (EditText) pinScreen.findViewById(R.id.etPin);
		// An empty PIN and a PIN one digit off both give invalid_pin; the error is cleared before
		// each try so that the wait sees the new one.
		for (String wrong : new String[] { "", "135791" }) {
			pinField.setError(null);
			pinField.setText(wrong);
			pinScreen.findViewById(R.id.btnRestore).performClick();
			JobTestSupport.waitFor(() -> pinField.getError() != null);
			assertEquals(app.getString(R.string.invalid_pin), pinField.getError().toString());
		}
		// A refused PIN stores nothing locally.
		assertEquals("", SettingsActivity.getPin(app));

		pinScreen.findViewById(R.id.btnFogot).performClick(); // forgotten: the server mails it
		// The reply is shown in a dialog whose message must equal the forgot_password_email text.
		JobTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.forgot_password_email).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		pinField.setText("135790");
		pinScreen.findViewById(R.id.btnRestore).performClick();
		// The correct PIN is stored locally together with the email the server knows for it.
		JobTestSupport.waitFor(() -> "135790".equals(SettingsActivity.getPin(app)));
		JobTestSupport.waitFor(() -> "me@mail.example".equals(SettingsActivity.getEmail(app)));
	}

	@Test
	public void job3SetupImportsContactsThenTheProfileGetsANameAndACroppedPictureAndTheMainScreenOpens() throws Exception {
		String phone = "+4915123456792", friend = "+4915123456795";
		// The friend is registered before setup so the contact sync can find the number; the
		// address book holds it with spaces, and it is looked up below by its normalized form.
		JobTestSupport.registerOnServer(friend);
		JobTestSupport.addressBook("Lena", "+49 151 23456795");
		storeCredentials(phone, JobTestSupport.registerOnServer(phone));
		RegistrationCodeActivity registration = Robolectric.buildActivity(RegistrationCodeActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.EditText_registrationCode)).setText(server.registrationCode(""));
		registration.findViewById(R.id.btn_register).performClick();
		JobTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		RegistrationTwoStepVerificationActivity twoStep = JobTestSupport.next(app, RegistrationTwoStepVerificationActivity.class);

		// Continuing without a PIN runs the contact sync and the profile fetch before the profile
		// screen opens.
		twoStep.findViewById(R.id.btnContinue).performClick(); // no PIN now: the contacts are synced, the profiles fetched
		JobTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		CreateProfileActivity profile = JobTestSupport.next(app, CreateProfileActivity.class);
		CachedContactsBean lena = CachedContactsDAO.getCachedContactByNormailizedPhone(friend, AnasSQLiteHelper.getAnasSql(app));
		assertEquals(2, lena.getContactType()); // found on the server: a friend

		// a picture from the gallery, cropped square
		profile.findViewById(R.id.imageButton1).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(ChooseAppToGetImageDialog.class.getName(), choose.intent.getComponent().getClassName());
		// A non-square 120 by 80 PNG in the cache directory is returned as the gallery's answer
		// through its file Uri.
		File picture = new File(app.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.BLUE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Cleared so the checks below see only activities started after this point.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(profile).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Receiving the picture makes the profile screen start the cropper for a result, which is
		// then built from that intent.
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		CropFullscreenActivity cropper = Robolectric.buildActivity(CropFullscreenActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.action_crop_image).performClick();
		assertTrue(cropper.isFinishing());
		shadowOf(app).clearNextStartedActivities();
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		((EditText) profile.findViewById(R.id.profileNameEditText)).setText("  ");
		// A name of only spaces counts as blank: the toast is shown and no screen opens.
		profile.findViewById(R.id.action_accept_image).performClick(); // a blank name is refused
		assertEquals(app.getString(R.string.PROFILE_NAME_NOT_EMPTY), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		((EditText) profile.findViewById(R.id.profileNameEditText)).setText("Mira");
		profile.findViewById(R.id.action_accept_image).performClick();
		JobTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		JobTestSupport.next(app, DrawerLayoutContainer.class);
		// The stored menu id is the contacts layout the main screen opens with.
		assertEquals(R.layout.activity_main_contacts, new PresistanceStore(app).getMenueId());

		// The first profile returned by the server is the main profile the setup screen edited.
		JSONObject main = new JSONObject(new GetMyProfiles(app).getMyProfiles()).getJSONArray("profiles").getJSONObject(0);
		assertEquals("Mira", main.getString("name"));
		assertTrue(main.has("pictureToken"));
		// The picture token kept locally for profile 0 matches the server's, showing the upload
		// finished.
		assertEquals(main.getString("pictureToken"), new ProfilePresistanceStore(app).getProfilePicToken(0));
	}

	@Test
	public void job4ALaterStartLogsInStartsThePushServiceAndOpensTheMainScreen() throws Exception {
		String phone = "+4915123456793";
		JobTestSupport.registerAndLogIn(phone);
		// Kept so that the test can show the later start logged in again with a new session.
		String earlierSession = new SharedPresistanceStore(app).getSessionId();

		Robolectric.buildActivity(MainActivity.class).setup();
		JobTestSupport.next(app, DrawerLayoutContainer.class);
		// The login runs in the background, so the test waits until it leaves the pending state
		// before checking the result.
		JobTestSupport.waitFor(() -> new PresistanceStore(app).getLoginStatus() != PresistanceStore.LOG_IN_PENDING);
		assertEquals(PresistanceStore.LOG_IN_SUCCESS, new PresistanceStore(app).getLoginStatus());
		// The push host is not stored during registration here; it has to be fetched from the
		// server.
		JobTestSupport.waitFor(() -> ServerState.PUSH_HOST.equals(new PresistanceStore(app).getPushServerDomain())); // asked from the server
		JobTestSupport.waitFor(() -> started(PushService.class));
		assertTrue(!earlierSession.equals(new SharedPresistanceStore(app).getSessionId()));
	}

	/** Whether the app has started the service (since the last look). */
	boolean started(Class<?> service) {
		// Draining the queue means each started service is seen once, so a later call reports only
		// services started since then.
		boolean found = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			found |= service.getName().equals(i.getComponent().getClassName());
		return found;
	}

	/** What the SMS screen stores from downloadCredentials, after the number was stored. */
	void storeCredentials(String phone, JSONObject credentials) throws Exception {
		// The port arrives as a string and is parsed; a non-numeric value throws
		// NumberFormatException.
		PresistanceStore store = new PresistanceStore(app);
		store.setInternationalPhoneNumber(phone);
		store.setPhoneNumber(phone); // as typed
		store.setCountryCode("DE");
		store.setChatSubDomain(credentials.getString("chatSubdomain"));
		store.setChatPassword(credentials.getString("chatPassword"));
		store.setSipPassword(credentials.getString("sipPassword"));
		store.setSipSuffix(credentials.getString("sipSuffix"));
		store.setSipSubDomain(credentials.getString("sipSubdomain"));
		store.setPushServerDomain(credentials.getString("pushServerDomain"));
		store.setPushServerPort(Integer.parseInt(credentials.getString("pushServerPort")));
	}

	/** An SMS-DELIVER PDU (3GPP) with the text in UCS-2, as the radio hands it to SMS_RECEIVED. */
	static byte[] smsPdu(String from, String text) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// The sender must start with "+", which is dropped; the remaining digits are encoded
		// below.
		String digits = from.substring(1);
		b.write(0x00); // no service centre address
		b.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes.
		b.write(digits.length());
		b.write(0x91); // international number
		// Digits are packed two per byte, low nibble first, with F filling the last byte for an
		// odd count: "49" gives 0x94, "123" gives 0x21 then 0xF3.
		for (int i = 0; i < digits.length(); i += 2)
			b.write(((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4) | (digits.charAt(i) - '0'));
		b.write(0x00); // protocol identifier
		b.write(0x08); // UCS-2
		b.write(new byte[] { 0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // time stamp
		// UTF-16BE gives two bytes per character, which is UCS-2 for these texts; the length
		// written is in bytes, so a 10-character text writes 20.
		byte[] ud = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		b.write(ud.length);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	/** Clicks the first view of the screen showing the string (buttons without ids, bound by android:onClick). */
	static void clickText(Activity a, int text) {
		// Every view in the window whose text contains the string is collected; the assertion
		// names the missing string if there is none.
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no view shows " + a.getString(text), !found.isEmpty());
		found.get(0).performClick();
	}
}
