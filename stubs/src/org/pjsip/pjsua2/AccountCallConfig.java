// Stand-in for the pjsua2 SIP engine: call settings of an account (session timer).
package org.pjsip.pjsua2;

public class AccountCallConfig {
	long timerSessExpiresSec = 1800;
	long timerMinSESec = 90;

	public void setTimerSessExpiresSec(long sec) { timerSessExpiresSec = sec; }

	public void setTimerMinSESec(long sec) { timerMinSESec = sec; }
}
