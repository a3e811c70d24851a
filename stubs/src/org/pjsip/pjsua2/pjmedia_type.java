// Stand-in for the pjsua2 SIP engine: kinds of call media.
package org.pjsip.pjsua2;

public enum pjmedia_type { PJMEDIA_TYPE_AUDIO, PJMEDIA_TYPE_VIDEO }
