package com.alrero.backup;

/**
 * A VMware snapshot cannot be committed (consolidated) into its disk; the cause holds the host's
 * error.
 */
public class CommitSnapshotException extends VmException
{
	public CommitSnapshotException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
