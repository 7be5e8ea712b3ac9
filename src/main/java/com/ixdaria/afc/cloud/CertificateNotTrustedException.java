package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;

/**
 * Cloud service used a Secure Socket Layer (SSL) connection but the certificate is not trusted.
 */
public final class CertificateNotTrustedException extends CloudFatalException
{
	private X509Certificate certificate;

	public CertificateNotTrustedException(X509Certificate certificate, Throwable cause)
	{
		// A null certificate is reported as "null" in the message instead of failing on
		// getSubjectDN().
		super("[CloudException.CertificateNotTrustedExpt] " + (certificate == null? "null" : certificate.getSubjectDN()), cause);
		this.certificate = certificate;
	}

	/**
	 * Get the certificate that's not trusted
	 *
	 * @return an X509 certificate
	 */
	public final X509Certificate getCertificate()
	{
		return certificate;
	}

}
