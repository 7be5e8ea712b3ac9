package com.alrero.backup;

/**
 * Callback that takes the size of a remote item, as listed by ls.
 */
interface
SizeCallback
{
	public abstract void
	setSize( final long fileSize )
	;
}
