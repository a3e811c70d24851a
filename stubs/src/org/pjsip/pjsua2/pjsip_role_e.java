// Stand-in for the pjsua2 SIP engine: which side of a call this end is (UAC placed it, UAS received it).
package org.pjsip.pjsua2;

public enum pjsip_role_e { PJSIP_ROLE_UAC, PJSIP_ROLE_UAS }
