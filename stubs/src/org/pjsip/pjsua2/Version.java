// Stand-in for the pjsua2 SIP engine: the library version.
package org.pjsip.pjsua2;

public class Version {
	public String getFull() { return "2.0-standin"; }
}
