package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class, which this JDK no longer has. Its name is the one the
 * JDK's own JSSE provider is installed under, so adding it leaves that provider in charge.
 */
public final class Provider extends java.security.Provider {
	public Provider() {
		super("SunJSSE", "1.0", "SSL/TLS provider of the JDK");
	}
}
