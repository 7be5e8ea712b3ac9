package com.ixdaria.obc.core.rset.file;

/**
 * A queue of file sets that a producer fills while a restore command consumes it.
 */
public interface DownloadFileQueue {

	/** Returns true once the producer has queued its last file set. */
	boolean isDone();

	boolean isEmpty();

	/** Takes the next queued file set. */
	DownloadFileSet next();
}
