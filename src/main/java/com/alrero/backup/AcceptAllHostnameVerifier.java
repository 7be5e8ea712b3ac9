package com.alrero.backup;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * <pre>
 * HTTPS hostname verifier that will accept all hostnames.
 * </pre>
 **/
final class AcceptAllHostnameVerifier implements HostnameVerifier
{
	public final boolean verify(String urlHostName, SSLSession sslSession)
	{
		return true;
	}
}
