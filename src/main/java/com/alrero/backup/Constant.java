package com.alrero.backup;

/**
 * Settings shared by the in-file delta classes.
 */
public interface Constant
{
	boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.delta.debug"));

	/** Test switch: when true a delta run stops once it has read more than 10 MB. */
	boolean CHECK_OFFSET_LIMIT = false;

	/** Block sizes a delta may be built with; each is a power of two. */
	int[] VALID_BLOCK_SIZES = { 4096, 8192, 16384, 32768 };
}
