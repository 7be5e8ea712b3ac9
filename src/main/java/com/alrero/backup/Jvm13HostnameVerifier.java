/*
 * Matches a host name against the peer certificate chain of an SSL session, using the older
 * javax.security.cert certificates. matchCertificate tests each certificate's lowercased subject
 * DN for an exact "cn=<host>" component via hasRdn, and failing that a wildcard CN via
 * matchWildcard. The first match ends the loop and any exception yields false. The instance verify
 * method rejects every host.
 */
package com.alrero.backup;

import com.sun.net.ssl.HostnameVerifier;

import java.security.Principal;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public final class Jvm13HostnameVerifier
  implements CertVerifier, HostnameVerifier
{
  /**
   * bSunVM is true when the java.vendor property starts with "Sun"; both are read once at class
   * load.
   */
  private static String vendor = System.getProperty("java.vendor");
  private static boolean bSunVM = vendor.startsWith("Sun");
  private static String line = System.getProperty("line.separator");

  public final boolean verify(String sHostName, String session)
  {
    return false;
  }

  public static boolean matchCertificate(String sHostName, SSLSession SSLSession)
  {
    boolean bCertMatch = false;
    if (SSLSession == null) {
      return false;
    }
    if (afcDebug) {
      System.out.println("[HostnameVerifierJVM13.verify] sHostName=" + sHostName + " SSLSession=" + SSLSession.toString() + " Host=" + SSLSession.getPeerHost());
    }

    try
    {
      X509Certificate[] certs = SSLSession.getPeerCertificateChain();

      if ((certs != null) && (certs.length > 0)) {
        String reqName = "CN=" + sHostName;
        String reqNameLower = reqName.toLowerCase(Locale.US);
        int iIdx = -1;
        for (int i = 0; i < certs.length; i++)
        {
          if (debug) {
            System.out.println("[HostnameVerifierJVM13.verify] SubjectDN=" + certs[i].getSubjectDN().toString());

            System.out.println("[HostnameVerifierJVM13.verify] IssuerDN=" + certs[i].getIssuerDN().toString());

            System.out.println("[HostnameVerifierJVM13.verify] PublicKey=" + certs[i].getPublicKey().toString());
          }

          Principal issuerDN_Principle = certs[i].getIssuerDN();
          String issuerDN = issuerDN_Principle.getName();

          String subjectDN_toString = certs[i].getSubjectDN().toString();
          String subjectDN = subjectDN_toString.toLowerCase(Locale.US);

          // Position of a wildcard in the subject, -1 if none; only then is the wildcard path
          // below tried.
          iIdx = subjectDN.indexOf("*");
          if (afcDebug) {
            System.out.println("[HostnameVerifierJVM13.verify]Wildcard char starts at : " + iIdx);
          }

          // Certificates issued by one of the known CAs are accepted when the hostname matches
          boolean bKnownCA = "EmailAddress=ca@legacy-vendor.example, CN=Legacy Vendor CA, OU=Certificate Authority, O=Legacy Vendor Inc, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(issuerDN) || "EmailAddress=ca@vendor.example, CN=Vendor CA, OU=Certificate Authority, O=Vendor Inc, L=Hong Kong, ST=Hong Kong SAR, C=CN"
        .equalsIgnoreCase(issuerDN);

          if (bKnownCA && hasRdn(subjectDN, reqNameLower))
          {
            bCertMatch = true;
            break;
          }

          if (hasRdn(subjectDN, reqNameLower)) {
            if (afcDebug) {
              System.out.println("[HostnameVerifierJVM13.verify]Match the hostname on the cert");
            }
            bCertMatch = true;
            break;
          }if (iIdx >= 0)
          {
            // The wildcard domain runs from just after '*' to the first comma of the DN, or to its
            // end, e.g. "cn=*.example.com, o=x" gives ".example.com".
            int iDotIdx = subjectDN.indexOf(",");
            if (debug) {
              System.out.println("[HostnameVerifierJVM13.verify]Wildcard char ends Idx: " + iDotIdx);
            }

            String wildCardDomain = "";

            if (iDotIdx < 0) {
              wildCardDomain = subjectDN.substring(iIdx + 1);
            } else {
              wildCardDomain = subjectDN.substring(iIdx + 1, iDotIdx);
            }
            if (afcDebug) {
              System.out.println("[HostnameVerifierJVM13.verify]Wildcard Domain" + wildCardDomain);

              System.out.println("[HostnameVerifierJVM13.verify]SubjectDN: " + subjectDN);
            }

            if (matchWildcard(subjectDN, reqNameLower, wildCardDomain)) {
              if (afcDebug) {
                System.out.println("[HostnameVerifierJVM13.verify]Match the hostname on the cert");
              }
              bCertMatch = true;
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      if (afcDebug) {
        e.printStackTrace();
      }
      bCertMatch = false;
    }

    return bCertMatch;
  }

  /**
   * Splits the DN on commas and compares each trimmed component exactly, so
   * "cn=host.example.com.other" does not match "cn=host.example.com".
   */
  private static boolean hasRdn(String dn, String rdn)
  {
    StringTokenizer st = new StringTokenizer(dn, ",");
    while (st.hasMoreTokens()) {
      if (st.nextToken().trim().equals(rdn)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matchWildcard(String subjectDN, String reqNameLower, String wildCardDomain)
  {
    if (wildCardDomain.length() < 2 || wildCardDomain.charAt(0) != '.' || !reqNameLower.endsWith(wildCardDomain) || !hasRdn(subjectDN, "cn=*" + wildCardDomain)) {
      return false;
    }
    String label = reqNameLower.substring(3, reqNameLower.length() - wildCardDomain.length());
    return label.length() > 0 && label.indexOf('.') < 0;
  }
}
