package com.alrero.backup;

/**
 * A VMware snapshot cannot be committed (consolidated) into its disk.
 */
public class CommitSnapshotException extends Exception
{
	public CommitSnapshotException(String message)
	{
		super(message);
	}

	public CommitSnapshotException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
