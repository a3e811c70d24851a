// Stand-in for the pjsua2 SIP engine: settings of a SIP account. readObject reads the
// "AccountConfig" container: {"idUri": text, "registrarUri": text, "timeoutSec": n,
// "authCreds": [{"realm": text, "username": text, "data": text}]}, each optional.
package org.pjsip.pjsua2;

import org.json.JSONArray;

/**
 * readObject reads only identity, registrar, expiry and credentials, whereas pjsua2's reads every
 * account setting.
 */
public class AccountConfig {
	String idUri = "";
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();
	private final AccountNatConfig natConfig = new AccountNatConfig();
	private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
	private AccountVideoConfig videoConfig = new AccountVideoConfig();
	private final AccountCallConfig callConfig = new AccountCallConfig();

	public void setIdUri(String idUri) { this.idUri = idUri; }

	public AccountRegConfig getRegConfig() { return regConfig; }

	public AccountSipConfig getSipConfig() { return sipConfig; }

	public AccountNatConfig getNatConfig() { return natConfig; }

	public AccountMediaConfig getMediaConfig() { return mediaConfig; }

	public AccountVideoConfig getVideoConfig() { return videoConfig; }

	public void setVideoConfig(AccountVideoConfig videoConfig) { this.videoConfig = videoConfig; }

	public AccountCallConfig getCallConfig() { return callConfig; }

	public void readObject(ContainerNode node) throws Exception {
		ContainerNode c = node.readContainer("AccountConfig");
		idUri = c.readString("idUri", idUri);
		regConfig.registrarUri = c.readString("registrarUri", regConfig.registrarUri);
		regConfig.timeoutSec = c.readNumber("timeoutSec", regConfig.timeoutSec);
		ContainerNode creds = c.readArray("authCreds");
		while (creds.hasUnread()) {
			ContainerNode cred = creds.readContainer("AuthCredInfo");
			// Scheme and data type are fixed to digest and 0 here, whereas pjsua2 reads both from
			// each entry.
			sipConfig.getAuthCreds().add(new AuthCredInfo("digest", cred.readString("realm", "*"),
					cred.readString("username", ""), 0, cred.readString("data", "")));
		}
	}
}
