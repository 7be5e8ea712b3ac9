/*
 * Base for the factories that open verified TLS sockets, either directly, through an HTTP proxy or
 * through a SOCKS proxy. Its static block sets the JVM-wide network timeouts and DNS cache
 * lifetimes before any factory is made, and create picks the implementation class by Java version.
 */
package com.alrero.backup;

import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;
import java.security.Security;

public abstract class SecureSocketFactory {
    static {
        boolean initialized = PlatformFlags.initialized;
        // The defaults are a connect timeout of 180000 ms, which is 3 minutes, and a read timeout
        // of 600000 ms, which is 10 minutes.
        System.setProperty("sun.net.client.defaultConnectTimeout", "180000");
        System.setProperty("sun.net.client.defaultReadTimeout", "600000");
        // Successful lookups are cached for 3600 seconds, one hour. A negative TTL of 0 means
        // failed lookups are not cached, so a host that failed to resolve is looked up again on
        // the next try.
        Security.setProperty("sun.net.inetaddr.ttl", "3600");
        Security.setProperty("networkaddress.cache.ttl", "3600");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        Security.setProperty("sun.net.inetaddr.negative.ttl", "0");
    }

    public abstract Socket openSocket(String str, int i, String str2, PublicKey[] publicKeyArr) throws IOException;

    public abstract Socket openSocketThruProxy(String str, int i, String str2, int i2, String str3, String str4, String str5, PublicKey[] publicKeyArr) throws IOException;

    public abstract Socket openSocketThruSocks(String str, int i, String str2, int i2, String str3, String str4, String str5, PublicKey[] publicKeyArr) throws IOException;

    public static SecureSocketFactory create() {
        try {
            // Version strings are compared as text. "1.4.2" is greater than "1.4" and gets
            // SslSocketFactory, while exactly "1.4" or lower gets eO. The chosen class needs a
            // public no-argument constructor, and a failure to load or create it is rethrown
            // unchanged through sneakyThrow.
            return (SecureSocketFactory) Class.forName(PlatformFlags.javaVersion.compareTo("1.4") > 0 ? "com.alrero.backup.SslSocketFactory" : "com.alrero.backup.eO").newInstance();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
