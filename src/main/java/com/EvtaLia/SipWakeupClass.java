/*
 * Receives a repeating alarm broadcast. When SipService.isConnected reports true, it holds a
 * partial wake lock while asking SipService to renew its registration. SetAlarm schedules this
 * receiver with AlarmManager to fire at once and then every 60 seconds, and CancelAlarm removes
 * that schedule by building an equal PendingIntent. Renewal goes through one static
 * SipServiceConnection shared by every receiver instance. If that connection already has a
 * Messenger, a command message is sent; if not, binding is started and nothing is sent on that
 * pass, so the request waits for a later alarm.
 */
package com.EvtaLia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.util.MyApp;

public class SipWakeupClass extends BroadcastReceiver 
{

	PowerManager.WakeLock wl;
	/**
	 * Static so the binding outlives each short-lived receiver instance and later alarms can reuse
	 * it.
	 */
	static SipServiceConnection sipServiceConnection;


	@Override
	public void onReceive(Context context, Intent intent) 
	{

		Log.i("SipWakeupClass","Wakeup phone and register");

		// Wakeup Phone
		Log.i("SipWakeupClass","Acquire wakeup lock");
		try
		{
			if(SipService.isConnected(context))
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
				if (wl != null)
					wl.acquire();
				
				Log.i("SipWakeupClass","Wakeup_send_registration");

				// Send registration again
				SipWakeupClass.SendrenewRegisteration(context);

				if (wl != null)
					wl.release();
			}
		}
		catch(Exception ex)
		{
			if (wl != null)
				wl.release();
		}

	}

	public void SetAlarm(Context context) 
	{
		Log.i("SipWakeupClass","SetAlarm");
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, SipWakeupClass.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// Clears any schedule already made with an equal PendingIntent before the new one is set.
		am.cancel(pi);
		// Repeat every 60 seconds
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 *1000 ,pi);
	}

	public void CancelAlarm(Context context)
	{
		Intent intent = new Intent(context, SipWakeupClass.class);
		// Uses the same component, request code 0 and flags as SetAlarm, so this PendingIntent
		// matches the scheduled one and cancel removes that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public static void SendrenewRegisteration(Context context)
	{
		Log.i("SipWakeupClass","SendrenewRegisteration");
		try
		{
			
			if(sipServiceConnection != null && sipServiceConnection.getService() != null )
			{
				Log.i("SipWakeupClass","SIP_SERVICE:Send Renew Registeration");
				// The command code 9 is carried twice: in msg.what and in the SIP_COMMAND_TYPE
				// extra of the Intent sent as msg.obj.
				Message msg = Message.obtain(null, 9);
				Intent i = new Intent(context, SipService.class);
				i.putExtra("SIP_COMMAND_TYPE",9);
				msg.obj = i;
				sipServiceConnection.getService().send(msg);
			}
			else if(sipServiceConnection != null)
			{
				Log.i("SipWakeupClass","sipServiceConnection != null");
				
				sipServiceConnection.doBindService();
			}
			else
			{
				Log.i("SipWakeupClass","sipServiceConnection == null");
				// Built with no StartCallUtility, so when the connection is made no queued call is
				// processed; it uses the application context.
				sipServiceConnection = new SipServiceConnection(MyApp.applicationContext, null);
				sipServiceConnection.doBindService();
			}
		}
		catch(RemoteException e)
		{}

	}

}
