package com.brarobex.chat.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.EvtaLia.SipService;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ParentChatActivity;
import com.controller.NotificationsProcess;
import com.util.MyApp;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.ChatServerNotifications;

/**
 * Routes SIP call events to whichever screen is attached: a ParentChatActivity, an
 * IncomingCallActivity, or both; either may be null.
 */
public class CallActivity implements CallActivityInterface {
Activity myActivity ;
    ParentChatActivity myChatActivity=null;
    IncomingCallActivity myIncomingCallActivity=null;
    ToneGenerator tg=null;
    /**
     * CallActivity method to intialize new object from {@link com.brarobex.chat.call.CallActivity} class
     * @param myActivity Activity of the caller
     * @param parentChatActivity {@link com.brarobex.chat.ParentChatActivity}
     * @param incomingcallActivity {@link com.brarobex.chat.call.IncomingCallActivity}
     */
    public CallActivity(Activity myActivity, ParentChatActivity parentChatActivity, IncomingCallActivity incomingcallActivity){
        this.myActivity=myActivity;
        this.myChatActivity=parentChatActivity;
        this.myIncomingCallActivity=incomingcallActivity;
    }
    /**
     * To releasing the activity resources
     */
    void Close(){
        ((MyApp) myActivity.getApplicationContext()).getTonePlayer().stop();
    }
    /**
     * This method if the call is hang up and finish ringing tone
     * @param intent to store the hang up information
     * @param finishActivity true to hang up the calling fragment immediately otherwise false
     */
    public void CallHangedUp(Intent intent,boolean finishActivity){
        ((MyApp) myActivity.getApplicationContext()).getTonePlayer().stop();

        // Both timeouts are cancelled so a ring timeout firing later cannot run a second hangup
        // after this one.
        customHandler.removeCallbacks(updateTimerThread);
        getNotificationHandler.removeCallbacks(updateTimerThreadGetNotification);
        // Clears the stored call flag before notifying screens so they see no active call.
        new SharedPresistanceStore(myActivity).setCallStatusFormSipService(false);
        if(myChatActivity!=null) {
            myChatActivity.getChatFragment().CallHangedUp(intent);
            if(myChatActivity.getCallingFragment()!=null) {
                // finishActivity picks the immediate hangup path; the ring timeout passes false
                // and so takes the ordinary Hangup.
                if (finishActivity)
                    myChatActivity.getCallingFragment().HangupImmediately(false, true, myChatActivity);
                else
                    myChatActivity.getCallingFragment().Hangup(false, true, myChatActivity, null);
            }
        }
        // On the incoming call screen this records the call in recents and shows a missed call
        // notification before finishing.
        if(myIncomingCallActivity!=null) {
            myIncomingCallActivity.CallHangedUp(intent,myIncomingCallActivity);
        }
    }
    /**
     * This method schedules the ring and notification timeouts for calls not started by an incoming call
     * @param intent to store the ring intent information
     */
    public void CallRing(Intent intent){
        Log.i("Calling Activity", "Call Activity Play Ring Tones");

        // Timeouts are armed only for calls this side placed; an incoming call has its own ring
        // timeout in IncomingCallActivity.
        if(myChatActivity!=null && !myChatActivity.isStartedByIncomingCall()){
            // After RING_TIMEOUT (120000 ms, two minutes) with no answer the call is hung up as if
            // the remote side did.
            customHandler.postDelayed(updateTimerThread, IncomingCallActivity.RING_TIMEOUT);
            // Notifications are fetched once, 60000 ms after ringing starts, half way through the
            // ring window.
            getNotificationHandler.postDelayed(updateTimerThreadGetNotification, IncomingCallActivity.GetNotifications_Call_TIMEOUT);

        }
    }
    /**
     * This method if there is an incoming call
     * @param intent to store the incoming call intent information
     */
    public void IncomingCall(Intent intent){
        ((MyApp) myActivity.getApplicationContext()).getTonePlayer().stop();

        // A new incoming call supersedes any outgoing ring, so its timers are dropped first.
        customHandler.removeCallbacks(updateTimerThread);
        getNotificationHandler.removeCallbacks(updateTimerThreadGetNotification);

        // Starting an activity is posted to the UI thread because SIP events arrive from a
        // broadcast.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Calling Activity", "Display Incoming call dialog");
                String calleeNormalizedPhoneNumber = intent.getStringExtra("CALLEE_URL");
                // Without a caller there is nothing to show, so the screen is not opened.
                if(calleeNormalizedPhoneNumber==null) {
                    Log.i("Calling Activity", "Contact Id is not valid");
                    return;
                }

                String NormalizedPhoneNumber = SipService.getContactId(calleeNormalizedPhoneNumber);
                Intent i = new Intent(myActivity, IncomingCallActivity.class);
                i.putExtra("CALLEE_URL", NormalizedPhoneNumber);
                ((MyApp) myActivity.getApplicationContext()).SetChatActivityForIncomingCall(myChatActivity==null?null: (ChatActivity) myChatActivity);
                myActivity.startActivity(i);

            }
        });
    }
    /**
     * This method if the call is started
     * @param intent to store the intent call information
     */
    public void CallStarted(Intent intent){
        // myChatActivity is used without a null check here, so this method must only be called
        // when a chat screen is attached.
        if(myChatActivity.getCallingFragment()!=null && myChatActivity.getCallingFragment().videoCall==1) {
            myChatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myChatActivity.getCallingFragment().notifyCallFragment(1000);
                }
            });
        }

        // if he is not calling, it will do nothing.
        if (myChatActivity.getChatFragment().getStartedByIncomingcall() == null && myChatActivity.getChatFragment().getCallingState()) {
            Log.i("Calling Activity", "Call Started");

            if(myChatActivity!=null) {
                myChatActivity.getChatFragment().CallStarted();
            }
            // Only group calls stop the ring tone and timers here.
            if (myChatActivity.getChatFragment().getChatHelper().isGroup()) {
                ((MyApp)myActivity.getApplicationContext()).getTonePlayer().stop();
                customHandler.removeCallbacks(updateTimerThread);
                getNotificationHandler.removeCallbacks(updateTimerThreadGetNotification);
            }
        }
    }
    /**
     * This method if SIP service is started
     * @param intent to store the intent information
     */
    public void SIPServiceStarted(Intent intent){
        if(myChatActivity!=null) {
            myChatActivity.getChatFragment().EnableCalling(intent);
        }
    }
    /**
     * Both handlers bind to the looper of the thread building this object, so it must be built on
     * a thread with a looper, normally the UI thread.
     */
    private Handler customHandler=new Handler();
    private Handler getNotificationHandler=new Handler();

    public void RemoveTimeoutThread(){
        if (customHandler!=null) {
            customHandler.removeCallbacks(updateTimerThread);
        }
        if(updateTimerThreadGetNotification!=null) {
            getNotificationHandler.removeCallbacks(updateTimerThreadGetNotification);
        }
    }

    /**
     * Ring timeout: stops the tone and performs a non-immediate hangup with an empty intent.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            ((MyApp)myActivity.getApplicationContext()).getTonePlayer().stop();
            CallHangedUp(new Intent(),false);
        }
    };
    /**
     * Fetches and processes pending notifications from the server in the background
     */
    private Runnable updateTimerThreadGetNotification = new Runnable() {

        public void run() {
            // Network fetch and processing run off the UI thread on the shared pool so they cannot
            // block the call screen.
            new AsyncTask<Void, Void, String>() {
                final Context context=(MyApp)myActivity.getApplicationContext();

                protected String doInBackground(Void... params) {
                    String s = new ChatServerNotifications(context).getNotifications();
                    NotificationsProcess p = new NotificationsProcess(s, context);
                    p.process(false);

                    return "";
                }

                protected void onPostExecute(String result) {
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

}
