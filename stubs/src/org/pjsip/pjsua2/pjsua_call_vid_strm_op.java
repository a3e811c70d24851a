// Stand-in for the pjsua2 SIP engine: operations on a call's video stream.
package org.pjsip.pjsua2;

public enum pjsua_call_vid_strm_op {
	PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, PJSUA_CALL_VID_STRM_START_TRANSMIT, PJSUA_CALL_VID_STRM_SEND_KEYFRAME
}
