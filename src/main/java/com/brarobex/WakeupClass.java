/*
 * Receives broadcasts but takes no action in onReceive; it declares a wake-lock field and a static
 * SIP service connection.
 */
package com.brarobex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.EvtaLia.SipServiceConnection;

public class WakeupClass extends BroadcastReceiver {
	PowerManager.WakeLock wl;
	static SipServiceConnection sipServiceConnection;
	@Override
	public void onReceive(Context context, Intent intent) {

	}

}
