/*
 * Accepts a server chain when some certificate in it is trusted and every certificate before it is
 * signed by the next one. Otherwise the decision goes to the parent trust manager. The chain is
 * recorded before checking, so getLastServerChain also shows a chain that was rejected.
 */
package com.ixdaria.afc.cloud;

import com.alrero.backup.RelaxedX509TrustManager;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public final class CertificateTrustManager extends RelaxedX509TrustManager
{
	private ArrayList<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();	
	private X509Certificate[] lastServerChain;
	
	public CertificateTrustManager(X509Certificate trustedCert)
	{
		this.trustedCerts.add(trustedCert);
	}

	public CertificateTrustManager(ArrayList<X509Certificate> trustedCerts)
	{
		this.trustedCerts.addAll(trustedCerts);
	}
	
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// save the last server chain
		this.lastServerChain = chain;
		
		for (int i = 0; i < chain.length; i++)
		{
			if (trustedCerts.contains(chain[i]) && isSignedUpTo(chain, i))
				return;
		}
		
		super.checkServerTrusted(chain, authType);
	}
	
	/**
	 * Checks each of chain[0..end-1] against its successor's public key, and end 0 gives true at
	 * once. Example: for [leaf, intermediate, root] with the intermediate trusted, end is 1 and
	 * only the leaf is verified with the intermediate's key.
	 */
	private static boolean isSignedUpTo(X509Certificate[] chain, int end)
	{
		for (int i = 0; i < end; i++)
		{
			try
			{
				chain[i].verify(chain[i + 1].getPublicKey());
			}
			catch (GeneralSecurityException e)
			{
				return false;
			}
		}
		return true;
	}
	
	public final X509Certificate[] getLastServerChain()
	{	
		return lastServerChain;
	}
}
