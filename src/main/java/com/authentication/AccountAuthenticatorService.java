package com.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This is the service that init the account authenticator.
 */
public class AccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is built on every bind, so each binder has its own instance.
        MyAuthenticator authenticator = new MyAuthenticator(this);
        return authenticator.getIBinder();
    }
}
