/*
 * Sends one POST request per call to the client's base URL over HttpURLConnection, with the
 * operation name and client version as request headers. For HTTPS, a hostname verifier accepts
 * hosts listed in trustedHosts and passes every other host to the platform default check. When the
 * client is secure, the connection also gets a socket factory backed by the bundled-CA trust
 * manager. Callers pass RequestComplement objects that add to the request before it is sent and
 * read the response after it succeeds.
 */
package anas.chat.client;

import com.AnasX509TrustManager;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public abstract class GenericHttpServletClient extends ClientBase {
	private boolean securityInitialized;
	/**
	 * Connect timeout in milliseconds, set just before the response code is read.
	 */
	static final int HTTP_URL_CONNECTION_TIMEOUT=30000;
	protected final static String CLIENT_VERSION = "ver", OPERAION = "opr",
			RETURN_VALUE = "retval";

	public GenericHttpServletClient(String baseUrl, boolean secure,
			boolean uncerifiedSsl) throws URISyntaxException {
		super(baseUrl, secure, uncerifiedSsl);
	}

	public GenericHttpServletClient(String baseUrl, boolean secure)
			throws URISyntaxException {
		super(baseUrl, secure, false);
	}

	public GenericHttpServletClient(String baseUrl) throws URISyntaxException {
		super(baseUrl, false, false);
	}

	/**
	 * Compared case-insensitively with the TLS hostname. Null entries are skipped, and a null
	 * array leaves only the default verifier.
	 */
	String[] trustedHosts;

	public String[] getTrustedHosts() {
		return trustedHosts;
	}

	public void setTrustedHosts(String[] trustedHosts) {
		this.trustedHosts = trustedHosts;
	}

	protected void setDefaultSSLSocketFactory(HttpsURLConnection connection)
			throws NoSuchAlgorithmException, KeyManagementException {

		// Trust manager that only accepts certificates signed by the bundled CA
		TrustManager[] trustAllCerts = new TrustManager[] { new AnasX509TrustManager() };

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new SecureRandom());
		connection.setSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Throws when the HTTP status is not 200 or the retval header is a nonzero number. The
	 * connection is disconnected on every path, so postComplement must finish reading before it
	 * returns.
	 */
	protected void sendRequest(String operation, boolean doInput,
			boolean doOutput, RequestComplement preComplement,
			RequestComplement postComplement, FileServerClient fileServerClient) throws Exception {
		URL url = new URL(getQualifiedBaseUrl());

		if (url.getProtocol().toLowerCase().equals("https")) {
			if (isSecure() && !securityInitialized) {
				securityInitialized = true;
			}
		}

		Exception ex_ = null;
		HttpURLConnection connection = null;
		int response = 0;
		try {
			connection = (HttpURLConnection) url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection)
						.setHostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String hostname,
									SSLSession session) {
								String[] trustedHosts = getTrustedHosts();
								if (trustedHosts != null) {
									for (int i = 0; i < trustedHosts.length; i++) {
										if (trustedHosts[i] != null
												&& trustedHosts[i]
														.equalsIgnoreCase(hostname)) {
											return true;
										}
									}
								}
								// hosts outside the trusted list get the standard check
								return HttpsURLConnection.getDefaultHostnameVerifier()
										.verify(hostname, session);
							}
						});
				if (isSecure()) {
					setDefaultSSLSocketFactory((HttpsURLConnection) connection);
				}
			}
			connection.setRequestMethod("POST");
			connection.setDoInput(doInput);
			connection.setDoOutput(doOutput);
			connection.setUseCaches(false);

			connection.setRequestProperty(OPERAION, operation);
			connection.setRequestProperty(CLIENT_VERSION, String.valueOf(getClientVersion()));
			if (preComplement != null) {
				// Runs before getResponseCode, the call that actually sends the request, so
				// headers or body written here still go out.
				preComplement.complementRequest(connection, fileServerClient);
			}
			
			connection.setConnectTimeout(HTTP_URL_CONNECTION_TIMEOUT);
			response = connection.getResponseCode();
			// A missing retval header counts as 0, and a non-numeric one makes parseInt throw
			// NumberFormatException. Example: status 200 with retval "5" throws "Service error
			// code: 5".
			String returnValueString = connection.getHeaderField(RETURN_VALUE);
			int returnValue = 0;
			if (returnValueString != null) {
				returnValue = Integer.parseInt(returnValueString);
			}
			if (returnValue != 0) {
				ex_ = new Exception(String.format("Service error code: %s",
						returnValueString));
			}
			// The response message becomes the exception text and any service error becomes its
			// cause. For example, status 500 with retval "5" throws the server's message caused by
			// "Service error code: 5".
			if (response != HttpURLConnection.HTTP_OK) {
				throw new Exception(connection.getResponseMessage(), ex_);
			}
			if (ex_ != null) {
				throw ex_;
			}
			if (postComplement != null) {
				postComplement.complementRequest(connection, fileServerClient);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
