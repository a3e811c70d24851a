package com.weldetro;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velverex.SettingsActivity;
import com.util.PresistanceStore;
import com.util.serverconnections.LoginWithChatServer;

/**
 * Keeps the stored push token current and renews the server session when it changes.
 */
public class FcmInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Read after super so the newly issued token is the one saved.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        PresistanceStore presistanceStore = new PresistanceStore(this);
        presistanceStore.setFCMRegisterationID(refreshedToken);

        Log.i("FCM_TOKEN_ID", "FCM_TOKEN_ID refreshed");

        // log in again when already logged in
        if (presistanceStore.getLoginStatus() == PresistanceStore.LOG_IN_SUCCESS)
            tryLogin();
    }

    /**
     * Login runs off the main thread; its result is ignored.
     */
    private void tryLogin() {
        AsyncTask<Void, Void, String> loginTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new LoginWithChatServer(FcmInstanceIdService.this).Login(SettingsActivity.getPin(FcmInstanceIdService.this));
            }

            @Override
            protected void onPostExecute(String result) {

            }

        };

        // Uses the thread pool so this login is not queued behind other serial AsyncTasks.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
