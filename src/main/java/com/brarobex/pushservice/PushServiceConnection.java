/*
 * Binds to PushService in the same process. Once bound, it copies setup state, server domain and
 * port, phone number and session id from PresistanceStore and SharedPresistanceStore into the
 * service. getService returns null before the connection callback runs and after the service
 * disconnects.
 */
package com.brarobex.pushservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

public class PushServiceConnection {
	boolean mIsBound = false;
	PushService mService;
	Context context;
	public PushServiceConnection(Context context2) {
		context = context2;
	}
	public PushService getService(){
		return mService;
	}
	public void doBindService(Context c) {
		try{
			c.bindService(new Intent(c, PushService.class), mConnection, Context.BIND_AUTO_CREATE);
			// mIsBound is set whenever bindService returns without throwing, so doUnbindService
			// unbinds only after a bind attempt.
			mIsBound = true;
			Log.i("ServiceConnection", "Push Service Bind");
		}catch (Exception e) {
		}
	}

	public void doUnbindService(Context c) {
		Log.i("ServiceConnection", "Push Service UnBind");
		if (mIsBound) {
			// Detach our existing connection.
			c.unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the local binder and accessed directly.
            mService = ((PushService.LocalBinder)service).getService();
            // Settings can only be pushed here, after mService is set, because the service is not
            // reachable before this callback.
            InitializePushPresistanceStore();
        }

        public void onServiceDisconnected(ComponentName className) {
        	mService = null;
        }
    };

    void InitializePushPresistanceStore()
	{
		PresistanceStore presistanceStore = new PresistanceStore(context);
		SharedPresistanceStore sharedPresistanceStore =new SharedPresistanceStore(context);
		if(mService!=null){
			mService.setSetupCompleted(presistanceStore.isSetupComplete());
			mService.setDomain(presistanceStore.getPushServerDomain());
			mService.setPort(presistanceStore.getPushServerPort());
			mService.setInternationalPhoneNumber(presistanceStore.getInternationalPhoneNumber());
			mService.setSessionId(sharedPresistanceStore.getSessionId());
		}
	}
}
