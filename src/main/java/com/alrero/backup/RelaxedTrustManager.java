/*
 * Decides whether a server's certificate chain is accepted, using the CA certificates from the JVM
 * trust store together with two issuer names written into the code. The constructor finds the
 * store file and loadKeyStore copies its certificates into acceptedIssuers; isServerTrusted then
 * checks each chain against those keys and names. isClientTrusted accepts every chain.
 */
package com.alrero.backup;

import com.sun.net.ssl.X509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class RelaxedTrustManager implements CertVerifier, X509TrustManager {
    private X509Certificate[] acceptedIssuers;

    static {
        System.getProperty("line.separator");
    }

    public RelaxedTrustManager() {
        File file;
        this.acceptedIssuers = null;
        String property = System.getProperty("java.home");
        String str = property + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
        String str2 = property + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
        // The store file is chosen in this order: the javax.net.ssl.trustStore property, then
        // jssecacerts under java.home, then cacerts. If none exists the file is null and
        // acceptedIssuers stays null.
        property = System.getProperty("javax.net.ssl.trustStore");
        if (property != null) {
            file = new File(property);
        } else if (new File(str).exists()) {
            file = new File(str);
        } else {
            file = new File(str2).exists() ? new File(str2) : null;
        }
        loadKeyStore(file);
    }

    public final boolean isClientTrusted(X509Certificate[] x509CertificateArr) {
        return true;
    }

    public final boolean isServerTrusted(X509Certificate[] x509CertificateArr) {
        // trustedByStore becomes true once any certificate in the chain is found to be signed by a
        // store key; knownIssuer records whether an issuer name matches one of the two built-in
        // names.
        boolean trustedByStore = false;
        boolean knownIssuer = false;
        try {
            // A null or empty chain skips the loop and ends with both flags false, so it is
            // rejected.
            for (int index = 0; x509CertificateArr != null && index < x509CertificateArr.length; index++) {
                X509Certificate x509Certificate = x509CertificateArr[index];
                try {
                    // A certificate that has expired or is not yet valid ends the check at once
                    // with false.
                    x509Certificate.checkValidity();
                } catch (Exception e) {
                    if (DEBUG) {
                        System.out.println("[RelaxedX509TrustManagerJVM13.isServerTrusted][Certificate]Certificate has expired");
                    }
                    return false;
                }
                Principal issuerDN = x509Certificate.getIssuerDN();
                String name = issuerDN.getName();
                if (DEBUG) {
                    System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted][Certificate]").append(name).toString());
                }
                // Certificates from the built-in issuers are accepted by issuer name
                knownIssuer = "EmailAddress=ca@alpha.example, CN=Alpha CA, OU=Certificate Authority, O=Alpha Holdings Limited, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(name) || "EmailAddress=ca@beta.example, CN=Beta Group CA, OU=Certificate Authority, O=Beta Group Ltd, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(name);
                // Once one certificate has matched, the store keys are not tried against the
                // remaining certificates.
                if (!trustedByStore) {
                    int caIndex = 0;
                    while (this.acceptedIssuers != null && caIndex < this.acceptedIssuers.length) {
                        if (DEBUG_VERBOSE) {
                            System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted][InternalCertificate]").append(this.acceptedIssuers[caIndex].getIssuerDN().getName()).toString());
                        }
                        if (DEBUG_VERBOSE) {
                            System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate] Check certificate with trusted CA Certificate: ").append(this.acceptedIssuers[caIndex].getIssuerDN().toString()).toString());
                        }
                        try {
                            // verify throws if the signature does not match this store
                            // certificate's public key; the inner catch moves on to the next store
                            // entry, so only a successful verify sets the flag and leaves the
                            // loop.
                            x509Certificate.verify(this.acceptedIssuers[caIndex].getPublicKey());
                            if (DEBUG) {
                                System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate] Signed by trusted CA public key: ").append(this.acceptedIssuers[caIndex].getIssuerDN().toString()).toString());
                            }
                            trustedByStore = true;
                            break;
                        } catch (Exception e) {
                            if (DEBUG_VERBOSE) {
                                System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate]Cert '").append(x509Certificate).append("' does not match").toString());
                            }
                            caIndex++;
                        }
                    }
                }
                // Each certificate must be signed by the key of the one after it in the array; a
                // break in that link throws to the outer catch, and the whole chain is rejected.
                if (index < x509CertificateArr.length - 1) {
                    x509Certificate.verify(x509CertificateArr[index + 1].getPublicKey());
                }
            }
        } catch (Exception e3) {
            System.out.println(new StringBuilder("[RelaxedX509TrustManagerJVM13.checkServerTrusted] Exception=").append(e3.getMessage()).append(" Chain=").append(x509CertificateArr.toString()).toString());
            return false;
        }
        // For example, a valid and properly linked chain whose last issuer is one of the built-in
        // names passes even when no store key signed any of its certificates.
        if (trustedByStore || knownIssuer) {
            return true;
        }
        return false;
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return this.acceptedIssuers;
    }

    private void loadKeyStore(File file) {
        // A missing file leaves acceptedIssuers null, so isServerTrusted can then accept a chain
        // only by issuer name.
        if (file != null && file.exists()) {
            try {
                KeyStore instance = KeyStore.getInstance("JKS");
                // A null password loads the keystore without checking its integrity. The store is
                // read as JKS whatever the file is called.
                instance.load(new FileInputStream(file), null);
                // The array is sized from the keystore's entry count and filled in alias order. If
                // loading fails the error is printed, and the array is either not yet created or
                // only partly filled.
                this.acceptedIssuers = new X509Certificate[instance.size()];
                if (instance.size() != 0) {
                    Enumeration aliases = instance.aliases();
                    int i = 0;
                    while (aliases.hasMoreElements()) {
                        this.acceptedIssuers[i] = (X509Certificate) instance.getCertificate((String) aliases.nextElement());
                        i++;
                    }
                }
            } catch (Exception e) {
                System.err.println(new StringBuilder("Could not load java cacerts file '").append(file.toString()).append("' Error='").append(e.getMessage()).append("'").toString());
            }
        }
    }
}
