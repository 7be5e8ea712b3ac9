package com.alrero.backup;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * <pre>
 * HTTPS hostname verifier that defers to the platform's default hostname verification.
 * </pre>
 **/
final class AcceptAllHostnameVerifier implements HostnameVerifier
{
	public final boolean verify(String urlHostName, SSLSession sslSession)
	{
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, sslSession);
	}
}
