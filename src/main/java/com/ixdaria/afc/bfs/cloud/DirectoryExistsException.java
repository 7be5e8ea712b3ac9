package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/** An exception generated when a directory already exists in the path when trying to create one. */
public final class DirectoryExistsException extends CbfsException
{
	/** Constructs a DirectoryExistsException.*/
	public DirectoryExistsException()
	{
		// Uses a fixed message when no reason is given.
		this("Directory already exists in index");
	}

	/** Constructs a DirectoryExistsException with a message indicating the problem and the BackupFile causing this error.
		@param sReason a String describing the cause of this error.
		@param bf the BackupFile of the directory that has the same path when this was thrown.
	*/
	public DirectoryExistsException(String sReason, final BackupFile bf)
	{
		// The BackupFile argument is ignored and is not kept on the exception.
		this(sReason);
	}

	/** Constructs a DirectoryExistsException with a message indicating the problem.
		@param sReason a String describing the cause of this error.
	*/
	public DirectoryExistsException(String sReason)
	{
		super(sReason);
	}
}
