/*
 * Walks two-step verification through its screens in Robolectric and checks the result against the
 * stored PIN and the server's login. The PIN and e-mail are set from the settings entry, and bad
 * input is refused locally. The PIN can be changed only with the right old PIN, then turned off,
 * and VerifyPin checks a PIN with the server. Screens are chained by taking each started intent
 * with next and building the target with start; type and error read and write the fields. needsPin
 * logs in with a given PIN and reports whether the server still asks for one.
 */
package jobs;

import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.registerAndLogIn;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.util.MyApp;
import android.content.Intent;
import android.widget.EditText;

import com.As7ab.R;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.VerifyPin;
import com.velverex.SettingsActivity;
import com.velverex.TwoStepVerificationActivity;
import com.velverex.TwoStepVerificationDisabledActivity;
import com.velverex.TwoStepVerificationEmailActivity;
import com.velverex.TwoStepVerificationEnabledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 19: two-step verification from the settings' account entry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class TwoStepVerificationJobTest extends JobTestSupport {

	@Test
	public void aPinAndEmailSetInSettingsAreAskedAtTheNextLogin() throws Exception {
		registerAndLogIn("+4915120000001");
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings entry's intent is reused twice: once to set up the PIN and, at the end, to
		// see which screen it leads to.
		Intent entry = ((SettingsActivity) settings).findPreference("pref_pin_setting").getIntent();

		Activity disabled = start(TwoStepVerificationDisabledActivity.class, entry);
		disabled.findViewById(R.id.btn_enable).performClick();
		// Enable only starts the PIN screen, which is built from that started intent.
		Activity pinScreen = start(TwoStepVerificationActivity.class, next(disabled));
		type(pinScreen, R.id.EditText_PasswordNew, "482913");
		type(pinScreen, R.id.EditText_PasswordConfirm, "482913");
		pinScreen.findViewById(R.id.btn_next).performClick();
		final Activity email = start(TwoStepVerificationEmailActivity.class, next(pinScreen));
		type(email, R.id.EditText_Email, "me@example.org");
		type(email, R.id.EditText_EmailConfirm, "me@example.org");
		email.findViewById(R.id.btn_savePIN).performClick();
		// The e-mail screen finishes once the save has gone through, so the stored PIN and e-mail
		// are read only after that.
		waitFor(email::isFinishing);

		assertEquals("482913", SettingsActivity.getPin(context()));
		assertEquals("me@example.org", SettingsActivity.getEmail(context()));
		// A login without a PIN is now asked for one, while a login with the stored PIN is not.
		assertTrue(needsPin(""));
		assertFalse(needsPin("482913"));
		// with a PIN stored, the settings entry leads to the enabled screen
		Activity again = start(TwoStepVerificationDisabledActivity.class, entry);
		// The disabled screen starts the enabled screen while it is being set up, so its first
		// started intent names TwoStepVerificationEnabledActivity.
		assertEquals(TwoStepVerificationEnabledActivity.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	public void harmlessMistakesInThePinAndEmailAreRefused() throws Exception {
		// No account is registered here, because all of these checks are made on the screen before
		// any request is sent.
		Activity pinScreen = start(TwoStepVerificationActivity.class, null);
		// The cases are: both empty, confirm empty, mismatch, and a 4-digit PIN. The last case
		// leaves PIN_LENGTH on the first field, which is checked after the loop.
		String[][] wrong = { { "", "" }, { "123456", "" }, { "123456", "654321" }, { "1234", "1234" } };
		for (String[] pins : wrong) {
			type(pinScreen, R.id.EditText_PasswordNew, pins[0]);
			type(pinScreen, R.id.EditText_PasswordConfirm, pins[1]);
			pinScreen.findViewById(R.id.btn_next).performClick();
			assertTrue(error(pinScreen, R.id.EditText_PasswordNew) != null || error(pinScreen, R.id.EditText_PasswordConfirm) != null);
			// A refused PIN never moves on to the e-mail screen.
			assertNull(shadowOf(pinScreen).getNextStartedActivity());
		}
		assertEquals(context().getString(R.string.PIN_LENGTH), error(pinScreen, R.id.EditText_PasswordNew));

		Activity email = start(TwoStepVerificationEmailActivity.class,
				new Intent().putExtra("pin", "123456"));
		String[][] wrongMail = { { "", "" }, { "me@example.org", "you@example.org" }, { "me-at-example", "me-at-example" } };
		// The expected errors pair with wrongMail by index: empty, mismatch, then badly formed.
		String[] expected = { context().getString(R.string.type_email), context().getString(R.string.EMAIL_DOES_NOT_MATCH),
				context().getString(R.string.invalid_email) };
		for (int i = 0; i < wrongMail.length; i++) {
			type(email, R.id.EditText_Email, wrongMail[i][0]);
			type(email, R.id.EditText_EmailConfirm, wrongMail[i][1]);
			email.findViewById(R.id.btn_savePIN).performClick();
			assertEquals(expected[i], error(email, R.id.EditText_Email));
			assertFalse(email.isFinishing());
		}
		// Refused e-mails leave no PIN stored; the empty string is the stored value when there is
		// none.
		assertEquals("", SettingsActivity.getPin(context()));
	}

	@Test
	public void thePinIsChangedOnlyWithTheRightOldPinAndThenDisabled() throws Exception {
		registerAndLogIn("+4915120000002");
		setPinThroughSkip("111111");
		assertTrue(needsPin(""));

		// a stored PIN that is not the server's: the server refuses, the stored one stays
		SettingsActivity.setPin(context(), "999999");
		change("222222");
		assertEquals("999999", SettingsActivity.getPin(context()));
		// The server still accepts 111111, which shows the refused change left its PIN unchanged.
		assertFalse(needsPin("111111"));

		SettingsActivity.setPin(context(), "111111");
		// changed from an enabled screen that stays open, whose turn-off then sends the new PIN
		final Activity enabled = start(TwoStepVerificationEnabledActivity.class, null);
		change(enabled, "222222");
		assertEquals("222222", SettingsActivity.getPin(context()));
		assertTrue(needsPin("111111"));
		assertFalse(needsPin("222222"));

		// Turning off clears the stored PIN, and from then on a login with no PIN is no longer
		// asked for one.
		enabled.findViewById(R.id.btn_delete).performClick();
		waitFor(enabled::isFinishing);
		assertEquals("", SettingsActivity.getPin(context()));
		assertFalse(needsPin(""));
	}

	/** VerifyPin checks a PIN with the server: the one in force passes, another fails. */
	@Test
	public void aPinIsVerifiedWithTheServer() throws Exception {
		registerAndLogIn("+4915120000003");
		setPinThroughSkip("314159");
		assertFalse(verify("271828"));
		assertTrue(verify("314159"));
	}

	static boolean verify(String pin) throws Exception {
		// A one-element array lets the delegate's lambda record the result.
		final Boolean[] result = new Boolean[1];
		VerifyPin verify = new VerifyPin(Robolectric.buildActivity(Activity.class).setup().get());
		// The delegate runs on the main looper, which waitFor idles until a result is set.
		verify.setDelegate(passed -> result[0] = passed);
		verify.VerifyUserPin(pin);
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** Email screen's Skip: the PIN without a recovery e-mail. */
	static void setPinThroughSkip(String pin) throws Exception {
		final Activity email = start(TwoStepVerificationEmailActivity.class, new Intent().putExtra("pin", pin));
		email.findViewById(R.id.btn_skip).performClick();
		waitFor(email::isFinishing);
		assertEquals(pin, SettingsActivity.getPin(context()));
	}

	/** The enabled screen's Change button, then Update with the new PIN typed twice. */
	static void change(String newPin) throws Exception {
		// Opens a fresh enabled screen for each change.
		change(start(TwoStepVerificationEnabledActivity.class, null), newPin);
	}

	static void change(Activity enabled, String newPin) throws Exception {
		enabled.findViewById(R.id.btn_changepasscode).performClick();
		final Activity change = start(TwoStepVerificationActivity.class, next(enabled));
		type(change, R.id.EditText_PasswordNew, newPin);
		type(change, R.id.EditText_PasswordConfirm, newPin);
		change.findViewById(R.id.btn_update).performClick();
		// The update screen finishes whether or not the server accepts the change, as the refused
		// change shows, so callers check the stored PIN instead.
		waitFor(change::isFinishing);
	}

	static boolean needsPin(String pin) {
		// Login returns the server's reply as a string, and isPinNeeded reads it.
		String reply = new LoginWithChatServer(context()).Login(pin);
		return LoginWithChatServer.isPinNeeded(reply);
	}

	static Activity start(Class<? extends Activity> screen, Intent intent) {
		// The given intent is copied before its class name is set, so the caller's intent is left
		// unchanged.
		Intent i = intent == null ? new Intent() : new Intent(intent);
		i.setClassName(context(), screen.getName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static Intent next(Activity from) {
		// Taking the next started intent removes it from the shadow's queue, so each started
		// screen is read only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", i);
		return i;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Null when the field has no error.
		return e == null ? null : e.toString();
	}
}
