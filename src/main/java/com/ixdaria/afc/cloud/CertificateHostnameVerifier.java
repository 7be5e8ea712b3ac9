/*
 * Checks that a server certificate fits the host name, but lets a fixed list of trusted
 * certificates pass even when the names differ. The socket and session forms fetch the peer chain
 * and hand its first certificate to verify(host, X509Certificate). That method skips the name
 * check for a certificate equal to one in the list and otherwise defers to Apache's
 * StrictHostnameVerifier. The name-array form runs the strict check first and, when it fails,
 * accepts names that exactly match a trusted certificate's.
 */
package com.ixdaria.afc.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public final class CertificateHostnameVerifier implements X509HostnameVerifier
{
	private StrictHostnameVerifier strictVerifier = new StrictHostnameVerifier();
	private ArrayList<X509Certificate> trustedCerts;
	
	public CertificateHostnameVerifier(final ArrayList<X509Certificate> trustedCerts)
	{
		// Keeps the caller's list itself rather than a copy, so certificates added to it later are
		// honoured by every verify call.
		this.trustedCerts = trustedCerts;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session)
	{
		try
		{
			Certificate[] certs = session.getPeerCertificates();
			verify(hostname, (X509Certificate)certs[0]);
			return true;
		}
		catch (SSLException e)
		{
		    // getPeerCertificates throws SSLPeerUnverifiedException, a subclass of SSLException,
		    // so a peer with no verified certificates lands here too.
		    return false;
		}
		
	}
	
	@Override
	public final void verify(String host, SSLSocket ssl) throws IOException
	{
		if (host == null)
			throw new NullPointerException("host to verify is null");
		
		SSLSession session = ssl.getSession();
		if (session == null)
		{
			// With no session yet, reading available() gives the socket a chance to set one up,
			// and startHandshake is the fallback if it is still null.
			InputStream in = ssl.getInputStream();
			in.available();
			
			session = ssl.getSession();
			if (session == null)
			{
				ssl.startHandshake();
				session = ssl.getSession();
			}
		}
		
		Certificate[] certs = session.getPeerCertificates();
		verify(host, (X509Certificate)certs[0]);
	}
	
	@Override
	public final void verify(String host, X509Certificate cert) throws SSLException
	{
		if (trustedCerts.contains(cert))
			return;
		
		strictVerifier.verify(host, cert);
	}

	@Override
	public final void verify(String host, String[] commonNames, String[] subjectAlts) throws SSLException
	{
		try
		{
			strictVerifier.verify(host, commonNames, subjectAlts);
			return;
		}
		catch (SSLException e)
		{
			// accept names that belong to one of the trusted certificates
			for (X509Certificate cert : trustedCerts)
			{
				String[] cns = AbstractVerifier.getCNs(cert);
				String[] subjs = AbstractVerifier.getDNSSubjectAlts(cert);
				// Arrays.equals compares element by element in order, so {"a","b"} against
				// {"b","a"} fails, while two null arrays count as equal.
				if ((Arrays.equals(commonNames, cns)) && (Arrays.equals(subjectAlts, subjs)))
					return;
			}
			
			throw e;
		}
	}
}
