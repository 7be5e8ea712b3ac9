/*
 * Apache HttpClient SSL socket factory that applies one fixed set of SSLParameters to every socket
 * it prepares. The parameters come from a ParameterizedSocketFactory built over the same trust
 * managers that were given to the TLS context.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CertificateTrustManager;
import com.alrero.backup.ParameterizedSocketFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

final class ParameterizedSslSocketFactory extends SSLSocketFactory
{
	private CertificateTrustManager[] trustManagers;
	private ParameterizedSocketFactory sslConfig;
	private SSLParameters sslParameters;

	@SuppressWarnings( "deprecation" )
	ParameterizedSslSocketFactory( final SSLContext sslContext,
								   final X509HostnameVerifier hostnameVerifier,
								   final CertificateTrustManager[] trustManagers
	)
	{
		super( sslContext, hostnameVerifier );
		this.trustManagers = trustManagers;
		this.sslConfig = new ParameterizedSocketFactory( null, this.trustManagers );
		// Read once here, so every socket this factory prepares shares the same parameters object.
		this.sslParameters = sslConfig.getParameters();
	}

	@Override
	protected final void prepareSocket( final SSLSocket socket )
	{
		socket.setSSLParameters( sslParameters );
	}
}
