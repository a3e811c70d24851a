// Stand-in for the pjsua2 SIP engine: a video format (size, frame rate, bit rate).
package org.pjsip.pjsua2;

public class MediaFormatVideo {
	long width = 352, height = 288, fpsNum = 15, fpsDenum = 1, maxBps = 256000;

	public void setWidth(long width) { this.width = width; }

	public void setHeight(long height) { this.height = height; }

	public void setFpsNum(long fpsNum) { this.fpsNum = fpsNum; }

	public void setFpsDenum(long fpsDenum) { this.fpsDenum = fpsDenum; }

	public void setMaxBps(long maxBps) { this.maxBps = maxBps; }
}
