package com.alrero.backup;

/**
 * Debug switches of the classes that hold files open (delta readers, backup set indexes).
 */
public interface Closeable
{
	boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.debug"));

	boolean TRACE = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.trace"));
}
