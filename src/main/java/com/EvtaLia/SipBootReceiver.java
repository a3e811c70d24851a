/*
 * Starts SipService for any broadcast it receives, without reading the intent's action or extras.
 */
package com.EvtaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SipBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context,Intent intent)
	{
		Intent myIntent = new Intent(context, SipService.class);
		context.startService(myIntent);		
	}	
}
