/*
 * Robolectric tests of the daily message backup, from writing it to restoring it. A broadcast to
 * DailyBackupIntent writes an encrypted messages.bkp under Anas/Backup on external storage. The
 * broadcast comes either from the alarm MainActivity schedules or is sent directly. After the
 * app's data is wiped, restoreScreen registers the number again and walks the registration code
 * screen to RestoreDatabaseActivity, which reads the file back. The write helper plants fake
 * backups with a chosen modification time, and firstByte tells them apart from real ones. Results
 * are polled with waitFor because the receiver writes on its own thread.
 */
package jobs;

import static jobs.JobTestSupport.call;
import static jobs.JobTestSupport.next;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.As7ab.R;
import com.brarobex.CreateProfileActivity;
import com.brarobex.DailyBackupIntent;
import com.brarobex.MainActivity;
import com.brarobex.RegistrationCodeActivity;
import com.brarobex.RegistrationTwoStepVerificationActivity;
import com.brarobex.RestoreDatabaseActivity;
import com.controller.InitDb;
import com.dao.AnasSQLiteHelper;
import com.dao.ChatRoomDAO;
import com.dao.ContactTypeDAO;
import com.model.ChatRoomBean;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.velverex.RestoreInformationActivity;
import com.velverex.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.ServerState;

/** Job 21 of shared/jobs.md: the daily backup of the messages, restored on a new setup. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreJobTest extends JobTestSupport {

	Application app;
	/**
	 * The directory every test inspects; it is set in phoneWithSdCard, before any test runs.
	 */
	File backupDir;

	@Before
	public void phoneWithSdCard() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JobTestSupport.grantSetupPermissions(app);
		JobTestSupport.pushServiceForBinding(app);
		JobTestSupport.newPhone();
		backupDir = new File(Environment.getExternalStorageDirectory(), "Anas/Backup");
	}

	@Test
	public void job21TheDailyBackupBringsTheChatsBackOnANewSetup() throws Exception {
		String phone = "+4915121000001";
		JobTestSupport.registerAndLogIn(phone);
		setPin("2468");
		// InitDb prepares the database before messages are added or a backup is taken.
		new InitDb(1).createClass(app);
		// Room and sender are both the contact, so after the restore the message is looked up by
		// that contact's number.
		ChatRoomDAO.addChatMessage(message("+4915121000002", "m1", "see you at four"), app);

		// the app's start sets the daily alarm; at four it fires and the receiver writes the backup
		Robolectric.buildActivity(MainActivity.class).setup();
		// The next scheduled alarm is the one MainActivity's start set.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// 86400000 ms is 24 hours, so the alarm repeats once a day.
		assertEquals(86400000, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent delivers the same broadcast the alarm manager would.
		alarm.operation.send();
		File backup = new File(backupDir, "messages.bkp");
		// The single-entry check proves the first backup leaves no dated copy or other file beside
		// messages.bkp.
		waitFor(() -> backup.length() > 0 && backupDir.list().length == 1 && firstByte(backup) == 3); // JNCryptor v3, not a plain zip

		// a new setup: the app's data is gone, the backup is on the card
		shadowOf(app).clearNextStartedActivities();
		// The helper's database is closed before its file is deleted, so the restore does not work
		// on a handle still open on the old data.
		AnasSQLiteHelper.getAnasSql(app).close();
		app.deleteDatabase(AnasSQLiteHelper.DATABASE_NAME);
		new PresistanceStore(app).clear();
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		RestoreDatabaseActivity restore = restoreScreen(phone);
		// The room is empty before restoring, so any message found afterwards must come from the
		// backup file.
		assertTrue(ChatRoomDAO.getAllChatRoomMessages("+4915121000002", app).isEmpty());

		restore.findViewById(R.id.btnRestore).performClick();
		// The Continue button only exists once the restore has finished.
		waitFor(() -> restore.findViewById(R.id.btnContinue) != null);
		List<ChatRoomBean> chat = ChatRoomDAO.getAllChatRoomMessages("+4915121000002", app);
		assertEquals(1, chat.size());
		assertEquals("see you at four", chat.get(0).getMessageText());

		// the account has a PIN: setup goes on to the PIN screen, which takes it, imports the contacts and fetches the recovery address
		JobTestSupport.addressBook("Ada", "+4915121000002");
		restore.findViewById(R.id.btnContinue).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		RestoreInformationActivity pinScreen = next(app, RestoreInformationActivity.class);
		((EditText) pinScreen.findViewById(R.id.etPin)).setText("2468");
		pinScreen.findViewById(R.id.btnRestore).performClick();
		// Two conditions are waited on: the next screen has started, and the recovery address is
		// back in the settings.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && "me@mail.example".equals(SettingsActivity.getEmail(app)));
		next(app, CreateProfileActivity.class);
		assertEquals("2468", SettingsActivity.getPin(app));
		// The message survives the PIN screen's import, which runs after the restore.
		assertEquals(1, ChatRoomDAO.getAllChatRoomMessages("+4915121000002", app).size());
	}

	@Test
	public void theDailyBackupDropsWeekOldCopiesAndDatesOnesFromEarlierDays() throws Exception {
		new InitDb(1).createClass(app);
		backupDir.mkdirs();
		// Two days old: old enough to be renamed with its own date, too young to be dropped.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		File earlier = write(new File(backupDir, "messages.bkp"), twoDaysAgo);
		// Eight days old, past the week limit, so the backup run removes it.
		File weekOld = write(new File(backupDir, "messages-2000-01-01.bkp"), System.currentTimeMillis() - 8 * 86400000L);

		app.sendBroadcast(new Intent(app, DailyBackupIntent.class)); // what the alarm sends
		// The expected name uses the earlier file's modification day in the default locale, so a
		// file last changed two days ago becomes messages-<that day>.bkp.
		File dated = new File(backupDir, "messages-" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(twoDaysAgo)) + ".bkp");
		// earlier still points at messages.bkp. Its planted text starts with 'a' (97), so a first
		// byte of 3 means a new backup replaced it. Two entries means the new backup and the dated
		// copy, with the week-old file gone.
		waitFor(() -> backupDir.list().length == 2 && firstByte(earlier) == 3);
		assertTrue(dated.exists());
		assertFalse(weekOld.exists());
	}

	@Test
	public void aCardThatIsReadOnlyOrRemovedGetsNoBackup() throws Exception {
		new InitDb(1).createClass(app);
		// The same check runs for a read-only card and for a removed card.
		for (String state : new String[] { Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED }) {
			ShadowEnvironment.setExternalStorageState(state);
			app.sendBroadcast(new Intent(app, DailyBackupIntent.class));
			shadowOf(Looper.getMainLooper()).idle();
			// No file ever appears that could be polled for, so the test idles and gives the
			// thread a fixed time before checking for absence.
			Thread.sleep(500); // the receiver's backup thread
			assertFalse(new File(backupDir, "messages.bkp").exists());
		}
	}

	@Test
	public void declinedRestoreStartsSetupWithAnEmptyHistory() throws Exception {
		String phone = "+4915121000003";
		backupDir.mkdirs();
		// A planted backup makes the restore screen appear; its content never matters because it
		// is not restored.
		write(new File(backupDir, "messages.bkp"), System.currentTimeMillis());
		RestoreDatabaseActivity restore = restoreScreen(phone);

		restore.findViewById(R.id.btnNoThanks).performClick();
		// Declining first shows a confirmation that the messages will be lost.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.message_lost_confirm), shadowOf(confirm).getMessage().toString());
		assertEquals(app.getString(R.string.restore), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()); // a second chance
		// Pressing the negative button confirms the decline.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // don't restore
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Without a PIN on the account, setup goes to two-step verification setup instead of the
		// PIN screen.
		next(app, RegistrationTwoStepVerificationActivity.class); // logged in, no PIN on the account
		assertEquals(3, ContactTypeDAO.getAllTypes(AnasSQLiteHelper.getAnasSql(app)).size()); // a new database
		assertTrue(ChatRoomDAO.getAllChatRoomMessages("+4915121000002", app).isEmpty());
	}

	@Test
	public void aDamagedBackupEndsTheRestoreOnTheFailureScreenAndLeavesNoDecryptedCopy() throws Exception {
		String phone = "+4915121000004";
		backupDir.mkdirs();
		// The planted text cannot be decrypted, which drives the restore into its failure path.
		write(new File(backupDir, "messages.bkp"), System.currentTimeMillis()); // not what the backup writes
		RestoreDatabaseActivity restore = restoreScreen(phone);

		restore.findViewById(R.id.btnRestore).performClick();
		// Waiting for either view keeps a wrongly succeeding restore from hanging until the
		// timeout; the next line then requires the failure view.
		waitFor(() -> restore.findViewById(R.id.do_not_restore) != null || restore.findViewById(R.id.btnContinue) != null);
		assertNotNull(restore.findViewById(R.id.do_not_restore));
		// Only the original file is left, so no decrypted or partial copy was written beside it.
		assertArrayEquals(new String[] { "messages.bkp" }, backupDir.list());
	}

	/** The number registered again with its credentials stored: the code entered leads to the restore screen. */
	RestoreDatabaseActivity restoreScreen(String phone) throws Exception {
		// The server registration returns the credentials, which are stored as the SMS screen
		// would store them.
		storeCredentials(phone, JobTestSupport.registerOnServer(phone));
		RegistrationCodeActivity registration = Robolectric.buildActivity(RegistrationCodeActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.EditText_registrationCode)).setText(server.registrationCode(""));
		registration.findViewById(R.id.btn_register).performClick();
		// The next started activity is the one the registration code leads to.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		RestoreDatabaseActivity restore = next(app, RestoreDatabaseActivity.class);
		return restore;
	}

	/**
	 * The planted content starts with 'a', never 3, so firstByte separates it from a real backup.
	 * The modification time is asserted because the age-based renaming and deletion depend on it.
	 */
	static File write(File f, long lastModified) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write("an earlier backup".getBytes("UTF-8"));
		out.close();
		assertTrue(f.setLastModified(lastModified));
		return f;
	}

	static ChatRoomBean message(String room, String id, String text) {
		ChatRoomBean bean = new ChatRoomBean();
		bean.setRoomID(room);
		bean.setMessageID(id);
		bean.setMessageText(text);
		bean.setMessageDate(new Date());
		bean.setMessageFrom(room);
		return bean;
	}

	/** Two-step verification on the account (the settings' updateUserPin), with a recovery address. */
	void setPin(String pin) throws Exception {
		// updateUserPin is called with an empty old PIN, the new PIN and the recovery address;
		// errorCode "0" means the server accepted it.
		JSONObject reply = call("https://" + ServerState.CHAT_HOST + ":8443/WebAdminWebservice/", "updateUserPin",
				new JSONObject().put("sessionId", new SharedPresistanceStore(app).getSessionId()).put("oldPin", "")
						.put("newPin", pin).put("email", "me@mail.example"));
		assertEquals("0", reply.get("errorCode").toString());
	}

	/** What the SMS screen stores from downloadCredentials, after the number was stored. */
	void storeCredentials(String phone, JSONObject credentials) throws Exception {
		PresistanceStore store = new PresistanceStore(app);
		store.setInternationalPhoneNumber(phone);
		store.setChatSubDomain(credentials.getString("chatSubdomain"));
		store.setChatPassword(credentials.getString("chatPassword"));
		store.setSipPassword(credentials.getString("sipPassword"));
		store.setSipSuffix(credentials.getString("sipSuffix"));
		store.setSipSubDomain(credentials.getString("sipSubdomain"));
		store.setPushServerDomain(credentials.getString("pushServerDomain"));
		// The port arrives as a string and parseInt throws on anything non-numeric.
		store.setPushServerPort(Integer.parseInt(credentials.getString("pushServerPort")));
	}

	/**
	 * InputStream.read returns -1 for an empty file, which never equals 3.
	 */
	static int firstByte(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			return in.read();
		} finally {
			in.close();
		}
	}
}
