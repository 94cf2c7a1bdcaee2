/*
 * Stand-in for org.apache.commons.httpclient.contrib.ssl.SelfsignedOKX509TrustManager, a class of
 * the commons-httpclient 3.x "contrib" sources that was never published to Maven Central.
 * A trust manager that accepts a self-signed server certificate (a chain of one certificate
 * signed by its own key) and leaves every other chain to the JVM's trust manager for the given
 * key store (null: the JVM's default trust store).
 */
package org.apache.commons.httpclient.contrib.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SelfsignedOKX509TrustManager implements X509TrustManager {
	private final X509TrustManager standard;

	public SelfsignedOKX509TrustManager(KeyStore keystore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		X509TrustManager found = null;
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
			}
		}
		if (found == null) {
			throw new GeneralSecurityException("no X509TrustManager available");
		}
		standard = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standard.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain != null && chain.length == 1) {
			X509Certificate cert = chain[0];
			cert.checkValidity();
			try {
				cert.verify(cert.getPublicKey());
				return;
			} catch (GeneralSecurityException notSelfSigned) {
				// fall through to the standard check
			}
		}
		standard.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standard.getAcceptedIssuers();
	}
}
