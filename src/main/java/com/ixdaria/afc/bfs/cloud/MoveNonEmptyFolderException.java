package com.ixdaria.afc.bfs.cloud;

/** An exception generated when an attempt to move non-empty folder is tried. */
public final class MoveNonEmptyFolderException extends CbfsException
{
	/** Constructs a MoveNonEmptyFolderException.*/
	public MoveNonEmptyFolderException()
	{
		// Uses a fixed message when no reason is given.
		super("Move non-empty folder");
	}

	/** Constructs a MoveNonEmptyFolderException with a message indicating the problem.
		@param sReason a String describing the cause of this error.
	*/
	public MoveNonEmptyFolderException(String sReason)
	{
		// The reason replaces the default message entirely.
		super(sReason);
	}
}
