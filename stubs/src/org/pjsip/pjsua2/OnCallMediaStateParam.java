// Stand-in for the pjsua2 SIP engine: the parameter of the onCallMediaState callback (the callback reads the state with Call.getInfo).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
	OnCallMediaStateParam() {}
}
