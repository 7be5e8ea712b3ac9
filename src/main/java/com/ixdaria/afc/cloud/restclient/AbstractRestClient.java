/*
 * Builds Jersey HTTP clients on the Apache HttpClient 4 backend, and holds the endpoint, account
 * and access token used by its subclasses. The static createHttpClient sets up JSON POJO mapping,
 * multipart writing, an optional proxy, a pooling connection manager and an https scheme whose
 * trust and hostname checks come from the certificates in the access info. getAccessToken returns
 * the cached token, but first calls the overridable fetchToken under the instance lock when the
 * token is missing or about to expire. setToken and setTokenExpiry store a new token and its
 * expiry.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.CertificateHostnameVerifier;
import com.ixdaria.afc.cloud.CertificateTrustManager;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.client.apache4.ApacheHttpClient4;
import com.sun.jersey.client.apache4.config.DefaultApacheHttpClient4Config;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import com.ixdaria.afc.util.LogUtil;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;

public abstract class AbstractRestClient implements CloudConstants, TokenProvider
{
	private String endpoint, accountId, sessionId, token;
	private volatile boolean refreshing;
	/**
	 * Null means no expiry is known, and getAccessToken then refreshes only when the token itself
	 * is null.
	 */
	private Date tokenExpiry;
	
	public AbstractRestClient( String endpoint, String accountId, String token )
	{
		this.endpoint = endpoint;
		this.accountId = accountId;
		this.token = token;
		this.tokenExpiry = null;
		this.refreshing = false;
	}
	
	public final String getEndpoint()
	{
		return endpoint;
	}
	
	public final String getAccountId()
	{
		return accountId;
	}
	
	/**
	 * With the expiry 40 s away the cached token is returned, and with it 20 s away fetchToken
	 * runs; the expiry is not changed here, so it stays as last set through setTokenExpiry.
	 */
	public final String getAccessToken()
	{
		// get the session token if it's about to expire (30 seconds away)
		if ( ( tokenExpiry == null ? token == null : tokenExpiry.before( new Date( System.currentTimeMillis() + 30000 ) ) ) )
			synchronized ( this )
			{
				// A thread that finds a refresh under way waits in 200 ms steps until the flag
				// clears; an interrupt ends the wait, and the thread returns whatever token is
				// stored.
				if ( !refreshing )
					try
					{
						refreshing = true;
						token = fetchToken();
					}
					finally
					{
						// Cleared in finally, so an exception from fetchToken does not leave the
						// flag set for later callers.
						refreshing = false;
					}
				else
					try { while ( refreshing ) wait( 200 ); } catch ( InterruptedException e ) {}
			}
		
		return token;
	}

	protected final void setSessionId( String s )
	{
		sessionId = s;
	}

	public final void setToken( String s )
	{
		token = s;
	}
	
	public final void setTokenExpiry( Date n )
	{
		tokenExpiry = n;
	}
	
	/**
	 * Returns the stored token unchanged; an override can obtain a new one, and getAccessToken
	 * stores whatever it returns.
	 */
	protected String fetchToken() 
	{
		return token;
	}
	
	/**
	 * Each call builds a new client with its own connection pool and TLS setup, and fails with
	 * CloudException on an unparsable proxy port or a TLS setup error.
	 */
	public static Client createHttpClient( final BaseAccessInfo accessInfo ) throws CloudException
	{
		if ( debugEnabled )
			System.out.println( MessageFormat.format( "{0}[RestStorageService.getHttpClient]  Creating Apache Client ...", LogUtil.getLogPrefix() ) );

		try
		{
			final ClientConfig config = new DefaultApacheHttpClient4Config();
			config.getClasses().add( MultiPartWriter.class );
			config.getFeatures().put( JSONConfiguration.FEATURE_POJO_MAPPING, true );

			final Map<String, Object> prop = config.getProperties();

			ProxyInfo proxyInfo = accessInfo.getProxyInfo();
			if ( proxyInfo != null )
			{
				final String sProxyHost = proxyInfo.getHost();

				final String sProxyPort = proxyInfo.getPort();
				int nProxyPort;
				try { nProxyPort = Integer.parseInt( sProxyPort ); }
				catch ( final NumberFormatException e ) { throw new CloudException( "[RestStorageService.getHttpClient] Invalid sProxyPort='" + sProxyPort + "'", e ); }
				prop.put( "com.sun.jersey.impl.client.httpclient.proxyURI", "http://" + sProxyHost + ":" + nProxyPort );

				final String sProxyUsername = proxyInfo.getUserName();
				// A null or empty user name removes the property rather than storing an empty
				// value, and the password below follows the same rule.
				if ( sProxyUsername != null && !"".equals( sProxyUsername ) )
					prop.put( "com.sun.jersey.impl.client.httpclient.proxyUsername", sProxyUsername );
				else
					prop.remove( "com.sun.jersey.impl.client.httpclient.proxyUsername" );

				final String sProxyPassword = proxyInfo.getPassword();
				if ( sProxyPassword != null && !"".equals( sProxyPassword ) )
					prop.put( "com.sun.jersey.impl.client.httpclient.proxyPassword", sProxyPassword );
				else
					prop.remove( "com.sun.jersey.impl.client.httpclient.proxyPassword" );
			}

			//--- set up a pooling connection manager for the Apache client handler

			final PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
			// Passing the manager through the properties makes the client built below use this
			// pool, so the https scheme registered on it later applies to its requests.
			prop.put( "com.sun.jersey.impl.client.httpclient.connectionManager", connectionManager );

			final ArrayList certificates = accessInfo.getCertificates();
			final CertificateTrustManager trustManager = new CertificateTrustManager( certificates );
			// make the trust manager available through the client properties
			prop.put( "com.ixdaria.afc.cloud.RelaxedTrustManager", trustManager );

			final SSLContext sslContext = SSLContext.getInstance( "TLS" );
			
			CertificateTrustManager[] trustManagers = new CertificateTrustManager[] { trustManager };
			sslContext.init( null, trustManagers, random );

			final CertificateHostnameVerifier hostnameVerifier = new CertificateHostnameVerifier( certificates );
			final ParameterizedSslSocketFactory sslSocketFactory = new ParameterizedSslSocketFactory( sslContext, hostnameVerifier, trustManagers );
			final Scheme https = new Scheme( "https", 443, sslSocketFactory );
			connectionManager.getSchemeRegistry().register( https );

			final HttpParams params = new SyncBasicHttpParams();
			DefaultHttpClient.setDefaultHttpParams( params );
			// Expect: 100-continue lets the server refuse a request before its body is sent.
			params.setBooleanParameter( HttpProtocolParams.USE_EXPECT_CONTINUE, true );
			prop.put( "com.sun.jersey.impl.client.httpclient.httpParams", params );

			final ApacheHttpClient4 httpClient = ApacheHttpClient4.create( config );
			// Both timeouts are in milliseconds: 60 s to read and 10 s to connect.
			httpClient.setReadTimeout( 60000 );
			httpClient.setConnectTimeout( 10000 );

			// The cast requires the handler's underlying client to be an AbstractHttpClient, or a
			// ClassCastException escapes.
			final AbstractHttpClient c = ( AbstractHttpClient ) httpClient.getClientHandler().getHttpClient();
			// disable automatic request retries
			c.setHttpRequestRetryHandler( new DefaultHttpRequestRetryHandler( 0, false ) );

			return httpClient;
		}
		catch ( final NoSuchAlgorithmException e )
		{
			throw new CloudException( "[RestStorageService.getHttpClient] Unexpected NoSuchAlgorithmException", e );
		}
		catch ( final KeyManagementException e )
		{
			throw new CloudException( "[RestStorageService.getHttpClient] Unexpected KeyManagementException", e );
		}
	}
}
