// Stand-in for the pjsua2 SIP engine: SRTP use settings of an account.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use { PJMEDIA_SRTP_DISABLED, PJMEDIA_SRTP_OPTIONAL, PJMEDIA_SRTP_MANDATORY }
