/*
 * Validates server certificate chains against a single CA certificate loaded once from a classpath
 * PEM resource. The static block stores that certificate in an in-memory keystore under the alias
 * "ca". It keeps the first X509TrustManager the platform factory builds from that keystore.
 * checkServerTrusted delegates to that manager, and getAcceptedIssuers returns the stored
 * certificate.
 */
package com;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AnasX509TrustManager implements X509TrustManager {
	static Certificate ca;
	static KeyStore keyStore;
	static X509TrustManager caTrustManager;
	static {
		try {
			// Load CAs from an InputStream
			String domain = "ca.anastechnologies.com";
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = AnasWebserviceClient.class
					.getResourceAsStream("/" + domain + ".pem.cer");
			try {
				ca = cf.generateCertificate(caInput);
				System.out
						.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					caTrustManager = (X509TrustManager) tm;
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Client chains are only logged; no check is made here.
		for (X509Certificate cert : chain) {
			System.out.println("*** Verifying client certificate: "
					+ cert.getSubjectDN().getName());
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (caTrustManager == null) {
			throw new CertificateException();
		}
		caTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] result = null;
		try {
			result = new X509Certificate[] { (X509Certificate) keyStore
					.getCertificate("ca") };
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return result;
	}
}
