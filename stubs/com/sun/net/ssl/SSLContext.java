package com.sun.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the SSL context of the old JSSE package, which this JDK no longer has: it hands on
 * to javax.net.ssl.SSLContext, with each old X509TrustManager adapted to the new interface.
 */
public class SSLContext {
	private final javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance("SSL".equals(protocol) ? "TLS" : protocol));
	}

	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
		javax.net.ssl.TrustManager[] adapted = null;
		if (trustManagers != null) {
			adapted = new javax.net.ssl.TrustManager[trustManagers.length];
			for (int i = 0; i < trustManagers.length; i++) {
				final X509TrustManager old = (X509TrustManager) trustManagers[i];
				adapted[i] = new javax.net.ssl.X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						if (!old.isClientTrusted(chain))
							throw new CertificateException("client certificate not trusted");
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						if (!old.isServerTrusted(chain))
							throw new CertificateException("server certificate not trusted");
					}

					public X509Certificate[] getAcceptedIssuers() {
						return old.getAcceptedIssuers();
					}
				};
			}
		}
		context.init(keyManagers, adapted, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
