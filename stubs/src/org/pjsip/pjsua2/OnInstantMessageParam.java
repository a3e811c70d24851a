// Stand-in for the pjsua2 SIP engine: an incoming SIP MESSAGE given to Account.onInstantMessage.
package org.pjsip.pjsua2;

/**
 * Holds only the five message texts; unlike pjsua2, it gives no received rdata.
 */
public class OnInstantMessageParam {
	private final String fromUri, toUri, contactUri, contentType, msgBody;

	OnInstantMessageParam(String fromUri, String toUri, String contactUri, String contentType, String msgBody) {
		this.fromUri = fromUri;
		this.toUri = toUri;
		this.contactUri = contactUri;
		this.contentType = contentType;
		this.msgBody = msgBody;
	}

	public String getFromUri() { return fromUri; }

	public String getToUri() { return toUri; }

	public String getContactUri() { return contactUri; }

	public String getContentType() { return contentType; }

	public String getMsgBody() { return msgBody; }
}
