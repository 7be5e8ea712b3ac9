/*
 * Decides whether a server's X.509 certificate chain is accepted during a TLS handshake. The
 * constructor picks one trust store file and loads its certificates once into trustedCertificates.
 * checkServerTrusted walks the chain from index 0. It accepts as soon as an element equals one of
 * four embedded PEM certificates or is signed by a loaded certificate; otherwise it checks the
 * element against the next one and moves on. A last pass checks the top element's signature
 * against each loaded certificate, and every failure or exception ends in a CertificateException.
 * checkClientTrusted only prints issuer names, and getAcceptedIssuers returns the loaded array.
 */
package com.alrero.backup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

public class RelaxedX509TrustManager implements CertVerifier, X509TrustManager {
	/**
	 * Set once by the constructor and read by checkServerTrusted and getAcceptedIssuers. It is
	 * null when no trust file was found, the chosen file does not exist, or loading it threw.
	 */
	private X509Certificate[] trustedCertificates = null;
	/**
	 * Joins the lines of the embedded PEM texts before they are parsed.
	 */
	private static String lineSeparator = System.getProperty("line.separator");

	/** Extra CA certificates, base64 encoded, trusted beside the key stores; none are built in. */
	private static final String[] encodedCertificates = new String[0];

	/**
	 * Chooses the trust file in this order: the javax.net.ssl.trustStore property, then
	 * lib/security/jssecacerts under java.home, then lib/security/cacerts. With none of them
	 * present, trustFile stays null and loadCACertificates returns null.
	 */
	public RelaxedX509TrustManager() {
		File trustFile = null;
		final String trustPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
		final String cacertPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
		
		String tmpPath = null;
		// A set property wins even if its path does not exist; no fallback happens then, and
		// loadCACertificates returns null for the missing file.
		if ((tmpPath = System.getProperty("javax.net.ssl.trustStore")) != null) {
			trustFile = new File(tmpPath);
		} else if ((new File(trustPath)).exists()) {
			trustFile = new File(trustPath);
		} else if ((new File(cacertPath)).exists()) {
			trustFile = new File(cacertPath);
		}
		
		trustedCertificates = loadCACertificates(trustFile);
	}
	
	/**
	 * Rejects nothing: it prints each certificate's issuer name, and a null chain skips the loop
	 * entirely.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) {
		for (int i = 0; cert != null && i < cert.length; i++) {
			X509Certificate certificate = cert[i];
			Principal issuer = certificate.getIssuerDN();
			String issuerName = issuer.getName();
			System.out.println("[RelaxedX509TrustManagerJVM14.checkClientTrusted]" +
					"[Certificate]" + issuerName);
		}
	}
	
	/**
	 * Scans the chain from the first element upward and stops at the first element that is
	 * accepted. Elements after that one are not validity-checked or verified.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		boolean verifyResult = false;
		try {
			// Built-in CA certificates
			X509Certificate legacyCACertificate = getLegacyCACertificate();
			// The four embedded certificates are parsed again on every call; a parse failure lands
			// in the outer catch and rejects the chain.
			X509Certificate caCertificate = getCACertificate();
			X509Certificate ca2Certificate = getCA2Certificate();
			X509Certificate rootCAG3Certificate = getRootCAG3Certificate();
			
			for (int i = 0; chain != null && i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// afcDebug gates the per-certificate trace of issuer, subject and validity dates.
				if (afcDebug) {
					Principal issuer = cert.getIssuerDN();
					String issuerName = issuer.getName();
					System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]" +
							"CertNumber: " + (i+1) + " out of " + chain.length +
							", Issuer:" + issuerName +
							", Cert Name:" + cert.getSubjectDN().toString());
					System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]" +
							"Cert NotBefore: " + cert.getNotBefore().toString());
					System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]" +
							"Cert NotAfter: " + cert.getNotAfter().toString());
				}
				
				// An expired or not-yet-valid element throws here, and the outer catch turns that
				// into a rejection, even if a later element would have matched.
				cert.checkValidity();
				
				// Accept the chain if it contains one of the built-in CA certificates
				if (cert.equals(ca2Certificate)) {
					if (afcDebug) {
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by VendorCA2");
					}
					verifyResult = true;
				} else if (cert.equals(caCertificate)) {
					if (afcDebug) {
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by VendorCA");
					}
					verifyResult = true;
				} else if (cert.equals(legacyCACertificate)) {
					if (afcDebug) {
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by LegacyCA");
					}
					verifyResult = true;
				} else if (cert.equals(rootCAG3Certificate)) {
					if (afcDebug) {
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by VendorRootCAG3");
					}
					verifyResult = true;
				} 
				
				// Not one of the embedded certificates, so the element is tried against each
				// loaded trust store certificate. verify throws when the signature does not match
				// that certificate's public key.
				if (verifyResult == false) {
					// Verify the certificate against the trusted keystore certificates
					for (int j = 0; trustedCertificates != null && j < trustedCertificates.length; j++) {
						X509Certificate ca = trustedCertificates[j];
						if (debug) {
							Principal subject = ca.getIssuerDN();
							String subjectName = subject.getName();
							System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[InternalCertificate]" + subjectName);
						}

						if (debug) {
							System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[KeyStoreCertificate] Check certificate with trusted CA Certificate: " + ca.getIssuerDN().toString());
						}
						// If the CA signed the certificate, then we are ok
						try {
							cert.verify(ca.getPublicKey());
							if (afcDebug) {
								System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
										"[KeyStoreCertificate] Signed by trusted CA public key: " + ca.getIssuerDN().toString());
							}
							verifyResult = true;
							// The first trusted key that verifies the element is enough; the
							// remaining trusted certificates are not tried.
							break;
						} catch (Exception e) {
							// Continue the process
							if (debug) {
								System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
										"[KeyStoreCertificate]Cert '" + cert + "' does not match");
							}
							// A failed verify against one trusted key is expected, so it moves on
							// to the next key instead of rejecting the chain.
							continue;
						}
					}
				}

				// Acceptance of any element ends the scan of the chain at once.
				if (verifyResult == true) {
					break;
				} else {
					// Check with the next certificate in the chain-of-trust
					if (debug) {
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
								"[Certificate] SubjectDN=" + cert.getSubjectDN().toString());
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
								"[Certificate] IssuerDN=" + cert.getIssuerDN().toString());
						System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
								"[Certificate] PublicKey=" + cert.getPublicKey().toString());
					}
					// In case this is not the top level CA
					// Ensure the cert in the next level signed it
					if (i < chain.length - 1) {
						// Example with chain [leaf, intermediate, root]: at i=0 the leaf matches
						// nothing. The intermediate must report getBasicConstraints() >= 0 (CA) or
						// be an embedded certificate. The leaf must then verify against the
						// intermediate's key, and the scan moves on to i=1.
						X509Certificate parentCert = chain[i+1];
						if (parentCert.getBasicConstraints() < 0 && !parentCert.equals(caCertificate)
								&& !parentCert.equals(legacyCACertificate) && !parentCert.equals(ca2Certificate)
								&& !parentCert.equals(rootCAG3Certificate)) {
							// getBasicConstraints returns -1 for a certificate that is not a CA.
							throw new CertificateException("Issuer certificate is not a CA: " + parentCert.getSubjectDN());
						}
						// A signature mismatch throws here and rejects the whole chain through the
						// outer catch. The top element (i = length - 1) has no parent, so no such
						// check is made for it.
						cert.verify(parentCert.getPublicKey());
					}
				}
			}
			// Last chance: the top element's to-be-signed bytes and signature are checked against
			// each trusted public key using its own signature algorithm name.
			if (verifyResult == false) {
				if (chain != null) {
					// check top level certificate again, try add by top level certificate only
					X509Certificate cert = chain[chain.length - 1];
					String algName = cert.getSigAlgName();
					byte[] tobeverified = cert.getTBSCertificate();
					byte[] sig = cert.getSignature();
					// An algorithm name the installed providers do not support throws
					// NoSuchAlgorithmException, which the outer catch turns into a rejection.
					Signature signature = Signature.getInstance(algName);
					for (X509Certificate ca : trustedCertificates) {
						try {
							// initVerify resets the Signature object, so one instance can be
							// reused for every trusted key in turn.
							signature.initVerify(ca.getPublicKey());
							signature.update(tobeverified);
							if (signature.verify(sig) == true) {
								verifyResult = true;
								break;
							}
						} catch (Throwable e) {
							if (debug) {
								e.printStackTrace();
							}
							continue;
						}
					}
				}
			}
		} catch (Exception e) {
			// The message lists every chain element's full toString output. It is printed only
			// when debug is set, but it is always thrown.
			String msg = "[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
					" Exception=" + e.getMessage() + ".";
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				msg = msg + " Certificate[" + i + "]='" + cert.toString() + "'";
			}
			
			if (debug) {
				System.out.println(msg);
			}
			
			throw new CertificateException(msg);
		}
		
		// Reached when nothing threw but no element was accepted by any of the three checks.
		if (verifyResult == false) {
			String msg = "[RelaxedX509TrustManagerJVM14.checkServerTrusted] Cannot find a valid CA.";
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				msg = msg + " Certificate[" + i + "]='" + cert.toString() + "'";
			}
			
			if (debug) {
				System.out.println(msg);
			}
			
			throw new CertificateException(msg);
		}
	}
	
	/**
	 * Returns the same array the constructor loaded, not a copy; it is null when no trust store
	 * was loaded.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustedCertificates;
	}
	
	/**
	 * Parses the embedded PEM text into a new certificate object on each call. checkServerTrusted
	 * compares chain elements to it for equality and also accepts it as the parent of an element.
	 */
	public static X509Certificate getRootCAG3Certificate() throws CertificateException, java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException {
		final String rootCAG3Pem =
				"-----BEGIN CERTIFICATE-----" + lineSeparator +
				"MIIFJTCCAw2gAwIBAgICEAEwDQYJKoZIhvcNAQENBQAwgdMxCzAJBgNVBAYTAkNO" + lineSeparator +
				"MRgwFgYDVQQIEw9Ib25nIEtvbmcgKFNBUikxEjAQBgNVBAcTCUhvbmcgS29uZzEh" + lineSeparator +
				"MB8GA1UEChMYQWhzYXkgU3lzdGVtIENvcnBvcmF0aW9uMSYwJAYDVQQLEx1JbmZv" + lineSeparator +
				"cm1hdGlvbiBTeXN0ZW0gRGVwYXJ0bWVudDEuMCwGA1UEAxMlQWhzYXkgU3lzdGVt" + lineSeparator +
				"IENvcnBvcmF0aW9uIFJvb3QgQ0EgLSBHMzEbMBkGCSqGSIb3DQEJARYMY2FAYWhz" + lineSeparator +
				"YXkuY29tMB4XDTE0MDkyNTA0MzkyMFoXDTE3MDkyNDA0MzkyMFowgYcxCzAJBgNV" + lineSeparator +
				"BAYTAkNOMRgwFgYDVQQIEw9Ib25nIEtvbmcgKFNBUikxITAfBgNVBAoTGEFoc2F5" + lineSeparator +
				"IFN5c3RlbSBDb3Jwb3JhdGlvbjEmMCQGA1UECxMdSW5mb3JtYXRpb24gU3lzdGVt" + lineSeparator +
				"IERlcGFydG1lbnQxEzARBgNVBAMTCk5vdCBTZWN1cmUwggEiMA0GCSqGSIb3DQEB" + lineSeparator +
				"AQUAA4IBDwAwggEKAoIBAQCTCmJumlpJlNFvIty2H/U+jg1l9k4qnFTzT7f0oVyG" + lineSeparator +
				"kSlqwlDmNwElRD7IEI3NeHSICFKANBI2RcI6BQ8jsQLt33gNdBTzDkGxWURIOTAZ" + lineSeparator +
				"TLTZPIRaLsmblq9ZgFDzr7nnrvaXiyHiW7RW3Pi+e0r9ZoiuDTk4R05CM/xXCU1I" + lineSeparator +
				"qD1GTnfsfmsFJzytSE4jCOA8HQlwxYeMrvyTHXRQyfauWoEPbCJFRO/cDhgTprJM" + lineSeparator +
				"qGxS8m8R6ZrYlBgtCucUwFDWYo5ITLX0wouVXUFDT8KxYWUkR0dX0ToYde5eMa9w" + lineSeparator +
				"wSi4OJyb6JiPLMlnaeAL8m4gliB+qO3jNGAVVzHvWN9PAgMBAAGjTTBLMAkGA1Ud" + lineSeparator +
				"EwQCMAAwHQYDVR0OBBYEFNfmBuhT5eNvxQLZSnYEBWS4bXivMB8GA1UdIwQYMBaA" + lineSeparator +
				"FA/w5ccDyxswW4Q3K8Twcb+qtclkMA0GCSqGSIb3DQEBDQUAA4ICAQC1uR+K2AK7" + lineSeparator +
				"F40xtdRTXze0zc8GXYHwQfh1+jqNMejX/w4fNulHIVcTZrbLoABzVM0IjjXvi9MK" + lineSeparator +
				"0Re8D+wp3ZRqxpPXhZi21LOCTPcshaJhvShu78j8yi8oXJTCuZB/F6v6B+7HNgz0" + lineSeparator +
				"pc8ed6Fs1dokWmQFw/RqR70QHBnSc5n9+nyQPj/x7z9ihiCK5pHbSxJgNAJvqGj/" + lineSeparator +
				"R5lp542fnvyEIYsCBN4LPCWMrY17SUV0d+n7OtpbyX1FPGACtX3xho1sg3yLRXJm" + lineSeparator +
				"BRXOD1NrjEDnif4OpCmc0L2ubE4a/hXVNCt7lslqWrrSPGnpJXpGxcNbNNS1fCMk" + lineSeparator +
				"4812eShhogGL+Qm0L0joXAOsN9/SEtXw06EMDc80LKm2pCnlV0V9DkYgdBRzkEOj" + lineSeparator +
				"hya2CookeElaDIR4EkT5HMBE8zq9I8e6lq+WA3ydzHONDDBytYpJAg4O/LFkSWcY" + lineSeparator +
				"heSwmsQnKAdT71wG3DCkrpIumBmuf+CbLKuq5LKn7fmkjFN/4xnCTkn6Li+KzSID" + lineSeparator +
				"nrOKgJeFXNPtNh6H/hkDDR2p1kqCNyvRYtCgSvZvobxzlZL+t4VDyFR31nVR1hlK" + lineSeparator +
				"+qIG+pQq/G1Hr/v6zmlMpwelVuDWpE6HbsB6JmWylW6f+q3vxtCfT6X39U/97Vj7" + lineSeparator +
				"egdgMmqFECYEmWfF7LkXt+gTssMBw4+mjw==" + lineSeparator +
				"-----END CERTIFICATE-----";
		
		X509Certificate cert = parseCertificate(rootCAG3Pem);
		return cert;
	}
	
	/**
	 * Same pattern as getRootCAG3Certificate: a new certificate object parsed from its own
	 * embedded PEM text on each call, used for the equality and parent checks in
	 * checkServerTrusted.
	 */
	public static X509Certificate getCA2Certificate() throws CertificateException, java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException {
		final String ca2Pem =
				"-----BEGIN CERTIFICATE-----" + lineSeparator +
				"MIIFdTCCBF2gAwIBAgIJAPfGm56PTA9mMA0GCSqGSIb3DQEBCwUAMIHWMQswCQYD" + lineSeparator +
				"VQQGEwJDTjEYMBYGA1UECBMPSG9uZyBLb25nIChTQVIpMRIwEAYDVQQHEwlIb25n" + lineSeparator +
				"IEtvbmcxKTAnBgNVBAoTIEFoc2F5IFN5c3RlbSBDb3Jwb3JhdGlvbiBMaW1pdGVk" + lineSeparator +
				"MSYwJAYDVQQLEx1JbmZvcm1hdGlvbiBTeXN0ZW0gRGVwYXJ0bWVudDEpMCcGA1UE" + lineSeparator +
				"AxMgQWhzYXkgU3lzdGVtIENvcnBvcmF0aW9uIExpbWl0ZWQxGzAZBgkqhkiG9w0B" + lineSeparator +
				"CQEWDGNhQGFoc2F5LmNvbTAeFw0xNDA0MDQwMDQ2MjhaFw0yNDA0MDEwMDQ2Mjha" + lineSeparator +
				"MIHWMQswCQYDVQQGEwJDTjEYMBYGA1UECBMPSG9uZyBLb25nIChTQVIpMRIwEAYD" + lineSeparator +
				"VQQHEwlIb25nIEtvbmcxKTAnBgNVBAoTIEFoc2F5IFN5c3RlbSBDb3Jwb3JhdGlv" + lineSeparator +
				"biBMaW1pdGVkMSYwJAYDVQQLEx1JbmZvcm1hdGlvbiBTeXN0ZW0gRGVwYXJ0bWVu" + lineSeparator +
				"dDEpMCcGA1UEAxMgQWhzYXkgU3lzdGVtIENvcnBvcmF0aW9uIExpbWl0ZWQxGzAZ" + lineSeparator +
				"BgkqhkiG9w0BCQEWDGNhQGFoc2F5LmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEP" + lineSeparator +
				"ADCCAQoCggEBAKp+QTUwWH6+jB/0O4SrWOWBop0KJ8t3/Voqynmz2W1dS2WeTxXI" + lineSeparator +
				"R7VUbP8FVwZn9Egs64WknKPYHd0kOxKm36MD3HUkah47aUxKgIcaTPaRNF5M1nFJ" + lineSeparator +
				"jzvT2Be/BrtZAAnQZ8hE8l7KGWrCpPbmKMeoSZyG7Qwtc2QR6D2jZ/4yhYgXRzws" + lineSeparator +
				"FCvjV/sPindTg0EwqtD95HlB/0LjBglhp8JVSz4v9P2uNsCnl1LQtJrNbd/lp01Y" + lineSeparator +
				"U5teOjC2ScHc7g9onXJPTuR6LOH2FuYIbcrXGmnsIDdtcBkCdzMnxRf6jqeIPX8M" + lineSeparator +
				"eDu4+P4BTz55qIHQQekcsMp48+dIQl/gxw8CAwEAAaOCAUIwggE+MB0GA1UdDgQW" + lineSeparator +
				"BBTPzxaB34/BqK7LYkYab9PHfLAsKDCCAQ0GA1UdIwSCAQQwggEAgBTPzxaB34/B" + lineSeparator +
				"qK7LYkYab9PHfLAsKKGB3KSB2TCB1jELMAkGA1UEBhMCQ04xGDAWBgNVBAgTD0hv" + lineSeparator +
				"bmcgS29uZyAoU0FSKTESMBAGA1UEBxMJSG9uZyBLb25nMSkwJwYDVQQKEyBBaHNh" + lineSeparator +
				"eSBTeXN0ZW0gQ29ycG9yYXRpb24gTGltaXRlZDEmMCQGA1UECxMdSW5mb3JtYXRp" + lineSeparator +
				"b24gU3lzdGVtIERlcGFydG1lbnQxKTAnBgNVBAMTIEFoc2F5IFN5c3RlbSBDb3Jw" + lineSeparator +
				"b3JhdGlvbiBMaW1pdGVkMRswGQYJKoZIhvcNAQkBFgxjYUBhaHNheS5jb22CCQD3" + lineSeparator +
				"xpuej0wPZjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBQuR7iCP0S" + lineSeparator +
				"HaZbkgdR6naGXuDDy59FtBqWID2vgH0G2prpvcTlSc93eo3c9c3oAhkncCe/2HqS" + lineSeparator +
				"QahOuwRAB1HTlbSfvg6Ky7HpadCKrlSYmggnPz6dAtlbZjXhqamBmB5F6wpmKpdh" + lineSeparator +
				"qWWPjZeKAVmWxdMocpwqWgNMIx6ZHdfyFf21kmyJMB/qMdGqryX4fmzUHg5OL+As" + lineSeparator +
				"vTD65/R5sTHrHg5OcBsfgCMU+1hmaEcRQLqDXyG6PYcd4EimxRa+YJUzZawbZ+e4" + lineSeparator +
				"tVZYBYlvaivFHdqb7i3N0nAamJOSlX0ZzwXt+Hogw9HKCiEWPXtGP2zEH8kvJ3yc" + lineSeparator +
				"1vebAQJfy3o9" + lineSeparator +
				"-----END CERTIFICATE-----";
		
		X509Certificate cert = parseCertificate(ca2Pem);
		return cert;
	}
	
	/**
	 * Same pattern: its embedded PEM text is parsed afresh on each call, and the result is one of
	 * the four certificates checkServerTrusted accepts by equality.
	 */
	public static X509Certificate getCACertificate() throws CertificateException, java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException {
		final String caPem =
				"-----BEGIN CERTIFICATE-----" + lineSeparator +
				"MIIEADCCAugCAQAwDQYJKoZIhvcNAQEEBQAwgcUxCzAJBgNVBAYTAkNOMRYwFAYD" + lineSeparator +
				"VQQIEw1Ib25nIEtvbmcgU0FSMRIwEAYDVQQHEwlIb25nIEtvbmcxJjAkBgNVBAoT" + lineSeparator +
				"HUFoc2F5IFN5c3RlbXMgQ29ycG9yYXRpb24gTHRkMR4wHAYDVQQLExVDZXJ0aWZp" + lineSeparator +
				"Y2F0ZSBBdXRob3JpdHkxJTAjBgNVBAMTHEFoc2F5IFN5c3RlbXMgQ29ycG9yYXRp" + lineSeparator +
				"b24gQ0ExGzAZBgkqhkiG9w0BCQEWDGNhQGFoc2F5LmNvbTAeFw0wODA1MTUwNDM0" + lineSeparator +
				"MzhaFw0xODA1MTMwNDM0MzhaMIHFMQswCQYDVQQGEwJDTjEWMBQGA1UECBMNSG9u" + lineSeparator +
				"ZyBLb25nIFNBUjESMBAGA1UEBxMJSG9uZyBLb25nMSYwJAYDVQQKEx1BaHNheSBT" + lineSeparator +
				"eXN0ZW1zIENvcnBvcmF0aW9uIEx0ZDEeMBwGA1UECxMVQ2VydGlmaWNhdGUgQXV0" + lineSeparator +
				"aG9yaXR5MSUwIwYDVQQDExxBaHNheSBTeXN0ZW1zIENvcnBvcmF0aW9uIENBMRsw" + lineSeparator +
				"GQYJKoZIhvcNAQkBFgxjYUBhaHNheS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IB" + lineSeparator +
				"DwAwggEKAoIBAQDWAocnXllGSmyJkj6rhWUYJDQ5Rc5vo1b59eoIJK+apWjwjT1J" + lineSeparator +
				"URuOmjDwdSYSgU3H8ErArXSry4C+/57tI0QCnVm8RYuGV7fNgU9bkFogF/HThUn1" + lineSeparator +
				"CqHA0XbgacU0U1FWGOy0ZDxA/zFoHl90YJO3LR5EP8qS4UQTivcbkxZlHq+QapAr" + lineSeparator +
				"HZXLfToIrFH9fuQHeZjahkAY2j4R+NCGPqm+D7t8yzw4GpFR6gJ+pZLy8/nbwC1l" + lineSeparator +
				"8gtf7eCoCVtsqoN2xFL47mcLmgLl/IzcZ5sDZ+TM42A62fQOWJolOE3BR+/sF5PF" + lineSeparator +
				"oQJZXnL87DEneswqCDrkLMcrWk5Prkyv4TkJAgMBAAEwDQYJKoZIhvcNAQEEBQAD" + lineSeparator +
				"ggEBADlpSYYh9kaJzoO2oD8f1EkdCMrkrmSZ8OhcB0xgQmXl+JK/AncwT1zvkEB6" + lineSeparator +
				"uiCfR6TWLwCspDQHCg2SnvwrFy792MG7TvI3YJMG5Lxi0uiQgnIu8ivGhZV8jBkB" + lineSeparator +
				"vHCSWibCOr5tq65JtIPQJDHXJ+tOQ2gNF7UMPcfcL+OkJxi5AedvCEoLpCl+CpZ5" + lineSeparator +
				"n0FQ8zEtXZY66e6gj+0Asm74HnpoYOU3oRoNgbbdLnlcIEAYUfSv30mXIzkCMSZZ" + lineSeparator +
				"EyrO9J7oADjpzVWIkz8PbK4U57DT80JnDsWDUeZpVa/F0u6WMWTZIoV6NqjZ/IJU" + lineSeparator +
				"UmbO2uvCBjb1q/BGcMvKP483NoU=" + lineSeparator +
				"-----END CERTIFICATE-----";
		
		X509Certificate cert = parseCertificate(caPem);
		return cert;
	}
	
	/**
	 * Same pattern: returns a freshly parsed copy of its embedded PEM text, the fourth certificate
	 * checkServerTrusted accepts by equality or as a parent.
	 */
	public static X509Certificate getLegacyCACertificate() throws CertificateException, java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException {
		final String legacyCAPem =
				"-----BEGIN CERTIFICATE-----" + lineSeparator +
				"MIID8TCCA1qgAwIBAgIBADANBgkqhkiG9w0BAQQFADCBsjELMAkGA1UEBhMCQ04x" + lineSeparator +
				"FjAUBgNVBAgTDUhvbmcgS29uZyBTQVIxEjAQBgNVBAcTCUhvbmcgS29uZzEhMB8G" + lineSeparator +
				"A1UEChMYTGVic2hhbWEgQ29tcGFueSBMaW1pdGVkMR4wHAYDVQQLExVDZXJ0aWZp" + lineSeparator +
				"Y2F0ZSBBdXRob3JpdHkxFDASBgNVBAMTC0xlYnNoYW1hIENBMR4wHAYJKoZIhvcN" + lineSeparator +
				"AQkBFg9jYUBsZWJzaGFtYS5jb20wHhcNMDEwNjI4MDIzMzU1WhcNMjgxMTEzMDIz" + lineSeparator +
				"MzU1WjCBsjELMAkGA1UEBhMCQ04xFjAUBgNVBAgTDUhvbmcgS29uZyBTQVIxEjAQ" + lineSeparator +
				"BgNVBAcTCUhvbmcgS29uZzEhMB8GA1UEChMYTGVic2hhbWEgQ29tcGFueSBMaW1p" + lineSeparator +
				"dGVkMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxFDASBgNVBAMTC0xl" + lineSeparator +
				"YnNoYW1hIENBMR4wHAYJKoZIhvcNAQkBFg9jYUBsZWJzaGFtYS5jb20wgZ8wDQYJ" + lineSeparator +
				"KoZIhvcNAQEBBQADgY0AMIGJAoGBAOkxLHEXv5BeA7UGEUXms8/Nf+6yZk7GW+qg" + lineSeparator +
				"HyHJkkN+52lSpquSF1XNr770KOQYagIfo0f1kNBs63ilTCrtLg3S8PX6en0Gg4rK" + lineSeparator +
				"AK5I751WUf3vi2QbJ7UrCNKAdfDSBp8k2uzFpMPGhKtMLg38mzUAnOz32tUejN4n" + lineSeparator +
				"5TtiC6yvAgMBAAGjggETMIIBDzAdBgNVHQ4EFgQUvUW/XCQcdgPP0umHSSrhdQdv" + lineSeparator +
				"1Ycwgd8GA1UdIwSB1zCB1IAUvUW/XCQcdgPP0umHSSrhdQdv1YehgbikgbUwgbIx" + lineSeparator +
				"CzAJBgNVBAYTAkNOMRYwFAYDVQQIEw1Ib25nIEtvbmcgU0FSMRIwEAYDVQQHEwlI" + lineSeparator +
				"b25nIEtvbmcxITAfBgNVBAoTGExlYnNoYW1hIENvbXBhbnkgTGltaXRlZDEeMBwG" + lineSeparator +
				"A1UECxMVQ2VydGlmaWNhdGUgQXV0aG9yaXR5MRQwEgYDVQQDEwtMZWJzaGFtYSBD" + lineSeparator +
				"QTEeMBwGCSqGSIb3DQEJARYPY2FAbGVic2hhbWEuY29tggEAMAwGA1UdEwQFMAMB" + lineSeparator +
				"Af8wDQYJKoZIhvcNAQEEBQADgYEACXXUKwJwdfy0LES4+ZtSyogSRhcu6rukrA+n" + lineSeparator +
				"+r5UIDP20EXFQVFKoKJksabI+6ibXEBgu151Znljm8YB0kupErVy3tsS7W8nstH2" + lineSeparator +
				"bmDeurTGNtbeFnO4FahIOZw56lYuVx/hR5pcbjTEhzTgteIzcEduq5cLHmJMvthZ" + lineSeparator +
				"cL7Xogw=" + lineSeparator +
				"-----END CERTIFICATE-----";
		
		X509Certificate cert = parseCertificate(legacyCAPem);
		return cert;
	}
	
	/**
	 * Reads a single PEM or DER certificate; malformed text throws CertificateException to the
	 * caller.
	 */
	private static X509Certificate parseCertificate(String certificate) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X509");
		// getBytes uses the platform default charset, which suffices for the ASCII-only PEM text
		// passed here.
		X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
		return cert;
	}
	
	/**
	 * Collects certificates from encodedCertificates and from every trust entry of the trust file,
	 * without duplicates. It returns null for a null or missing file, and also when any step
	 * throws, because cacerts is assigned only after the list is complete.
	 */
	private static X509Certificate[] loadCACertificates(File trustFile) {
		// Read the built-in and the java CA certificates
		if (trustFile == null || !trustFile.exists()) {
			return null;
		}
		
		ArrayList<X509Certificate> list = null;
		X509Certificate[] cacerts = null;
		try {
			// The capacity of 128 is only a starting size; the list grows as needed.
			list = new ArrayList<X509Certificate>(128);
			
			final String os = System.getProperty("os.name");
			System.getProperty("os.version");
			
			if (debug) {
				System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] OS using: " + os);
			}
			
			// Add KeyStoreType
			final HashSet<KeyStore> keyStoreSet = new HashSet<KeyStore>();
			// A JKS keystore is always used to read the trust file.
			final KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStoreSet.add(keyStore);
			// On an OS name starting with "Apple" and a Java version not starting with "1.4", a
			// KeychainStore instance is added as well. Both keystores then load the same trust
			// file.
			if ((SystemInfo.osName.startsWith("Apple")) &&
					(!SystemInfo.javaVersion.startsWith("1.4"))) {
				// Mac OSX Java 1.4 hasNOT KeychainStore
				keyStoreSet.add(KeyStore.getInstance("KeychainStore"));
			}
			if (debug) {
				System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] total keystore loaded: " + keyStoreSet.size());
			}
			
			// Each entry is decoded with LineCommandUtil.decode and parsed as X.509. With the
			// current empty array this loop adds nothing.
			for (int i=0; i < encodedCertificates.length; i++) {
				String certificate = encodedCertificates[i];
				CertificateFactory factory = CertificateFactory.getInstance("X509");
				byte[] certData = LineCommandUtil.decode(certificate);
				X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certData));
				list.add(cert);
			}
			
			// Load the certificates of the trust store file
			for (KeyStore keystore : keyStoreSet) {
				// Prepare a temporary keystore
				InputStream is = new FileInputStream(trustFile);
				try {
					// A null password loads the store without supplying an integrity password. If
					// this throws, the finally block still closes the stream and the outer catch
					// makes the method return null.
					keystore.load(is, null);
				} finally {
					is.close();
				}
				
				// Get all root certificate of CA
				Enumeration<String> aliases = keystore.aliases();
				while (aliases.hasMoreElements()) {
					// For a key entry getCertificate returns the first certificate of its chain.
					// The cast fails for non-X.509 entries, and that exception also leads to a
					// null result.
					X509Certificate ca = (X509Certificate) keystore.getCertificate((String) aliases.nextElement());
					// contains uses equals, so a certificate read by both keystores or stored
					// under two aliases is kept once. Example: 150 aliases holding 140 distinct
					// certificates give 140 entries.
					if (!list.contains(ca)) {
						list.add(ca);
					}
				}
			}
			
			// Copies the list into the array kept by the caller as trustedCertificates.
			cacerts = new X509Certificate[list.size()];
			for (int i=0; i < list.size(); i++) {
				cacerts[i] = (X509Certificate) list.get(i);
			}
			
			if (debug) {
				System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] total certs loaded: " + list.size());
			}
		} catch (Exception e) {
			// trustFile is non-null here because null was rejected at the start.
			System.err.println("[RelaxedX509TrustManagerJVM14.loadCACerts]" +
					" Could not load java cacerts file '" + trustFile.toString() +
					"' Error='" + e.getMessage() + "'");
		}
		return cacerts;
	}
}
