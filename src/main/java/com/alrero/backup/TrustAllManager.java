package com.alrero.backup;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * <pre>
 * HTTPS trust manager that will trust all certificates.
 * </pre>
 **/
final class TrustAllManager implements X509TrustManager
{
	public final void checkClientTrusted(X509Certificate[] cert, String s)
	{
	}

	public final void checkServerTrusted(X509Certificate[] cert, String s)
	{
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
