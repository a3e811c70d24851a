package com.weldetro;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brarobex.pushservice.PushCommandProcess;
import com.brarobex.pushservice.StartNotificationService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velverex.SettingsActivity;
import com.util.PresistanceStore;
import com.util.serverconnections.LoginWithChatServer;

import org.json.JSONObject;

/**
 * Receives push messages and routes them by the keys in the "body" object.
 */
public class FcmMessagingService  extends FirebaseMessagingService {




    public static final String UPDATE_LIVE_LOCATION_STR = "UpdateLocation";


    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d("FCMNotificationId","FCMNotificationId1");

        StartNotificationService startNotificationService = new StartNotificationService(this);
        String from = message.getData().toString().replace("=",":");

        PresistanceStore presistanceStore = new PresistanceStore(this);

        try{
            // the data map as JSON; its notification value is itself JSON text
            JSONObject messssage = new JSONObject(message.getData());

            // Only payloads with notification.body are handled; others are dropped without any
            // error.
            if(messssage.has("notification")){
                JSONObject notificationBody = new JSONObject(messssage.getString("notification"));

                if(notificationBody.has("body")){
                    JSONObject body = notificationBody.getJSONObject("body");

                    // "pl" is checked first, so a live-location body is never treated as a message
                    // or status even if it has "ct" or "sts".
                    if(body.optString("pl").equals(UPDATE_LIVE_LOCATION_STR)){

                        PushCommandProcess.sendLiveLocation(this, body.getString("cid"));

                    }
                    else if(body.has("ct")){

                        PushCommandProcess.ProcessMessageCommand(body.toString(), this, presistanceStore.getInternationalPhoneNumber());

                    }else if(body.has("sts")){

                        PushCommandProcess.ProcessOnlineStatus(body.toString(), this, presistanceStore.getInternationalPhoneNumber());
                    }

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }



    }




    @Override
    public void onCreate() {
        // Fetches the current token at start so a token issued before this service existed is
        // still stored.
        super.onCreate();
        // Store the current token when the service is created
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {


                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the previously stored token is kept.
                        if (!task.isSuccessful()) {
                            Log.w("FCM_TOKEN_ID", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String newToken = task.getResult().getToken();
                        Log.d("FCM_TOKEN_ID", "token received");


                        PresistanceStore presistanceStore = new PresistanceStore(FcmMessagingService.this);
                        presistanceStore.setFCMRegisterationID(newToken);

                        Log.i("FCM_TOKEN_ID", "FCM_TOKEN_ID newToken stored");
                    }
                });

    }

    /**
     * Stores the new token, then logs in again so the server can reach this device.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        PresistanceStore presistanceStore = new PresistanceStore(this);
        presistanceStore.setFCMRegisterationID(newToken);

        Log.i("FCM_TOKEN_ID", "FCM_TOKEN_ID newToken stored");

        // log in again when already logged in
        if (presistanceStore.getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS)
            tryLogin();
    }

    /**
     * Same login as in FcmInstanceIdService, run on the thread pool with its result ignored.
     */
    private void tryLogin() {
        AsyncTask<Void, Void, String> loginTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new LoginWithChatServer(FcmMessagingService.this).Login(SettingsActivity.getPin(FcmMessagingService.this));
            }

            @Override
            protected void onPostExecute(String result) {

            }

        };

        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
