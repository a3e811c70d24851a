/*
 * Binds to SipService and keeps a Messenger to it, which other code reads through getService() to
 * send the service Message objects. doBindService() only asks for the binding; the Messenger is
 * set once Android calls onServiceConnected. getService() therefore returns null until that
 * happens, and again after a disconnect. When the connection is made, any call held by the
 * StartCallUtility given to the constructor is passed on through ProcessEnquedCall.
 * doUnbindService() only unbinds after doBindService() has run, which is tracked by mIsBound.
 */
package com.EvtaLia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.brarobex.chat.call.StartCallUtility;

public class SipServiceConnection 
{

	Context myActivity;
	/**
	 * Null until the service connects and set back to null on disconnect, so callers must check it
	 * before sending.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as bindService is requested, not when the connection is actually made.
	 */
	boolean mIsBound;
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * May be null, as when SipWakeupClass builds this object; the connect callback checks for that
	 * before using it.
	 */
	StartCallUtility myCallUtility;

	// ***********************************************************************************
	/*
	 * ------ Constructor----------
	 */
	public SipServiceConnection(Context mContext, StartCallUtility pStartCallUtility)
	{
		myActivity = mContext;
		myCallUtility = pStartCallUtility;
	}

	public Messenger getService()
	{
		return mService;
	}
	// ***********************************************************************************
	/*
	 * ------ Connection with service handler----------
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			mService = new Messenger(service);
			Log.i("ServiceConnection","Sip Service Connected");
			// Process a call that was enqueued before the service was connected
			if(myCallUtility != null)
			{
				// The callee and the video flag are read back from the same utility object, so the
				// call is rebuilt from the state it stored when the call was queued.
				myCallUtility.ProcessEnquedCall(myCallUtility.getCallee(), myCallUtility.getVideoCall());
			}
				
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.i("ServiceConnection","Sip Service DisConnected");
			mService = null;
		}
	};

	
	// ***********************************************************************************
	/*
	 * ------ Process messages from service----------
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:

				break;

			default:
				super.handleMessage(msg);

			}
		}
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running, so binding alone is enough
	 * to bring it up.
	 */
	public void doBindService()
	{	
		// Call bind service
		myActivity.bindService(new Intent(myActivity,
				SipService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		// Set isBound true
		mIsBound = true;
		
		Log.i("ServiceConnection","Sip Service Bind");
	}
	
	public void doUnbindService()
	{
		Log.i("ServiceConnection","Sip Service UnBind");
		// Without this guard, unbindService would be called on a connection that was never
		// registered, and Android throws IllegalArgumentException for that.
		if (mIsBound)
		{
			myActivity.unbindService(mConnection);
			mIsBound = false;
		}
	}
	

}
