// Stand-in for the pjsua2 SIP engine: the credentials list of an account.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
	final List<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

	public void clear() { items.clear(); }

	/** Keeps its own copy, so the caller may delete the one it passed. */
	public void add(AuthCredInfo x) {
		items.add(new AuthCredInfo(x.scheme, x.realm, x.username, x.dataType, x.data));
	}
}
