// Stand-in for the pjsua2 SIP engine: states of one call medium.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status { PJSUA_CALL_MEDIA_ACTIVE, PJSUA_CALL_MEDIA_REMOTE_HOLD }
