/*
 * Sends SMS text through the platform SmsManager and reports the outcome to the user. A lazily
 * created singleton keeps the Context in a static field and, on creation, registers two receivers
 * on it for the sent and delivered broadcasts that single-part sends request. Those receivers show
 * a toast, and on a failed send also a dialog. Destroy unregisters both and clears the instance,
 * so the next getInstance builds and registers afresh.
 */
package dorlevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;

import com.As7ab.R;
import com.util.ApplicationStatics;

public class SMSSender
{
	private static final String SMS_SENT = "SMS_SENT";
	private static final String SMS_DELIVERED = "SMS_DELIVERED";
	private static final int SMS_PORT = 8091;
	private static final int MAX_SMS_MESSAGE_LENGTH = 160;
	private static SMSSender _smsSenderContainer_ = null;
	private static Context _context_ = null;

	/**
	 * Once the instance exists, the context passed on later calls is ignored; SetContext is the
	 * only way to change it.
	 */
	public static SMSSender getInstance(Context context)
	{
		if (_smsSenderContainer_ == null)
		{
			// The context is only taken when an instance is created, because the constructor below
			// registers receivers on it.
			_context_ = context;
			_smsSenderContainer_ = new SMSSender();
		}

		return _smsSenderContainer_;
	}

	public void SetContext(Context context)
	{
		_context_ = context;
	}

	private SMSSender()
	{
		_context_.registerReceiver(sendreceiver, new IntentFilter(SMS_SENT));
		_context_.registerReceiver(deliveredreceiver, new IntentFilter(SMS_DELIVERED));
	}

	private BroadcastReceiver sendreceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context arg0, Intent arg1)
		{

			String s = "Send information: ";
			// Only a successful send writes ApplicationStatics.SMS_SENT_RESULT; failures leave
			// whatever value it already held.
			switch (getResultCode())
			{

			case Activity.RESULT_OK:
				ApplicationStatics.SMS_SENT_RESULT = "OK";
				s += "send successful";
				break;

			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				s += "send failed, generic failure";
				break;

			case SmsManager.RESULT_ERROR_RADIO_OFF:
				s += "send failed, radio is off";
				break;

			case SmsManager.RESULT_ERROR_NULL_PDU:
				s += "send failed, null pdu";
				break;

			case SmsManager.RESULT_ERROR_NO_SERVICE:
				s += "send failed, no service";
				break;

			default:
				break;
			}

			// Any code other than RESULT_OK brings up the failure dialog, including codes the
			// switch does not name.
			if (getResultCode() != Activity.RESULT_OK)
			{
				displayDialog(_context_.getResources().getString(R.string.sms_fail));
			}

			Toast.makeText(_context_, s, Toast.LENGTH_SHORT).show();
		}

	};

	private BroadcastReceiver deliveredreceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context arg0, Intent arg1)
		{

			String s = "Delivery information: ";
			// Codes other than OK and CANCELED leave the toast text with just its prefix.
			switch (getResultCode())
			{

			case Activity.RESULT_OK:
				s += "delivered";
				break;

			case Activity.RESULT_CANCELED:
				s += "not delivered";
				break;
			default:
				break;
			}

			Toast.makeText(_context_, s, Toast.LENGTH_SHORT).show();
		}

	};

	public void sendSms(String phoneNumber, String message)
	{
		// ---sends an SMS message to another device---
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentPI = PendingIntent.getBroadcast(_context_, 0, new Intent(SMS_SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(_context_, 0, new Intent(SMS_DELIVERED), 0);
		// The limit is 160 characters: a 160-character message goes as one part with both status
		// intents, while a 161-character one is split by divideMessage and sent with no intents,
		// so neither receiver hears about it.
		if (message.length() > MAX_SMS_MESSAGE_LENGTH)
		{
			ArrayList<String> parts = smsManager.divideMessage(message);
			smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
		}
		else
		{
			smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		}
	}

	/**
	 * After this, getInstance creates a new instance that registers both receivers again.
	 */
	public void Destroy()
	{
		_context_.unregisterReceiver(sendreceiver);
		_context_.unregisterReceiver(deliveredreceiver);
		_smsSenderContainer_ = null;
	}

	/**
	 * Shows a non-cancelable message whose single button, labelled with the cancel string, only
	 * closes it.
	 */
	public void displayDialog(String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context_);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(_context_.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();

			}

		});
		alertDialog.show();
	}
}
