/*
 * Decides whether a TLS peer is accepted by checking its certificate chain against a set of public
 * keys. verifyPeerKeys walks the session's peer certificates from the first one outward and checks
 * that each one is signed by the next. It accepts as soon as a certificate in that unbroken run
 * verifies against any given key.
 */
package com.alrero.backup;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

public final class CertChainVerifier implements CertVerifier {
    public CertChainVerifier() {
    }

    public static boolean verifyPeerKeys(PublicKey pubKeys[], SSLSession session) {
        if (debugEnabled)
            System.out.println("[CAVerifier.verify] Start");
        // With no keys there is nothing to check, so the peer is accepted; a null session with
        // keys is rejected.
        if (pubKeys == null || pubKeys.length == 0)
            return true;
        if (session == null)
            return false;
        boolean verified = false;
        try {
            Certificate certs[] = session.getPeerCertificates();
            if (certs == null || certs.length <= 0)
                return false;
            // accept when a peer certificate linked to the leaf is signed by one of the given keys
            for (int x = 0; x < certs.length; x++) {
                X509Certificate xc = (X509Certificate) certs[x];
                // Index 0 has no predecessor. Each later certificate must have signed the one
                // before it, or the search ends with verified still false.
                if (x > 0) {
                    try {
                        ((X509Certificate) certs[x - 1]).verify(xc.getPublicKey());
                    } catch (Exception e) {
                        if (debugEnabled)
                            e.printStackTrace();
                        break;
                    }
                }
                for (int i = 0; i < pubKeys.length; i++) {
                    try {
                        xc.verify(pubKeys[i]);
                        verified = true;
                        break;
                    } catch (Exception e) {
                        if (debugEnabled)
                            e.printStackTrace();
                    }
                }

                if (verified)
                    break;
            }

            if (debugEnabled) {
                if (!verified)
                    System.out.println("[CAVerifier.verify] Public Key mismatch");
                System.out.println("[CAVerifier.verify] End");
            }
            return verified;
        } catch (Exception e) {
            if (debugEnabled)
                e.printStackTrace();
        }
        // Reached when getPeerCertificates throws, for example for a peer whose identity was not
        // verified, or when a certificate is not X.509 and a cast fails.
        return false;
    }
}
