package com.EvtaLia;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * One saved account of pjsua2.json: wraps the pjsua2 AccountConfig that SipObserver.init adds.
 */
public class SipAccountConfig
{
	public AccountConfig accCfg = new AccountConfig();

	/**
	 * Reads one account from the "accounts" array; each call consumes one element, so
	 * loadConfig's hasUnread loop ends after the last account. Read errors reach the caller.
	 */
	public void readObject(ContainerNode node) throws Exception
	{
		accCfg.readObject(node);
	}
}
