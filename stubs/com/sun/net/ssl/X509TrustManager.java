package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the X.509 trust manager of the old JSSE package, which this JDK no longer has;
 * SSLContext hands it on to javax.net.ssl.
 */
public interface X509TrustManager extends TrustManager {
	boolean isClientTrusted(X509Certificate[] chain);

	boolean isServerTrusted(X509Certificate[] chain);

	X509Certificate[] getAcceptedIssuers();
}
