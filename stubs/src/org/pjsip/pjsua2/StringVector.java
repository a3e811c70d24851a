// Stand-in for the pjsua2 SIP engine: a list of strings (an account's proxies).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
	final List<String> items = new ArrayList<String>();

	public void clear() { items.clear(); }
}
