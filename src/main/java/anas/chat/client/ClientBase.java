/*
 * Holds the connection settings shared by the service clients: the raw base URL, a qualified form
 * read by subclasses, and the compression and secure flags. The qualified URL is only derived
 * inside setBaseUrl, so changing autoCorrectUrl alone does not update it.
 */
package anas.chat.client;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class ClientBase {

	private String baseUrl;
	private String qualifiedBaseUrl;
	private boolean compression;
	private boolean secure;
	
	public ClientBase(String baseUrl) throws URISyntaxException {
		this(baseUrl, false);
	}
	
	public ClientBase(String baseUrl, boolean compression) throws URISyntaxException {
		this(baseUrl, compression, false);
	}
	
	/**
	 * setBaseUrl runs while autoCorrectUrl is still false, so the URL passed here is stored
	 * unchanged as the qualified URL; only later setBaseUrl calls are normalized.
	 */
	public ClientBase(String baseUrl, boolean compression, boolean secure) throws URISyntaxException {
		setBaseUrl(baseUrl);
		setCompression(compression);
		setSecure(secure);
		setAutoCorrectUrl(true);
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) throws URISyntaxException {
		this.baseUrl = baseUrl;
		if(isAutoCorrectUrl()) {
			this.qualifiedBaseUrl = TrimEnd(baseUrl, "/") + "/";
			this.qualifiedBaseUrl = new URI(this.qualifiedBaseUrl).normalize().toString();
		}
		else 
			this.qualifiedBaseUrl = baseUrl;
	}
	protected String getQualifiedBaseUrl() {
		return qualifiedBaseUrl;
	}
	
	public boolean isCompression() {
		return compression;
	}
	public void setCompression(boolean compression) {
		this.compression = compression;
	}
	
	public boolean isSecure() {
		return secure;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	private boolean autoCorrectUrl;
	public boolean isAutoCorrectUrl() {
		return autoCorrectUrl;
	}
	public void setAutoCorrectUrl(boolean autoCorrectUrl) {
		this.autoCorrectUrl = autoCorrectUrl;
	}
	
	/**
	 * Removes every repeated trailing occurrence of trim, not just one; a null or empty str or
	 * trim is returned unchanged.
	 */
	public static String TrimEnd(String str, String trim) {
		if(str == null || str.length() == 0 || trim == null || trim.length() == 0)
			return str;
		while(str.endsWith(trim))
			str = str.substring(0, str.length() - trim.length());
		return str;
	}
	
	public int getClientVersion() {
		return 1;
	}
	
}
