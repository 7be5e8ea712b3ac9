package com.alrero.backup;

/**
 * Element type tag of the path lists: the paths are plain strings.
 */
final class as
{
	private as()
	{
	}
}
