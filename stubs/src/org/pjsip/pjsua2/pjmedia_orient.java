// Stand-in for the pjsua2 SIP engine: capture device orientations.
package org.pjsip.pjsua2;

public enum pjmedia_orient { PJMEDIA_ORIENT_ROTATE_270DEG }
