// Stand-in for the pjsua2 SIP engine: the video devices; keeps each capture device's orientation.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class VidDevManager {
	final Map<Integer, pjmedia_orient> orientations = new HashMap<Integer, pjmedia_orient>();

	VidDevManager() {}

	public void setCaptureOrient(int dev_id, pjmedia_orient orient, boolean keep) throws Exception {
		orientations.put(dev_id, orient);
	}
}
