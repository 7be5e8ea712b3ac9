package com.sun.net.ssl;

/**
 * Stand-in for the trust manager type of the old JSSE package, which this JDK no longer has.
 */
public interface TrustManager {
}
