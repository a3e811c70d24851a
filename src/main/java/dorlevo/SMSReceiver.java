/*
 * Receives SMS broadcasts, counts them in a static total, and passes each message's originating
 * address and body to a single registered OnSMSListner. getInstance lazily creates one shared
 * receiver, and a listener must be set on it with addOnSMSListener or broadcasts are only counted.
 */
package dorlevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver
{

	/**
	 * Only one listener is kept; a later addOnSMSListener call replaces the earlier one.
	 */
	private OnSMSListner _smsListner_ = null;
	private static SMSReceiver _smsReceiverContainer_ = null;
	private static int _numberOfSMSReceived_ = 0;

	public SMSReceiver()
	{
	}

	public void addOnSMSListener(OnSMSListner smsListner)
	{
		_smsListner_ = smsListner;
	}

	public static void ResetMaxNumberofSMSReceived()
	{
		_numberOfSMSReceived_ = 0;
	}

	public static SMSReceiver getInstance(Context context)
	{
		if (_smsReceiverContainer_ == null)
		{
			_smsReceiverContainer_ = new SMSReceiver();
		}

		return _smsReceiverContainer_;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The count rises before the listener check, so messages with no listener to take them are
		// counted too.
		_numberOfSMSReceived_ = _numberOfSMSReceived_ + 1;

		if (_smsListner_ == null)
		{
			return;
		}
		else
		{
			// ---get the SMS message passed in---
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			String str = "Text SMS from ";
			if (bundle != null)
			{
				// ---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				// The listener is called once per PDU, so a message that arrives as three PDUs
				// reaches it three times.
				for (int i = 0; i < msgs.length; i++)
				{
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					str += msgs[i].getOriginatingAddress();
					str += msgs[i].getMessageBody().toString();

					_smsListner_.HandleSMS(msgs[i].getOriginatingAddress(), msgs[i].getMessageBody().toString());
				}
			}
		}
	}

}
