/*
 * Builds Apache HttpClient instances whose https scheme uses a TLS context backed by the shared
 * bundled-CA trust manager. getHttpsClient registers that socket factory for port 443 in the given
 * client's scheme registry. It then wraps the same connection manager and parameters in a new
 * DefaultHttpClient.
 */
package com;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public abstract class AnasWebserviceClient {
	static TrustManager x509TrustManager = new AnasX509TrustManager();
	/**
	 * Socket factory that hands socket creation to its own SSLContext rather than the keystore
	 * given to the parent constructor.
	 */
	static class ExSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public ExSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			sslContext.init(null, new TrustManager[] { x509TrustManager }, null);
		}

		public ExSSLSocketFactory(SSLContext context)
				throws KeyManagementException, NoSuchAlgorithmException,
				KeyStoreException, UnrecoverableKeyException {
			// The null keystore only satisfies the parent constructor; sockets come from the
			// supplied context.
			super((KeyStore) null);
			this.sslContext = context;
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	public static HttpClient getHttpsClient(HttpClient client) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");

			ctx.init(null, new TrustManager[] { x509TrustManager }, null);
			SSLSocketFactory ssf = new ExSSLSocketFactory(ctx);
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, 443));
			// The 60000 ms connect timeout is set on the original client's parameters, which are
			// then passed to the new client.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);
			return new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
			return null;
		}
	}

	public static void initialize() {
	}
}
