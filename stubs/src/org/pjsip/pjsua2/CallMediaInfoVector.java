// Stand-in for the pjsua2 SIP engine: the media list of a CallInfo.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
	final List<CallMediaInfo> items = new ArrayList<CallMediaInfo>();

	public int size() { return items.size(); }

	public CallMediaInfo get(int i) { return items.get(i); }
}
