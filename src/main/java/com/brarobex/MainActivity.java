/*
 * Launcher activity that decides where to send the user at startup. onCreate applies bar colours,
 * stops early if a previous login marked this client obsolete, and resets the login status to
 * failed. When online it reads the stored GCM registration and goes through
 * CheckPlayServiceAndLaunchApp to ContinueLaunchApp; otherwise it shows a dialog.
 * ContinueLaunchApp starts a background chat-server login when setup is complete, then
 * launchStoredMenue checks permissions and launchStoredMenue2 opens the screen recorded in
 * PresistanceStore and finishes. The login result drives the stored obsolete and login flags, push
 * service startup, failed-transfer marking and a contacts sync request. The static helpers let
 * other code start the push service, the contacts screen, a sync or the daily backup alarm.
 */
package com.brarobex;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.As7ab.R;
import com.EvtaLia.SipService;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.pushservice.PushService;
import com.brarobex.pushservice.PushServiceConnection;
import com.brarobex.pushservice.StartNotificationService;
import com.authentication.MyAuthenticator;
import com.dao.ChatRoomDAO;
import com.dao.RecentTableDAO;
import com.valrolix.GCMRequest;
import com.valrolix.GcmIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velverex.SettingsActivity;
import com.dalvetec.GenericAccountService;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.GetContact;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;
import com.util.serverconnections.SetOnlineStatus;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	PresistanceStore pr;
	/**
	 * Filled from storage by getRegistrationId, then overwritten from the background thread when
	 * registerInBackground succeeds.
	 */
	String regid = "";
	TextView tvGCMError;
	/**
	 * Set to true by checkPlayServices when the Play services error can be fixed by the user.
	 */
	boolean enableResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Status bar colouring needs API 21 or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);
		// The obsolete flag is written by ProcessLoginResult when the server answers with
		// OLD_CLIENT_VERSION. This branch returns before the backup alarm is scheduled.
		if(persistStore.getObsleteVersion()==true) {
			MainActivity.LaunchObseleteVersion(MainActivity.this);
			finish();
			return;
		}
		else if(persistStore.getCountryCode() == null)
			persistStore.setCountryCode(getCountryCode().toUpperCase());

		// Each launch starts from LOG_IN_FAIL. ContinueLaunchApp moves it to LOG_IN_PENDING, and
		// ProcessLoginResult sets the final value.
		persistStore.setLoginStatus(PresistanceStore.LOG_IN_FAIL);

		// Check device for Play Services APK.

		MyApp myApp	= (MyApp) getApplicationContext();
		// When offline, no login or registration happens. The dialog's Continue button still
		// routes to the stored screen.
		if(myApp.isOnline(this)) {
			regid = this.getRegistrationId(this);
			CheckPlayServiceAndLaunchApp();
		}else{
			displayDialog(getResources().getString(R.string.connection_error));
		}

		// Rescheduled on every launch that gets this far; setDailyBackupAlarmAlarm cancels the
		// earlier alarm first, so repeated launches do not stack alarms.
		this.setDailyBackupAlarmAlarm(this);

	}
	/**
	 * Shown by LaunchPleaseWaitRegisterationDialog and dismissed by registerInBackground when it
	 * is called with true.
	 */
	ProgressDialog connectToServerProgressDialog = null;
	@Override
	protected void onResume() {
		super.onResume();
	}
	void CheckPlayServiceAndLaunchApp(){
		// Both branches continue the launch; only the available case locks portrait and starts GCM
		// registration.
		if (checkPlayServices()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Passes false, so finishing registration does not touch the progress dialog.
			registerInBackground(false);
			ContinueLaunchApp();

		}else{
			ContinueLaunchApp();

		}

	}

	void ContinueLaunchApp(){
		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);

		/**
		 * Create app directory
		 *
		 * */
		MessageParser.CreateMediaSubDirectory();

		// The login runs asynchronously, so launchStoredMenue routes without waiting for its
		// result.
		if (persistStore.isSetupComplete()) {
			persistStore.setLoginStatus(PresistanceStore.LOG_IN_PENDING);
			LoginToChatServer();
			launchStoredMenue();

		} else {
			launchStoredMenue();
		}

	}
	public String getCountryCode() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns a lowercase ISO country code, or an empty string when no SIM is available;
		// onCreate upper-cases it before storing.
		return tm.getSimCountryIso();
	}
	/**
	 * Marks the sync manual and expedited so it runs right away. syncType is stored through
	 * setEnforceSync before requestSync, so it is in place when the sync for
	 * ContactsContract.AUTHORITY starts.
	 */
	public static void SendSyncAccountReques(Context ctx, int syncType){
		GenericAccountService genericAccount =  new GenericAccountService();
		Account account = genericAccount.GetAccount(ctx);
		Log.i("MainActivity", "detected contacts changes");
		Bundle settingsBundle = new Bundle();
		Log.i("MainActivity", "Account name " + account.name);

		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_MANUAL, true);

		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_EXPEDITED, true);


		MyAuthenticator.resyncAccount(ctx);
		PresistanceStore pr = new PresistanceStore(ctx);
		pr.setEnforceSync(syncType);
		ContentResolver.requestSync(account, android.provider.ContactsContract.AUTHORITY, settingsBundle);


	}
	/**
	 * Logs in on the thread pool using the PIN from SettingsActivity. The server's string reply is
	 * passed to ProcessLoginResult back on the UI thread.
	 */
	public void   LoginToChatServer(){
		final MainActivity context = this;
		AsyncTask<Void, Void, String> Verification = new AsyncTask<Void, Void, String>() {
			public String doInBackground(Void... unused) {
				LoginWithChatServer zchatLogIn = new LoginWithChatServer(context);
				String pin = SettingsActivity.getPin(context);
				return zchatLogIn.Login(pin);
			}

			protected void onPostExecute(String result) {
				String loginResult = result;
				ProcessLoginResult(loginResult);

			}
		};
		Verification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Fetches contact info for the user's own international number and stores its pushServerDomain
	 * and pushServerPort. It returns "OK" on success and null when the JSON cannot be parsed.
	 */
	public static void setContactsInfo(final Context context){
		final PresistanceStore pr = new PresistanceStore(context);
		AsyncTask<Void, Void, String> setCntInfo = new AsyncTask<Void, Void, String>() {


			public String doInBackground(Void... unused) {

				String PhoneNumber = pr.getInternationalPhoneNumber();
				String contactInfo = new GetContact(context).getContact(PhoneNumber);
				try {
					String pushServerDomain;
					int pushServerPort;
					JSONObject companyObject = new JSONObject(contactInfo);
					pushServerDomain = companyObject.getString("pushServerDomain");
					pushServerPort = companyObject.getInt("pushServerPort");
					pr.setPushServerDomain(pushServerDomain);
					pr.setPushServerPort(pushServerPort);

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
				Log.i("MainActivity", contactInfo);
				return "OK";

			}

			protected void onPostExecute(String result) {
				// The push service starts only when both push server fields were parsed and
				// stored.
				if (result != null)
					startPushService(context);
			}
		};

		setCntInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void LaunchObseleteVersion(Context context) {

		Intent intent = new Intent(context, ObsoleteVersionActivity.class);
		context.startActivity(intent);

	}

	private void ProcessLoginResult(String result) {

		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);
		JSONObject json;
		try {
			// Any exception here, including a null or non-JSON result, ends in LOG_IN_FAIL through
			// the catch below.
			json = new JSONObject(result);

			String errorCode = json.get("errorCode").toString();
			// Both success ("0") and an outdated client continue past this check; any other error
			// code leaves the status unchanged.
			if (errorCode.equalsIgnoreCase("0") || errorCode.equalsIgnoreCase(ServerErrorConstant.OLD_CLIENT_VERSION)) {


				RecentTableDAO.deleteRecentRecordOlderThanMonth(this);


				if (errorCode.equalsIgnoreCase("0")) {
					persistStore.setObsleteVersion(false);
					persistStore.setLoginStatus(PresistanceStore.LOG_IN_SUCCESS);
				}else if (errorCode.equalsIgnoreCase(ServerErrorConstant.OLD_CLIENT_VERSION)){
					persistStore.setObsleteVersion(true);
					persistStore.setLoginStatus(PresistanceStore.LOG_IN_FAIL);
				}

				// START PUSH SERVER
				if(persistStore.getPushServerDomain().length() > 1  && persistStore.getPushServerPort() != 0){
					startPushService(MainActivity.this);
				}else{
					setContactsInfo(MainActivity.this);
				}


				final MainActivity context = this;
				// In the background, marks download and upload message statuses as failed in
				// ChatRoomDAO and creates GcmIntentService and StartNotificationService instances.
				// The result is empty and not used.
				AsyncTask<Void, Void, String> setDownloadMessageFailed = new AsyncTask<Void, Void, String>() {

					String responseFromServer;

					public String doInBackground(Void... unused) {
						ChatRoomDAO.updateDownloadMessageStatusToFailed(context);
						ChatRoomDAO.updateUploadMessageStatusToFailed(context);
						new GcmIntentService();
						new StartNotificationService(context);
						responseFromServer = "";
						return responseFromServer;

					}

					protected void onPostExecute(String result) {

					}

				};

				setDownloadMessageFailed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);





				// Asks for a SERVER_SYNC contacts sync only once setup is complete.
				if(persistStore.isSetupComplete()) {
					SendSyncAccountReques(this, PresistanceStore.SERVER_SYNC);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			persistStore.setLoginStatus(PresistanceStore.LOG_IN_FAIL);

		}

	}

	/**
	 * Starts PushService and binds to it through PushServiceConnection.
	 */
	public static void startPushService(Context context){

		Intent intent = new Intent(context, PushService.class);
		context.startService(intent);
		new PushServiceConnection(context).doBindService(context);
		context.startService(intent);
	}

	/**
	 * A non-cancelable progress dialog stays up until the registration task's onPostExecute
	 * dismisses it.
	 */
	public void LaunchPleaseWaitRegisterationDialog(){
		connectToServerProgressDialog = ProgressDialog.show(this,
				(CharSequence) getResources().getString(R.string.please_wait),
				(CharSequence) getResources().getString(R.string.connecting),
				true);

		connectToServerProgressDialog	.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

			}
		});

		connectToServerProgressDialog.setCancelable(false);
		// Register with GCM; the dialog is dismissed once registration finishes
		registerInBackground(true);
	}

	private void launchAgreement() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	private boolean checkPlayServices() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean resultC = false;
		if (result != ConnectionResult.SUCCESS) {
			// A recoverable error shows a notification and returns false. Any other failure
			// finishes the activity, but CheckPlayServiceAndLaunchApp still calls
			// ContinueLaunchApp.
			if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
				GooglePlayServicesUtil.showErrorNotification(result, this);
				resultC = false;
				enableResume = true;
			} else {
				Log.i("MAIn_ACTIVITY", "This device is not supported.");
				finish();
				resultC = false;
			}
			return resultC;
		} else {
			return true;
		}
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);

		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);
		String registrationId = persistStore.getRegisterationID();
		// An empty result tells the caller no usable registration is stored.
		if (registrationId.isEmpty()) {
			Log.i("getRegistrationId", "Registration not found.");
			return "";
		}
		// If the app was updated, the stored regID is not guaranteed to work
		// with the new app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = AppStatus.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("getRegistrationId", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * A private preferences file named after this class holds only the app version saved alongside
	 * the registration ID.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// Holds the app version the registration ID was stored with
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private void registerInBackground(final boolean launchApp) {
        // Registration is skipped entirely unless MyApp.useGCM is set.
        if (MyApp.useGCM) {
            try {
                @SuppressWarnings("unchecked")
                AsyncTask<Void, Void, String> item = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        String msg = "";
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                        int counter = 0;
                        // Up to five attempts. The first success stores the ID and returns; after
                        // five IOExceptions the last error message is returned.
                        while (counter < 5) {
                            counter++;
                            try {
                                regid = gcm.register(ApplicationStatics.SENDER_ID);
                                msg = "Device registered, registration ID=" + regid;
                                Log.i("", msg);
                                // Persist the regID - no need to register again.
                                storeRegistrationId(MainActivity.this, regid);
                                return msg;

                            } catch (IOException ex) {
                                msg = "Error :" + ex.getMessage();

                                try {
                                    if (counter % 20 == 0) {
                                        Thread.sleep(1800000); // Sleep for 30 min
                                    } else {
                                        // Waits five seconds after a failed attempt before
                                        // retrying.
                                        Thread.sleep(5000); // Sleep for 5 sec
                                    }
                                } catch (InterruptedException e) {

                                }

                            }
                        }
                        return msg;
                    }

                    @Override
                    protected void onPostExecute(String msg) {

                        // Only a call from LaunchPleaseWaitRegisterationDialog dismisses the
                        // dialog, and the field is reset to null so it is not dismissed twice.
                        if (launchApp == true) {
							if (connectToServerProgressDialog != null) {
								if (connectToServerProgressDialog.isShowing()) {
									connectToServerProgressDialog.dismiss();
									connectToServerProgressDialog = null;
								}

							}
                        }


                    }
                };
                item.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Saves the current app version in the GCM preferences and the ID in PresistanceStore.
	 * getRegistrationId reads this pair back and rejects the ID when the versions differ.
	 */
	private void storeRegistrationId(Context context, String regid) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = AppStatus.getAppVersion(context);
		Log.i("", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("appVersion", appVersion);
		editor.commit();

		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);
		persistStore.setRegisterationID(regid);
	}

	public void launchStoredMenue() {
		Permissions perm = new Permissions(this);
		// Returns how many setup permissions are missing. When any are missing, routing waits for
		// onRequestPermissionsResult.
		int noPermissionCount = perm.CheckSetupPermissions(10);
		if(noPermissionCount == 0) {
			launchStoredMenue2();
		}
	}

	public void launchStoredMenue2() {

		PresistanceStore persistStore = new PresistanceStore(MainActivity.this);
		// The stored menu ID is a layout resource ID naming the screen to open.
		int menueID = persistStore.getMenueId();

		switch (menueID) {
			case R.layout.activity_main_contacts:
				try {
					SetOnlineStatus setOnlineStatus = new SetOnlineStatus(this);
					// Announces the user as online and copies the phone number into
					// SharedPresistanceStore before opening the contacts drawer; any exception is
					// only printed.
					setOnlineStatus.SendSetOnlineStatus("online", false, null, false, false);
					SharedPresistanceStore shld = new SharedPresistanceStore(
							MainActivity.this);
					shld.setInternationalPhoneNumber(persistStore
							.getInternationalPhoneNumber());

					launchContactsList(this);
				}catch (Exception e){
					e.printStackTrace();
				}

				break;
			case R.layout.activity_verifyphone:
				// Clears all persisted values before restarting phone verification.
				persistStore.clear();
				launchVerifyPhoneNumber();
				break;
			case R.layout.activity_create_profile:
				launchCreateProfile();
				break;
			// Any other value, including an unset one, leads to the agreement screen.
			default:
				launchAgreement();
				break;

		}

		// Finishes in every case, so this activity never stays under the opened screen.
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Routing goes ahead whatever the grant results are.
		launchStoredMenue2();
	}

	private void launchCreateProfile() {
		Intent intent = new Intent(this, CreateProfileActivity.class);
		startActivity(intent);
	}

	public static void launchContactsList(Context context) {
		Log.i("ContactsListActivity", "Not Started from service");
		// Kills the service process before starting SipService and PushServiceConnection for the
		// contacts screen.
		MyApp.killServiceProcess(context);
		Intent sipIntent = new Intent(context, SipService.class);
		context.startService(sipIntent);
		new PushServiceConnection(context);
		Intent intent = new Intent(context, DrawerLayoutContainer.class);
		context.startActivity(intent);


	}

	private void launchVerifyPhoneNumber() {
		Intent intent = new Intent(this, VerifyPhoneNumberActivity.class);
		startActivity(intent);
	}

	private void heartBeatSchedule() {

		final MainActivity context = this;
		Timer timer = new Timer();

		TimerTask DoRegisterationTask = new TimerTask() {
			@Override
			public synchronized void run() {
				Log.i("MainActivity", "HeartBeat");
				GCMRequest gcmRequets = new GCMRequest(context);
				gcmRequets.sendMessage();
			}
		};

		// Sends a GCMRequest message immediately and then every 180000 ms, which is three minutes.
		timer.scheduleAtFixedRate(DoRegisterationTask, 0, 180000);

	}

	/**
	 * Non-cancelable. Continue routes to the stored screen without logging in, and Dismiss closes
	 * the activity.
	 */
	public void displayDialog(String displayString){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(displayString);
		 builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.Continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
				dialog.cancel();
				launchStoredMenue();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();

	}

	public static void setDailyBackupAlarmAlarm(Context ctx) {
		// Backup once a day

		Calendar c = Calendar.getInstance();

		// At or after 04:00 the target moves to tomorrow. For example, at 10:30 it becomes 04:00
		// the next day, while at 02:15 it stays 04:00 today.
		if (c.get(Calendar.HOUR_OF_DAY) >= 4)
			c.setTimeInMillis(c.getTimeInMillis()+86400000); // Add 1 day

		c.set(Calendar.HOUR_OF_DAY, 4);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		Intent intent = new Intent(ctx, DailyBackupIntent.class);

		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// cancel removes any alarm set earlier.
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
		// An RTC alarm does not wake the device; it repeats every 86400000 ms, which is 24 hours,
		// and delivers to DailyBackupIntent.
		alarmManager.setRepeating(
				AlarmManager.RTC,
				c.getTimeInMillis(),
				86400000,
				pIntent);
	}

}
