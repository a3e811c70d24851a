// Stand-in for the pjsua2 SIP engine: registration settings of an account.
package org.pjsip.pjsua2;

public class AccountRegConfig {
	String registrarUri = "";
	long timeoutSec = 300;
	long retryIntervalSec;

	public void setRegistrarUri(String registrarUri) { this.registrarUri = registrarUri; }

	public void setTimeoutSec(long timeoutSec) { this.timeoutSec = timeoutSec; }

	public void setRetryIntervalSec(long retryIntervalSec) { this.retryIntervalSec = retryIntervalSec; }
}
