// Stand-in for the pjsua2 SIP engine: a media port of a call.
package org.pjsip.pjsua2;

public class Media {
	Media() {}
}
