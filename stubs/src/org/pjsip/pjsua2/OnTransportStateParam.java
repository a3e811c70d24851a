// Stand-in for the pjsua2 SIP engine: the parameter of the onTransportState callback (a TLS or TCP connection came up).
package org.pjsip.pjsua2;

public class OnTransportStateParam {
	OnTransportStateParam() {}
}
