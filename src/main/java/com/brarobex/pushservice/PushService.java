/*
 * Android service that owns the PushServiceClient and keeps its push connection alive. onCreate
 * builds the client, which starts connecting on its own thread, and registers a receiver that
 * drops the connection and reconnects whenever the network becomes connected. Each later start
 * request sends a keep-alive, and START_STICKY asks Android to recreate the service if it is
 * killed. Bound callers reach it through LocalBinder, and the package-private setters save each
 * value in PushPresistanceStore and apply it to the live client.
 */
package com.brarobex.pushservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.EvtaLia.SipService;
import com.util.PushPresistanceStore;

public class PushService extends Service {

	/**
	 * Class for clients to access. The service runs in the same process as
	 * its clients, so no IPC is needed.
	 */
	public class LocalBinder extends Binder {
		PushService getService() {
			return PushService.this;
		}
	}

	public final static String LOG_TAG = "PushService";
	/**
	 * Broadcast action PushServiceClient uses to hand messages to the foreground app, with the
	 * text in the MESSAGE extra.
	 */
	public final static String ACTION_ON_MESSAGE = "com.As7ab.action.ONMESSAGE";

	public static String PUSH_SERVER_DOMAIN = "pushServerDomain";
	public static String PUSH_SERVER_PORT = "pushServerPort";
	public static String PHONE_NUMBER = "phone_number";
	public static String SESSION_ID = "session_id";
	PushServiceClient pushServiceClient;
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	private BroadcastReceiver networkReceiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "onStartCommand PushService");
		// Every start command after creation, such as a repeated startService, sends a keep-alive
		// on the existing connection.
		if (pushServiceClient != null) {
			pushServiceClient.client.SendKeepAlive();
		}

		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "onCreate PushService");
		pushServiceClient = new PushServiceClient(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		networkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {

				Log.i("Push Service", Thread.currentThread().getId()
						+ "Network Connection Changed");
				// Only a change to a connected state triggers a reconnect; losing the network does
				// nothing here.
				if (SipService.isConnected(context)) {
					// Runs on a new thread so the disconnect and reconnect stay off the main
					// thread that onReceive is called on. The timer is reset and disconnect
					// handling disabled before the old connection is dropped.
					Thread connect = new Thread(new Runnable() {

						@Override
						public void run() {
							Log.i(LOG_TAG, Thread.currentThread().getId()
									+ "Disconnecting after network change");
							pushServiceClient.client.CancleTimer();
							pushServiceClient.client.InitializeTimer();
							pushServiceClient.client.DisableDisconnect();
							pushServiceClient.client.disconnect();

							Log.i(LOG_TAG, Thread.currentThread().getId()
									+ "Connecting after network change");
							pushServiceClient.client.connectAndWait(false);

						}
					});
					connect.start();

				}

			}
		};
		registerReceiver(networkReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is removed first, so later network changes no longer start reconnect
		// threads while the client shuts down.
		unregisterReceiver(networkReceiver);
		pushServiceClient.client.CancleTimer();
		pushServiceClient.client.DisableDisconnect();
		pushServiceClient.client.disconnect();
	}

	/**
	 * Each setter writes to PushPresistanceStore, where PushServiceClient reads its settings when
	 * created, and also updates the running client.
	 */
	void setDomain(String pushServerDomain) {
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				this);
		pushPresistanceStore.setPushServerDomain(pushServerDomain);
		pushServiceClient.client.setServerHost(pushServerDomain);
	}

	void setPort(int pushServerPort) {
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				this);
		pushPresistanceStore.setPushServerPort(pushServerPort);
		pushServiceClient.client.setServerPort(pushServerPort);

	}

	void setSetupCompleted(boolean setupCompleted) {
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				this);
		pushPresistanceStore.setSetupCompleted(setupCompleted);
	}

	void setInternationalPhoneNumber(String number) {
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				this);
		pushPresistanceStore.setInternationalPhoneNumber(number);
		pushServiceClient.client.setRegisterationId(number);

	}

	void setSessionId(String s) {
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				this);
		pushPresistanceStore.setSessionId(s);
		pushServiceClient.client.setSessionId(s);

	}

}
