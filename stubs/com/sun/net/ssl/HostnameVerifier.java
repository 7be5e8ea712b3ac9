package com.sun.net.ssl;

/**
 * Stand-in for the hostname verifier of the old JSSE package, which this JDK no longer has.
 */
public interface HostnameVerifier {
	boolean verify(String urlHostname, String certHostname);
}
