package com.alrero.backup;

/**
 * Settings shared by the HTTP and SSL classes: debug switches and the protocols offered.
 */
public interface CertVerifier
{
	boolean debug = Environment.debug;

	boolean afcDebug = Environment.afcDebug;

	boolean debugEnabled = debug;

	boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.ssl.debug"));

	boolean DEBUG_VERBOSE = DEBUG && "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.ssl.verbose"));

	/** Protocols offered on Java 7 and later. */
	String[] PROTOCOLS_JAVA7 = { "TLSv1.2", "TLSv1.1", "TLSv1" };

	/** Protocols offered on older runtimes. */
	String[] PROTOCOLS_LEGACY = { "TLSv1" };
}
