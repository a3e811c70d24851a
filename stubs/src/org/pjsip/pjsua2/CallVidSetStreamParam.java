// Stand-in for the pjsua2 SIP engine: parameters of Call.vidSetStream (-1 = first video medium).
package org.pjsip.pjsua2;

public class CallVidSetStreamParam {
	int medIdx = -1;
	private int capDev = -1;

	public void setMedIdx(int medIdx) { this.medIdx = medIdx; }

	public void setCapDev(int capDev) { this.capDev = capDev; }

	public int getCapDev() { return capDev; }
}
