// Stand-in for the pjsua2 SIP engine: parameters of a video codec (its encoding format).
package org.pjsip.pjsua2;

public class VidCodecParam {
	private MediaFormatVideo encFmt = new MediaFormatVideo();

	public MediaFormatVideo getEncFmt() { return encFmt; }

	public void setEncFmt(MediaFormatVideo encFmt) { this.encFmt = encFmt; }
}
