/*
 * Wraps a pjsua2 account whose callbacks pass registration results and new incoming calls to
 * SipObserver, which posts them to SipService's handler, while instant messages are only printed.
 * cfg keeps the configuration the account was built from.
 */
package com.EvtaLia;

import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class SipAccount extends Account {
	public AccountConfig cfg;
	SipAccount(AccountConfig config) {
		super();
		cfg = config;
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		System.out.println("*******************##########################################################" + prm.getRdata().getSrcAddress());
		Log.i("SipAccount", "Registeration State Received, Code: " + prm.getCode() + "," + prm.getReason());
		// The observer reports an expiration of 0 as an unregistration and a 2xx code as success.
		SipObserver.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration(), prm);
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) 
	{
		System.out.println("======== Incoming call ======== ");
		Log.i("SipAccount", "Incoming call");
		// Constructing the SipCall also stores it in SipService.ActiveCalls, so the call is
		// tracked before the observer hears of it.
		SipCall call = new SipCall(this, prm.getCallId());
		SipObserver.notifyIncomingCall(call);
	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) 
	{
		System.out.println("======== Incoming pager ======== ");
		System.out.println("From \t\t: " + prm.getFromUri());
		System.out.println("To\t\t\t: " + prm.getToUri());
		System.out.println("Contact\t\t: " + prm.getContactUri());
		System.out.println("Mimetype\t: " + prm.getContentType());
		System.out.println("Body\t\t: " + prm.getMsgBody());
	}
}
