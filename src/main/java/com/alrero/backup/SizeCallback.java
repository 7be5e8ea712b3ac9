package com.alrero.backup;

/**
 * Callback that takes a count of bytes written, for progress reporting.
 */
interface
SizeCallback
{
	public abstract void
	reportProgress( final long totalBytesWritten )
	;
}
