package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import anas.chat.client.JsonServiceClient;

import com.As7ab.R;
import com.util.PresistanceStore;
import com.util.serverconnections.DownloadCredential;
import com.util.serverconnections.LoginWithChatServer;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;
import stubs.server.ServerState;

/** Shared set-up of the job tests (their base class): users registered and logged in through the app's own request classes. */
public class JobTestSupport {

	/** The server replacement, started before a job test class's tests and stopped after them. */
	protected static ServerState server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ReplacementServer.stop();
	}

	public static ServerState server() throws Exception {
		return ReplacementServer.start();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's JSON request class for one service of the server replacement. */
	public static JSONObject call(String url, String action, JSONObject request) throws Exception {
		return new JsonServiceClient(url, false, true) {
			JSONObject send() throws Exception {
				return sendRequest(action, request);
			}
		}.send();
	}

	/** Registers the number as the SMS screen does (createNewAccount, then downloadCredentials with the SMS code). */
	public static JSONObject registerOnServer(String phone) throws Exception {
		JSONObject reply = call("https://dev.registrar.example:8443/RegistrarWebservice/", "createNewAccount",
				new JSONObject().put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("phoneNumber", phone)
						.put("notificationId", "").put("simId", UUID.randomUUID().toString()).put("countryCode", "DE"));
		assertEquals("0", reply.get("errorCode").toString());
		final String[] result = new String[1];
		DownloadCredential request = new DownloadCredential(context());
		request.setDelegate(response -> result[0] = response);
		request.DownloadCredentialRequest(context(), server().verificationCode(phone));
		waitFor(() -> result[0] != null);
		return new JSONObject(result[0]).getJSONObject("returnValue");
	}

	/**
	 * This app becomes the number's: a finished set-up stored as the app stores it (credentials, number,
	 * main screen as the stored menu) and logged in with the app's login2 request.
	 */
	public static JSONObject registerAndLogIn(String phone) throws Exception {
		JSONObject credentials = registerOnServer(phone);
		PresistanceStore store = new PresistanceStore(context());
		store.setInternationalPhoneNumber(phone);
		store.setChatSubDomain(credentials.getString("chatSubdomain"));
		store.setChatPassword(credentials.getString("chatPassword"));
		store.setSipPassword(credentials.getString("sipPassword"));
		store.setSipSuffix(credentials.getString("sipSuffix"));
		store.setSipSubDomain(credentials.getString("sipSubdomain"));
		store.setMenueId(R.layout.activity_main_contacts);
		JSONObject login = new JSONObject(new LoginWithChatServer(context()).Login(""));
		assertEquals("0", login.get("errorCode").toString());
		return credentials;
	}

	/**
	 * A finished set-up as the app's own steps leave it: registered and logged in (registerAndLogIn),
	 * the number and its country as the phone entry screen stores them, and the database InitDb builds.
	 */
	public static void finishedSetup(String phone) throws Exception {
		registerAndLogIn(phone);
		PresistanceStore store = new PresistanceStore(context());
		store.setPhoneNumber(phone);
		store.setCountryCode("DE");
		new com.controller.InitDb(1).createClass(context());
	}

	/** Runs the main looper (AsyncTask results, posted work) until the condition holds, 30 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Grants what the start screen asks before it goes on (Permissions.CheckSetupPermissions) and the phone state the registrar request reads. */
	public static void grantSetupPermissions(android.app.Application app) {
		shadowOf(app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_SYNC_SETTINGS,
				android.Manifest.permission.WRITE_SYNC_SETTINGS, android.Manifest.permission.READ_PHONE_STATE);
	}

	/** The next activity the app started (asserted to be of the class), created and shown as Android would. */
	public static <T extends android.app.Activity> T next(android.app.Application app, Class<T> type) {
		android.content.Intent intent = shadowOf(app).getNextStartedActivity();
		org.junit.Assert.assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The push service as Android keeps it for the app: created (as a start or bind does first) and
	 * handed to whoever binds it (Robolectric binds to nothing by itself).
	 */
	public static org.robolectric.android.controller.ServiceController<com.brarobex.pushservice.PushService> pushServiceForBinding(android.app.Application app) {
		org.robolectric.android.controller.ServiceController<com.brarobex.pushservice.PushService> push =
				org.robolectric.Robolectric.buildService(com.brarobex.pushservice.PushService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.brarobex.pushservice.PushService.class), push.get().onBind(null));
		return push;
	}

	/**
	 * A new phone for each test: the database helper, one per process in the app, made anew for this
	 * test's app, no read-receipt loop running, and an SD card mounted.
	 */
	public static void newPhone() throws Exception {
		java.lang.reflect.Field helper = com.dao.AnasSQLiteHelper.class.getDeclaredField("anasSQL");
		helper.setAccessible(true);
		helper.set(null, null);
		// no read-receipt loop left running by an earlier test, whose end (onPostExecute) clears this flag
		com.brarobex.chat.layout.ChatMessageLayout.ReadNotificationThreadIsRunning = false;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// FileProvider keeps the roots it read first (an earlier test's external storage) in a static cache
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * The phone's address book (the contacts provider Android has and Robolectric lacks), holding
	 * the given name, number pairs; it answers queries of the phone numbers.
	 */
	public static void addressBook(String... nameNumber) {
		AddressBook book = new AddressBook();
		for (int i = 0; i + 1 < nameNumber.length; i += 2)
			book.rows.add(new Object[] { nameNumber[i + 1], nameNumber[i], (long) book.rows.size() + 1 });
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		info.authority = android.provider.ContactsContract.AUTHORITY;
		book.attachInfo(context(), info);
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, book);
	}

	static class AddressBook extends android.content.ContentProvider {
		final java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>(); // number, display name, id

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] columns = { android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
					android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Phone._ID };
			String[] asked = projection == null ? columns : projection;
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(asked);
			for (Object[] row : rows) {
				Object[] out = new Object[asked.length];
				for (int i = 0; i < asked.length; i++) {
					int column = java.util.Arrays.asList(columns).indexOf(asked[i]);
					out[i] = column < 0 ? null : row[column];
				}
				cursor.addRow(out);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
