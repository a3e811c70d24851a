package com.brarobex.chat.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.Mediamanager.Ringer;
import com.EvtaLia.SipBroadcastReceiver;
import com.EvtaLia.SipServiceConnection;
import com.brarobex.chat.ChatActivity;
import com.controller.AnasNotificationManager;
import com.controller.NotificationsProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.velverex.PrivacySetting;
import com.velverex.SettingsActivity;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.SendHangupVoipCall;
import com.util.serverconnections.SendMakeVoipCall;

/**
 * This class used to receive the sip incoming when an incoming call is coming
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Action of the in-app broadcast that drops the ringing call; receivers are registered
     * non-exported on newer platforms.
     */
    public static String HANGUP_BROADCAST = "com.as7ab.hangup";
    /**
     * Ring timeout in milliseconds
     */
    public static int RING_TIMEOUT = 120000;
    /**
     * Delay before fetching notifications during a call, in milliseconds
     */
    public static int GetNotifications_Call_TIMEOUT = 60000;
    String calleeNormalizedPhoneNumber;
    String sipServer;
    String conferenceRoom;
    String startFromService;
    ImageView imgCallAnswer;
    ImageView imgCallDrop;
    SipServiceConnection sipServiceConnection;
    HangUpReceiver hangUpReceiver;
    Ringer ringer;
    CachedContactsBean contactBeanForCaller;
    Activity myActivity = this;
    private Handler customHandler = new Handler();
    final Context context = this;
    private SipBroadcastReceiver sipBroadcastReceiver;

    /**
     * Fires when nobody answers within RING_TIMEOUT: logs a missed call, rejects with isMissed
     * true and closes.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            Log.i("updateTimerThread", "Incoming call thread timeout");
            ringer.stopRing();
            // Calls are written to recents only when the caller has a SIP sub domain; 2 is the
            // type written for unanswered calls here.
            if (!contactBeanForCaller.getSipSubDomain().isEmpty())
                RecentTableDAO.AddCallToRecent(context, calleeNormalizedPhoneNumber, 2, 0L);
            IncomingCallActivity.RejectCall(getBaseContext(), sipServiceConnection, calleeNormalizedPhoneNumber, conferenceRoom, true);
            finish();
        }
    };

    /**
     * Called after {@link #onCreate} &mdash; or after {@link #onRestart} when  the activity had been stopped, but is now again being displayed to the user.  It will
     * be followed by {@link #onPause}.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApp) getApplicationContext()).setCurrentActivity(this);

        // Receivers are registered in onResume and removed in onPause so they only act while this
        // screen is visible.
        IntentFilter filter = new IntentFilter(HANGUP_BROADCAST);
        hangUpReceiver = new HangUpReceiver();
        registerAppReceiver(hangUpReceiver, filter);
        // No chat screen is passed, so SIP events reach only this activity's CallHangedUp.
        CallActivity activity = new CallActivity(this, null, this);
        sipBroadcastReceiver = new SipBroadcastReceiver(activity);
        IntentFilter sipIntent = new IntentFilter("SIP_RESPONSE");
        registerAppReceiver(sipBroadcastReceiver, sipIntent);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver must declare whether it is exported; these broadcasts are
        // app-internal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Called when the activity is going into the background; unregisters the receivers.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (sipBroadcastReceiver != null)
            unregisterReceiver(sipBroadcastReceiver);
        if (hangUpReceiver != null)
            unregisterReceiver(hangUpReceiver);
    }

    /**
     * Called when the activity is first created.  This is where you should do all of your normal static set up: create views, bind data to lists, and so on.  This
     * method is passed a Bundle object containing the activity's previous state, if that state was captured.  Otherwise it is null.
     * <p/>
     * <em>Derived classes must call through to the super class's implementation of this method.  If they do not, an exception will be thrown.</em>
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently
     *                           supplied in {@link #onSaveInstanceState}.
     *                           Otherwise it is null.
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_incoming_call);
        getSupportActionBar().setElevation(0);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Change upper app bar color
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.Black));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        // When chat is closed to everyone the call is rejected and onCreate returns early.
        if(SettingsActivity.getReceiveChat(myActivity).equalsIgnoreCase(PrivacySetting.NO_ONE)){
            RejectCall(getBaseContext(), sipServiceConnection, getIntent().getStringExtra("CALLEE_URL"), getIntent().getStringExtra("CONFERENCE_ROOM"), false);
            finish();
            return;
        }

        // Armed before the caller is checked, so a rejected call relies on onDestroy to cancel it.
        customHandler.postDelayed(updateTimerThread, RING_TIMEOUT);

        Log.i("Incoming call activity", "Incoming call started");
        Intent intent = getIntent();
        startFromService = intent.getStringExtra("START_FROM_SERVICE");

        TextView txtContactName = (TextView) findViewById(R.id.contact_Name);
        calleeNormalizedPhoneNumber = intent.getStringExtra("CALLEE_URL");
        sipServer = intent.getStringExtra("SIP_SERVER");
        conferenceRoom = intent.getStringExtra("CONFERENCE_ROOM");
        // May return null for an unknown caller; a default contact is created further down if the
        // call is accepted.
        contactBeanForCaller = CachedContactsDAO.getContactInfoNullNotFound(this, calleeNormalizedPhoneNumber);

        boolean acceptCall=false;
        // EVERY_ONE accepts anyone; otherwise the caller must be cached, not blocked and, for
        // ANAS_FRINED, of contact type 2.
        if (SettingsActivity.getReceiveCall(myActivity).equalsIgnoreCase(PrivacySetting.EVERY_ONE))
            acceptCall = true;
        else
        if (contactBeanForCaller != null && !contactBeanForCaller.isBlocked()) {
            if (contactBeanForCaller.getContactType() == 2 &&
                    SettingsActivity.getReceiveCall(myActivity).equalsIgnoreCase(PrivacySetting.ANAS_FRINED))
                acceptCall=true;
            else
            if (SettingsActivity.getReceiveCall(myActivity).equalsIgnoreCase(PrivacySetting.EVERY_ONE))
                acceptCall=true;
        }

        // sipServiceConnection is never assigned here, so RejectCall gets null; it sends the
        // hangup over the server request.
        if(!acceptCall) {
            RejectCall(getBaseContext(), sipServiceConnection, calleeNormalizedPhoneNumber, conferenceRoom, false);
            finish();
        } else {
            // Unknown callers get a default contact saved to the cache so later lookups find them.
            if (contactBeanForCaller == null) {

                contactBeanForCaller = CachedContactsDAO.getDefaultContactToChatwith(calleeNormalizedPhoneNumber);
                CachedContactsDAO.addCachedContact(contactBeanForCaller, AnasSQLiteHelper.getAnasSql(this));
            } else {
                ImageView img = (ImageView) findViewById(R.id.contact_profile_img);
                byte[] pictureBb = contactBeanForCaller.getPicture();
                if (pictureBb != null)
                    ProfileImageUtil.setIcon(context, img, pictureBb, 96, 96, contactBeanForCaller.getContactClass(), contactBeanForCaller.getDefaultPictureID());
            }

            txtContactName.setText(contactBeanForCaller.getDisplayName());
            initComponents(contactBeanForCaller);
        }
    }

    private void initComponents(CachedContactsBean bean) {
        Uri uri = SettingsActivity.RingToneUri(this, bean.getNormalizedPhoneNumber());
        ringer = new Ringer(this);
        ringer.ring(calleeNormalizedPhoneNumber, uri);
        AnasNotificationManager.vibratation(context, 0, false, bean.getNormalizedPhoneNumber());
        imgCallAnswer = (ImageView) findViewById(R.id.answer_call);
        imgCallDrop = (ImageView) findViewById(R.id.drop_call);
        imgCallAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });
        imgCallDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropCall();
            }
        });

        // Extras are assumed present; the label is hidden for voice calls (videoCall 0 or
        // missing).
        int videoCall= getIntent().getExtras().getInt("videoCall",0);
        if(videoCall==0){
            TextView videoText=(TextView) findViewById(R.id.video_call);
            videoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called when the activity is no longer visible. This could be through an explicit call to finish() or due to the system killing the activity during low infrastructure resources.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    private void dropCall() {
        Toast.makeText(this, "Drop Call", Toast.LENGTH_SHORT).show();
        // Serialises with answerCall so a click and a hangup broadcast cannot both act at once.
        synchronized (this) {
            RejectCall(getBaseContext(), sipServiceConnection, calleeNormalizedPhoneNumber, conferenceRoom, false);
            ringer.stopRing();
            // 1 is the recents type written for a call dropped on this screen.
            if (!contactBeanForCaller.getSipSubDomain().isEmpty())
                RecentTableDAO.AddCallToRecent(context, calleeNormalizedPhoneNumber, 1, 0L);

            finish();
        }
    }

    private void answerCall() {
        Toast.makeText(this, "Answer Call", Toast.LENGTH_SHORT).show();
        synchronized (this) {
            ringer.stopRing();
            SendMakeVoipCall sendMakeVoipCall = new SendMakeVoipCall(context);
            sendMakeVoipCall.setDelegate(new SendMakeVoipCall.SendMakeVoipCallDelegate() {
                @Override
                public void PostExecute(boolean result) {
                    if (result) {
                        // The screen only closes once the server confirms the answer; on failure
                        // it stays open.
                        finish();
                    }
                }
            });
            sendMakeVoipCall.SendMakevoipCallequest(context, conferenceRoom, calleeNormalizedPhoneNumber, new PresistanceStore(this).getInternationalPhoneNumber());

            // Opens the chat with startedByIncomingcall set to "Y", which makes CallActivity skip
            // its outgoing ring timeouts.
            Intent i = new Intent(myActivity, ChatActivity.class);
            i.putExtra("contactPhoneNumber", calleeNormalizedPhoneNumber);
            i.putExtra("startedByIncomingcall", "Y");
            i.putExtra("startedFromService", startFromService);
            i.putExtra("SIP_SERVER", sipServer);
            i.putExtra("CONFERENCE_ROOM", conferenceRoom);
            if(getIntent().getExtras().containsKey("videoCall")){
                i.putExtra("videoCall",getIntent().getExtras().getInt("videoCall"));
            }
            myActivity.startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the ring timeout so it cannot fire after the screen is gone, including when
        // onCreate finished early.
        customHandler.removeCallbacks(updateTimerThread);
        if (ringer != null)
            ringer.stopRing();
        super.onDestroy();
    }

    /**
     * Finish the activity.
     * @param intent Intent
     * @param myActivity Activity
     */
    public void CallHangedUp(Intent intent, final Activity myActivity) {
        customHandler.removeCallbacks(updateTimerThread);
        // contactBeanForCaller must be set; this runs only for calls that passed the accept
        // checks.
        if (!contactBeanForCaller.getSipSubDomain().isEmpty())
            RecentTableDAO.AddCallToRecent(this, contactBeanForCaller.getNormalizedPhoneNumber(), 2, 0L);
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i("InComing Call", "Hangup");
                ringer.stopRing();
                CachedContactsBean contact = CachedContactsDAO.getCachedContactByNormailizedPhone(calleeNormalizedPhoneNumber,AnasSQLiteHelper.getAnasSql(context));
                NotificationsProcess.displayMissedCallNotification(context, contact);
                myActivity.finish();
            }
        });
    }

    /**
     * Reject Call and sending hang-up request.
     * @param _context Context
     * @param _sipServiceConnection SipServiceConnection
     * @param calleeNormalizedPhoneNumber String of Normalized Phone Number
     * @param conferenceRoom String of Conference Room
     * @param isMissed boolean missed call
     */
    public static void RejectCall(Context _context, SipServiceConnection _sipServiceConnection, String calleeNormalizedPhoneNumber, String conferenceRoom, boolean isMissed) {
        Log.i("InComing Call", "Reject call");
        // Only missed calls show a notification; user rejections do not.
        if (isMissed) {
            CachedContactsBean contactObj = CachedContactsDAO.getCachedContactByNormailizedPhone(calleeNormalizedPhoneNumber,AnasSQLiteHelper.getAnasSql(_context));
            NotificationsProcess.displayMissedCallNotification(_context, contactObj);
        }
        // Send hang up signal to the server
        SendHangupVoipCall sendHangupVoipCall = new SendHangupVoipCall(_context);
        sendHangupVoipCall.SendHangupvoipCallequest(_context, conferenceRoom, new PresistanceStore(_context).getInternationalPhoneNumber(), calleeNormalizedPhoneNumber);
    }

    /**
     * Back is ignored so the call must be answered or dropped explicitly.
     */
    @Override
    public void onBackPressed() {
    }

    public class HangUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Incoming", "Hangup");
            dropCall();
        }
    }
}
