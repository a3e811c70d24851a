// Stand-in for the pjsua2 SIP engine: media settings of an account (SRTP).
package org.pjsip.pjsua2;

public class AccountMediaConfig {
	int srtpSecureSignaling = 1;
	pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;

	public void setSrtpSecureSignaling(int value) { srtpSecureSignaling = value; }

	public void setSrtpUse(pjmedia_srtp_use use) { srtpUse = use; }
}
