/*
 * Handles incoming cloud messages on the IntentService worker thread. For a regular message it
 * sets the registration status to OK and, once the app's setup is complete, constructs
 * StartNotificationService. Send errors and deleted-message notices are ignored. The wake lock
 * taken by the broadcast receiver is released at the end of each call that returns normally.
 */
package com.valrolix;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brarobex.pushservice.StartNotificationService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;

public class GcmIntentService extends IntentService
{


    public static final String TAG = "GcmIntentService";
    Bundle extras;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }


    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Kept in a field, so extras always reflects the intent handled most recently.
        extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // An empty extras bundle skips all type checks and goes straight to releasing the wake
        // lock.
        if (!extras.isEmpty())
        { // has effect of unparcelling Bundle
            /*
             * Only regular messages are handled; send errors and deleted
             * messages are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                ApplicationStatics.REGISTER_STATUS = "OK";
                Log.i(TAG, "Received: " + extras.toString());
                PresistanceStore presistanceStore = new PresistanceStore(this);
                // If setup is not complete, the message is logged but no notification service is
                // started.
                if (presistanceStore.isSetupComplete())
                {
                    new StartNotificationService(this);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
