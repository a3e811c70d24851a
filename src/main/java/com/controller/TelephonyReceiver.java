package com.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Registered by MyApp for phone state changes and outgoing cellular calls. It keeps the state of
 * the cellular line in lastState, so an incoming voice call can be answered as busy while the
 * phone is ringing or in a call.
 */
public class TelephonyReceiver extends BroadcastReceiver {

	/**
	 * One of TelephonyManager.CALL_STATE_IDLE, CALL_STATE_RINGING or CALL_STATE_OFFHOOK.
	 */
	public static int lastState = TelephonyManager.CALL_STATE_IDLE;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// A cellular call is being dialled.
			lastState = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
				lastState = TelephonyManager.CALL_STATE_RINGING;
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
				lastState = TelephonyManager.CALL_STATE_OFFHOOK;
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
				lastState = TelephonyManager.CALL_STATE_IDLE;
		}
		Log.i("TelephonyReceiver", "Cellular call state " + lastState);
	}
}
