// Stand-in for the pjsua2 SIP engine: one digest credential of an account.
package org.pjsip.pjsua2;

public class AuthCredInfo {
	final String scheme, realm, username, data;
	final int dataType;

	public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.dataType = dataType;
		this.data = data;
	}

	/** Frees the native copy; the Java object keeps nothing else. */
	public void delete() {}
}
