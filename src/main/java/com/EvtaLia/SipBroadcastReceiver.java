/*
 * Routes SIP service notifications to a CallActivityInterface by the integer extra
 * SIP_COMMAND_TYPE. The activity is fixed at construction, and the most recent Context is kept in
 * a field.
 */
package com.EvtaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brarobex.chat.call.CallActivityInterface;

public class SipBroadcastReceiver extends BroadcastReceiver
{
	Context context;
	CallActivityInterface callActivity;
	
	public SipBroadcastReceiver(CallActivityInterface callActivityPara)
	{
		callActivity = callActivityPara;
	}

	@Override
	public void onReceive(Context contextPara, Intent intent) 
	{	
		Log.i("SipBroadcastReceiver", "Received notification from sip service"); 
		context = contextPara;
		
		// getResultExtras(true) creates the result bundle when none exists, so putString never
		// gets null, and the "answered" flag rides along in the broadcast's result.
		Bundle b = getResultExtras(true);
		b.putString("EXTRA_SIP","answered");
		ProcessSipNotifdication(intent);
	}

	void ProcessSipNotifdication(Intent intent) 
		{
			
			// Missing extras are only logged, and getIntExtra then yields the default -1, which
			// the switch ignores.
			if (intent.getExtras() == null)
				Log.i("SipBroadcastReceiver", "Null Extra received");
			
			switch (intent.getIntExtra("SIP_COMMAND_TYPE", -1)) {
						
			case -1:
			break;
		
			case 5: // service started
			
				Log.i("SipBroadcastReceiver", "SIP Service Started");
				
				callActivity.SIPServiceStarted(intent);
				
			break;
		
			case 1: // incoming call
			
				callActivity.IncomingCall(intent);
		
				// Commands 1 to 4 abort the broadcast after handling so that lower-priority
				// receivers miss it, while 5 and 8 let it continue.
				abortBroadcast();
			break;
		
			case 2: // call started
			
					Log.i("SipBroadcastReceiver", "Call Started");
					
					callActivity.CallStarted(intent);	
					abortBroadcast();
			break;
		
			case 3: // call disconnected
			
				Log.i("SipBroadcastReceiver", "Call Disconnected");
				callActivity.CallHangedUp(intent, true);
				
				abortBroadcast();
			break;
		
			case 8: // kill service
			
				Log.i("SipBroadcastReceiver", "SIP_RESPONSE_KILL_SERVICE");
			break;
			case 4: // call ringing
				
				Log.i("SipBroadcastReceiver", "Play ring tone");
				callActivity.CallRing(intent);
				abortBroadcast();
			break;
			default:
			break;
			}

		}
}
