/*
 * Checks that an SSL session's peer certificates name the requested host. Each certificate in the
 * chain is tried in order: the four CA certificates loaded at class initialization are skipped,
 * then the lowercased subject DN is searched for an exact "cn=<host>" component, then a
 * single-label wildcard CN, then the DNS and URI subject alternative names. The first match ends
 * the search; no match, no certificates, a null session or any exception gives false.
 */
package com.alrero.backup;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class Jvm14HostnameVerifier
  implements CertVerifier, HostnameVerifier
{
  /**
   * Loaded once by the static initializer below and compared with each peer certificate by equals.
   */
  private static X509Certificate caCertA = null;
  private static X509Certificate caCertB = null;
  private static X509Certificate caCertC = null;
  private static X509Certificate caCertD = null;
  /**
   * Subject alternative name type tags for dNSName (2) and uniformResourceIdentifier (6), as
   * getSubjectAlternativeNames reports them.
   */
  private static final Integer dnsNameType = new Integer(2);
  private static final Integer uriNameType = new Integer(6);

  public final boolean verify(String sHostName, SSLSession SSLSession)
  {
    if (debug) {
      System.out.println("[HostnameVerifierJVM14.verify] Start");
    }
    boolean bCertMatch = false;
    if (SSLSession == null) {
      return false;
    }
    if (afcDebug) {
      System.out.println("[HostnameVerifierJVM14.verify] sHostName=" + sHostName + " SSLSession=" + SSLSession.toString() + " Host=" + SSLSession.getPeerHost());
    }

    try
    {
      // getPeerCertificates throws when the peer was not authenticated; that lands in the catch
      // and returns false.
      Certificate[] certs = SSLSession.getPeerCertificates();

      if ((certs != null) && (certs.length > 0))
      {
        String reqName = "CN=" + sHostName;
        String reqNameLower = reqName.toLowerCase(Locale.US);
        int iIdx = -1;

        certLoop: for (int i = 0; i < certs.length; i++)
        {
          // A certificate of any other type throws ClassCastException here and the result is
          // false.
          X509Certificate x509 = (X509Certificate)certs[i];

          if (debug)
          {
            System.out.println("[HostnameVerifierJVM14.verify] SubjectDN='" + x509.getSubjectDN().toString() + "'");

            System.out.println("[HostnameVerifierJVM14.verify] IssuerDN=" + x509.getIssuerDN().toString() + "'");

            System.out.println("[HostnameVerifierJVM14.verify] PublicKey=" + x509.getPublicKey().toString() + "'");
          }

          String subjectDN = x509.getSubjectDN().toString();
          subjectDN = subjectDN.toLowerCase(Locale.US);
          iIdx = subjectDN.indexOf("*");
          if (debug) {
            System.out.println("[HostnameVerifierJVM14.verify]Wildcard char starts at : " + iIdx);
          }

          // A bundled CA certificate in the chain does not name the host and is skipped
          boolean bKnownCA = x509.equals(caCertB) || x509.equals(caCertA) || x509.equals(caCertD) || x509.equals(caCertC);

          if (bKnownCA)
          {
            continue;
          }

          if (!containsRdn(subjectDN, reqNameLower)) {
            if (iIdx >= 0)
            {
              // The comma is searched from the '*' onward, so the domain is the text between '*'
              // and the next comma, e.g. ".example.com" from "cn=*.example.com, o=x".
              int iDotIdx = subjectDN.indexOf(",", iIdx);
              if (debug) {
                System.out.println("[HostnameVerifierJVM14.verify]Wildcard char ends Idx: " + iDotIdx);
              }

              String wildCardDomain = "";

              if (iDotIdx < 0) {
                wildCardDomain = subjectDN.substring(iIdx + 1);
              } else {
                wildCardDomain = subjectDN.substring(iIdx + 1, iDotIdx);
              }
              if (debug) {
                System.out.println("[HostnameVerifierJVM14.verify]Wildcard Domain: " + wildCardDomain);

                System.out.println("[HostnameVerifierJVM14.verify]Required Name: " + reqNameLower);
              }

              if (reqNameLower.endsWith(wildCardDomain) && subjectDN.startsWith("cn=*.", iIdx - 3)
                  && reqNameLower.substring(0, reqNameLower.length() - wildCardDomain.length()).indexOf('.') < 0) {
                bCertMatch = true;
                if (afcDebug) {
                  System.out.println("[HostnameVerifierJVM14.verify]Matched the hostname on the cert");
                }
                break;
              }
            }

            // Reached when the CN checks fail; each entry is a list of type tag and value. Only
            // DNS and URI names are compared, whole and case-insensitively with the requested
            // host, and a match leaves the outer loop through its label.
            Collection altNames = x509.getSubjectAlternativeNames();
            if (altNames != null) {
              Iterator itor = altNames.iterator();
              while (itor.hasNext()) {
                List altName = (List)itor.next();
                if (altName.size() >= 2) {
                  Object type = altName.get(0);
                  if ((!dnsNameType.equals(type)) && (!uriNameType.equals(type)))
                  {
                    continue;
                  }

                  String name = (String)altName.get(1);
                  if (sHostName.equalsIgnoreCase(name)) {
                    if (afcDebug)
                    {
                      System.out.println("[HostnameVerifierJVM14.verify]Matched the alternative name '" + name + "' in certficate extension");
                    }

                    bCertMatch = true;
                    break certLoop;
                  }
                }
              }
            }
          } else {
            if (afcDebug) {
              System.out.println("[HostnameVerifierJVM14.verify]Match the hostname on the cert");
            }
            bCertMatch = true;
            break;
          }
        }
        if (debug) {
          System.out.println("[HostnameVerifierJVM14.verify] End");
        }
        return bCertMatch;
      }
      return false;
    }
    catch (Exception e) {
      if (debug) {
        e.printStackTrace();
      }
      return false;
    }
  }

  /**
   * Finds rdn as a whole DN component: the trimmed text before it must be empty or end in ',' or
   * '+', and ',', '+' or the DN end must follow directly. E.g. "cn=host.example.com" is found in
   * "o=x, cn=host.example.com" but not in "cn=host.example.com.other"; each later occurrence is
   * tried in turn.
   */
  private static boolean containsRdn(String dn, String rdn)
  {
    int idx = dn.indexOf(rdn);
    while (idx >= 0) {
      int end = idx + rdn.length();
      String before = dn.substring(0, idx).trim();
      boolean startOk = before.length() == 0 || before.endsWith(",") || before.endsWith("+");
      boolean endOk = end == dn.length() || dn.charAt(end) == ',' || dn.charAt(end) == '+';
      if (startOk && endOk) {
        return true;
      }
      idx = dn.indexOf(rdn, idx + 1);
    }
    return false;
  }

  /**
   * A failure loading any CA certificate is rethrown unchecked, which fails initialization of this
   * class.
   */
  static
  {
    try
    {
      caCertD = RelaxedX509TrustManager.getLegacyCACertificate();
      caCertA = RelaxedX509TrustManager.getCACertificate();
      caCertB = RelaxedX509TrustManager.getCA2Certificate();
      caCertC = RelaxedX509TrustManager.getRootCAG3Certificate();
    } catch (CertificateException e) {
      throw new RuntimeException("[HostnameVerifierJVM14.<init>] Error initializing CA certificates", e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("[HostnameVerifierJVM14.<init>] Error initializing CA certificates", e);
    }
    catch (InvalidKeySpecException e) {
      throw new RuntimeException("[HostnameVerifierJVM14.<init>] Error initializing CA certificates", e);
    }
    catch (NoSuchPaddingException e) {
      throw new RuntimeException("[HostnameVerifierJVM14.<init>] Error initializing CA certificates", e);
    }
    catch (InvalidKeyException e)
    {
      throw new RuntimeException("[HostnameVerifierJVM14.<init>] Error initializing CA certificates", e);
    }
  }
}
