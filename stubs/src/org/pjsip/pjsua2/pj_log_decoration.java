// Stand-in for the pjsua2 SIP engine: log decoration flags (bits of LogConfig's decor).
package org.pjsip.pjsua2;

public enum pj_log_decoration {
	PJ_LOG_HAS_NEWLINE(128), PJ_LOG_HAS_CR(256);

	private final int value;

	pj_log_decoration(int value) { this.value = value; }

	public int swigValue() { return value; }
}
