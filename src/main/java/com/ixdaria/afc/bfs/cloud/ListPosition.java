package com.ixdaria.afc.bfs.cloud;

/**
 * Position in a list
 */
public enum ListPosition
{
	/**
	 * The beginning of the list
	 */
	FIRST,

	/**
	 * The end of the list
	 */
	LAST;
}
