/*
 * A pjsua2 Endpoint subclass whose only override logs changes in transport state and acts on
 * nothing else.
 */
package com.EvtaLia;

import android.util.Log;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnTransportStateParam;

public class sipEndpoint extends Endpoint
{


	public void onTransportState(OnTransportStateParam prm)
	{
		Log.i("sipEndpoint","Transport status changed");
	}
}
