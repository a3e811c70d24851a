/*
 * Sets up process-wide state when the app starts: it installs MultiDex, creates and registers the
 * phone-state and (on API 21 and later) network receivers, and attaches a listener that pulls
 * verification codes out of SMS text. It also binds the SIP service, updates the security
 * provider, initializes Firebase and saves the FCM token. Static fields and helpers give the rest
 * of the app shared values, such as the conference room, unread-message flags and the last VoIP
 * call time, plus connectivity and download-policy checks. SMS codes only reach the verification
 * screen if that screen has been passed to setCurrentActivity.
 */
package com.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.As7ab.R;
import com.Mediamanager.InCallTonePlayer;
import com.EvtaLia.SipServiceConnection;
import com.brarobex.SMSVerification;
import com.brarobex.chat.ChatActivity;
import com.controller.ContactsSyncController;
import com.controller.NetworkBroadcastReceiver;
import com.controller.TelephonyReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velverex.SettingsActivity;
import com.util.serverconnections.LoginWithChatServer;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import dorlevo.OnSMSListner;
import dorlevo.SMSReceiver;

/**
 * Holds state that lives as long as the process; static members work without an instance, while
 * instance members need this object, for example through getApplicationContext().
 */
public class MyApp extends MultiDexApplication {
    /**
     * Declared volatile so that other threads see the value set in onCreate; it stays null until
     * onCreate runs.
     */
    public static volatile Context applicationContext;
    /**
     * Read by the SMS listener, which hands over codes only when the current screen is the
     * verification activity; it stays null until some screen calls setCurrentActivity.
     */
    private FragmentActivity mCurrentActivity = null;
    public static boolean unreadMsgShown;
    public static String unreadMsgShownMsgId="";

    /**
     * Static and shared by the whole process; keys are message IDs.
     */
    public static HashMap<String,Integer> readMessageMap = new HashMap<>(); // holds IDs of recieved messages until it was sent as deliverd

    public static String conferenceRoom = "xxx";

    /**
     * true : use GCM for registeration
     */
    public static boolean useGCM = false;

    public static long partnerId = 2;
    int sipBroadcastPriorityReceiver;
    /**
     * Static so that the static register and unregister helpers can reach it; unregistering sets
     * it back to null, so later register calls return early and a second unregister does nothing
     * instead of throwing.
     */
    static SMSReceiver sMSReceiver = null;
    static TelephonyReceiver telephonyReceiver = null;
    static NetworkBroadcastReceiver networkBroadcastReceiver = null;
    SipServiceConnection sipServiceConnection;
    InCallTonePlayer inCallTonePlayer = null;
    ChatActivity chatActivityforIncomingCall = null;

    /**
     * Created lazily by getNotificationLock so that every caller locks on the same object.
     */
    private Object notificationLock = null;

    private String activeCallId="";

    /**
     * Set to the process start time in onCreate, so it holds that value until
     * setTimeOflastVoipCall is first called.
     */
    static long timeOflastVoipCall;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate and before any class in a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }

    public static String getConferenceRoomId() {
        return conferenceRoom;
    }

    public static void setConferenceRoomId(String conferenceRoom) {
        MyApp.conferenceRoom = conferenceRoom;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the receiver registrations and the SIP binding below depend on it.
        applicationContext = getApplicationContext();

        sipBroadcastPriorityReceiver=1;
        timeOflastVoipCall=new Date().getTime();
        sMSReceiver = new SMSReceiver();
        telephonyReceiver = new TelephonyReceiver();
        conferenceRoom="xxx";

        // On API levels below 21 networkBroadcastReceiver stays null, so
        // RegisterNetworkBroadcastReceiver returns without registering anything.
        if(Build.VERSION.SDK_INT>=21){
            networkBroadcastReceiver = new NetworkBroadcastReceiver();
            RegisterNetworkBroadcastReceiver(applicationContext);
        }

        RegisterTelephonyReceiver(applicationContext);

        // Only the listener is attached here; the SMS receiver gets no broadcasts until
        // RegisterSMSReceiver is called.
        sMSReceiver.addOnSMSListener(new OnSMSListner() {
            @Override
            public void HandleSMS(String sendor, String contents) {
                // The text before the first colon must equal the fixed label, ignoring case; x+1>0
                // is the same as x>=0, so a message with no colon is dropped.
                int x=contents.indexOf(":");
                if(x+1>0){
                    String s=contents.substring(0,x);
                    if(!s.equalsIgnoreCase("Anas"))
                        return;
                }
                else
                    return;

                // the code is the text between the first pair of double quotes
                x=contents.indexOf("\"");
                // Example: for `<label>: code "1234" ok`, the text after the first quote is `1234"
                // ok`, y is 4 and uuid is "1234"; because y must be above 0, an empty pair "" is
                // ignored.
                if(x+1>0){
                    contents=contents.substring(x+1);
                    int y=contents.indexOf("\"");
                    if(y>0) {
                        String uuid = contents.substring(0,y);
                        // If another screen is current, the code is neither shown nor stored.
                        if(getCurrentActivity()  instanceof SMSVerification){
                            ((SMSVerification) getCurrentActivity() ).addSMSCode(uuid);
                            new PresistanceStore(getApplicationContext()).setUUID(uuid);
                        }
                        return;
                    }
                }
                else
                    return;
            }
        });

        sipServiceConnection=new SipServiceConnection(applicationContext,null);
        // The service is bound once per process start, with no matching unbind in this class.
        sipServiceConnection.doBindService();

        try {
            // Updates the security provider through Play services; any failure is logged and
            // startup goes on.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before FirebaseInstanceId.getInstance() below.
        FirebaseApp.initializeApp(this);

        // Runs asynchronously; on success the new token replaces any stored one, and on failure
        // the stored value is left unchanged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM_TOKEN_ID1", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d("FCM_TOKEN_ID", token);

                        PresistanceStore p = new PresistanceStore(MyApp.this);
                        p.setFCMRegisterationID(token);


                        Log.i("FCM_TOKEN_ID", "FCM_TOKEN_ID newToken" + token);

                    }
                });

    }

    public String getActiveCallId() {
        return activeCallId;
    }

    public void setActiveCallId(String activeCallId) {
        this.activeCallId = activeCallId;
    }

    /**
     * Priority Integer.MAX_VALUE puts this receiver first among ordered receivers; it returns
     * early once UnregisterSMSReceiver has set the field to null.
     */
    public static void RegisterSMSReceiver(Context context){
        if(sMSReceiver==null)
            return;
        IntentFilter broadcastFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        broadcastFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(sMSReceiver, broadcastFilter);
    }

    /**
     * The receiver object is only recreated in onCreate, so after this call SMS codes are no
     * longer handled until the process restarts.
     */
    public static void UnregisterSMSReceiver(Context context){
        if (sMSReceiver == null)
            return;
        context.unregisterReceiver(sMSReceiver);
        sMSReceiver=null;
    }

    /**
     * Covers both call-state changes and outgoing calls being placed, with the highest ordered
     * priority.
     */
    public static void RegisterTelephonyReceiver(Context context){
        if(telephonyReceiver==null)
            return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(telephonyReceiver, intentFilter);
    }

    public static void UnregisterTelephonyReceiver(Context context){
        if (telephonyReceiver == null)
            return;
        context.unregisterReceiver(telephonyReceiver);
        telephonyReceiver=null;
    }

    /**
     * The receiver is registered only for the connectivity-change action, at default priority.
     */
    public static void RegisterNetworkBroadcastReceiver(Context context){
        if(networkBroadcastReceiver==null)
            return;
        IntentFilter broadcastFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        broadcastFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(networkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public static void UnregisterNetworkBroadcastReceiver(Context context){
        if (networkBroadcastReceiver == null)
            return;
        context.unregisterReceiver(networkBroadcastReceiver);
        networkBroadcastReceiver=null;
    }

    /**
     * Synchronized so that two threads calling it for the first time still get the same object.
     */
    public synchronized Object getNotificationLock() {
        if(notificationLock==null)
            notificationLock=new Object();
        return notificationLock;
    }

    public int getSipBroadcastPriorityReceiver() {
        return sipBroadcastPriorityReceiver;
    }

    public void setSipBroadcastPriorityReceiver(int sipBroadcastPriorityReceiver) {
        this.sipBroadcastPriorityReceiver=sipBroadcastPriorityReceiver;
    }

    /**
     * Created on the first call and reused by later callers.
     */
    public InCallTonePlayer getTonePlayer(){
        if(inCallTonePlayer==null)
            inCallTonePlayer=new InCallTonePlayer();
        return inCallTonePlayer;
    }

    public static void killServiceProcess(Context context){
    }

    public FragmentActivity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(FragmentActivity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Looks for the process named after this package and returns true only when its importance is
     * IMPORTANCE_FOREGROUND; if that process is not in the list, it returns false.
     */
    public static boolean isMyAppRunningInForground(Context context, boolean killIfRunningInBackground) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(context.getPackageName()))
            {
                if(procInfos.get(i).importance !=  android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    Log.i("MyApp","MyApp is Running in background");
                    if(killIfRunningInBackground){
                        // This kills the matched process; when the caller is that same process,
                        // execution stops here.
                        android.os.Process.killProcess(procInfos.get(i).pid);
                        Log.i("MyApp","MyApp is Running in background and killed");
                    }
                    return false;
                }

                Log.i("MyApp","MyApp is Running in forground");
                return true;
            }
        }
        Log.i("MyApp","MyApp is NOTTTT Running");
        return false;
    }

    /**
     * Matches a fixed process name rather than context.getPackageName(), so the result does not
     * depend on the package of the given context.
     */
    public static boolean isMyAppRunning(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(
                    procInfos.get(i).processName.equals("com.brarobex")
            )
            {
                Log.i("MyApp","MyApp is Running");
                return true;
            }
        }
        Log.i("MyApp","MyApp is NOTTTT Running");
        return false;
    }

    /**
     * return true if the device has internet conection
     */
    public boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();

        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return false;
    }


    /**
     * return true if the device is allowed to download from the given type of media
     */
    public static boolean AllowToDownLoad(Context context, int mediaType) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if(!isConnected)// is offline
                return false;

            // Needs both the device data-roaming setting and a roaming network; if the setting is
            // off on a roaming mobile network, the roaming preferences are still read by the
            // mobile branch below.
            if(isDataRoamingEnabled(context) && activeNetwork.isRoaming()){ // data roaming is enabled on the device
                switch (mediaType) {
                    case 1:// audio
                        return SettingsActivity.DownloadAudioOnRoaming(context);
                    case 2://video
                        return SettingsActivity.DownloadVideoOnRoaming(context);
                    case 4:// photo
                        return SettingsActivity.DownloadPhotoOnRoaming(context);
                    case 6:// doc
                        return SettingsActivity.DownloadDocOnRoaming(context);
                    default:
                        return false;
                }
            }

            // Photo and document are handled by the ifs and audio and video by the switch; any
            // other type breaks out and reaches the final false.
            if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI) {
                if(mediaType==4) // photo
                    return SettingsActivity.DownloadPhotoOnWiFi(context) ;
                if(mediaType==6) // doc
                    return SettingsActivity.DownloadDocOnWiFi(context);
                switch (mediaType) {
                    case 1:// audio
                        return SettingsActivity.DownloadAudioOnWiFi(context);
                    case 2://video
                        return SettingsActivity.DownloadVideoOnWiFi(context);
                    default:
                        break;
                }
            }

            // Network types other than Wi-Fi and mobile match neither branch and return false.
            if(activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE) {
                if (activeNetwork.isRoaming()) {

                    if(mediaType==4) // photo
                        return SettingsActivity.DownloadPhotoOnRoaming(context) ;
                    if(mediaType==6) // doc
                        return SettingsActivity.DownloadDocOnRoaming(context);

                    switch (mediaType) {
                        case 1:// audio
                            return SettingsActivity.DownloadAudioOnRoaming(context);
                        case 2://video
                            return SettingsActivity.DownloadVideoOnRoaming(context);
                        default:
                            break;
                    }
                } else {

                    if(mediaType==4) // photo
                        return SettingsActivity.DownloadPhotoOnMobileData(context) ;
                    if(mediaType==6) // doc
                        return SettingsActivity.DownloadDocOnMobileData(context);

                    switch (mediaType) {
                        case 1:// audio
                            return SettingsActivity.DownloadAudioOnMobileData(context);
                        case 2://video
                            return SettingsActivity.DownloadVideoOnMobileData(context);
                        default:
                            break;
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return false;
    }

    /**
     * The setting moved from Settings.System to Settings.Global at API 17; a missing value
     * defaults to 0, so it reads as disabled, and any exception also returns false.
     */
    public static final Boolean isDataRoamingEnabled(Context context){
        try {
            if(Build.VERSION.SDK_INT < 17 ) {
                return Settings.System.getInt(context.getContentResolver(), Settings.System.DATA_ROAMING, 0) == 1;
            } else {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The dialog needs a context that can show windows, such as an Activity. It cannot be
     * cancelled with back, and the button's empty listener only closes it.
     */
    public void displayDialogConnectionError(Context context, String error) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(error);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dismiss),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * synchronized only covers starting the task, so two calls can still run Sync() at the same
     * time on the thread pool.
     */
    public  synchronized void SyncContactsInBackground(final Context context) {
        final ContactsSyncController ContactsSyncController = new ContactsSyncController(context);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                PresistanceStore presistenceStore = new PresistanceStore(context);
                // These flags are written before Sync() runs because Sync() reads them from the
                // store.
                presistenceStore.setServerDirectoryVersion(-1);// force full sync
                presistenceStore.setEnforceSync(PresistanceStore.FULL_SYNC);
                return String.valueOf(ContactsSyncController.Sync());
            }

            @Override
            protected void onPostExecute(String result) {
                // Sent whatever Sync() returned, so listeners reload after every run.
                sendBroadcast(new Intent("Refresh"));
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * gcm.register makes a blocking network call, so this must not run on the main thread; on
     * IOException the stored ID is left unchanged.
     */
    public void RegfisterWithGCM(Context context){
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regId= gcm.register(ApplicationStatics.SENDER_ID);
            PresistanceStore p = new PresistanceStore(context);
            p.setRegisterationID(regId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Logs in on the thread pool using the stored PIN; the result is not used.
     */
    public void LoginToChatServer() {
        final String appVersionName= String.valueOf(AppStatus.getAppVersion(this));
                final String appVersionCode=String.valueOf(AppStatus.getAppVersion(this));
        final Context context=this;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                PresistanceStore presistenceStore = new PresistanceStore(context);
                LoginWithChatServer l=new LoginWithChatServer(context);
                return l.Login(SettingsActivity.getPin(context));
            }

            @Override
            protected void onPostExecute(String result) {

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the chat screen that should handle an incoming call; it stays null until this is
     * called.
     */
    public void SetChatActivityForIncomingCall(ChatActivity c){
        chatActivityforIncomingCall=c;
    }

    public ChatActivity GetChatActivityForIncomingCall(){
        return chatActivityforIncomingCall;
    }

    /**
     * Static, so every caller in the process shares the same value.
     */
    public static void setTimeOflastVoipCall(long timeOflastVoipCall) {
        MyApp.timeOflastVoipCall = timeOflastVoipCall;
    }

    public static long getTimeOflastVoipCall() {
        return timeOflastVoipCall;
    }
}
