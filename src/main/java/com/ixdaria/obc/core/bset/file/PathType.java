package com.ixdaria.obc.core.bset.file;

/**
 * Source or destination path.
 */
enum PathType
{
	/**
	 * Marks a path as the source or the destination.
	 */
	FROM_PATH, TO_PATH
}
