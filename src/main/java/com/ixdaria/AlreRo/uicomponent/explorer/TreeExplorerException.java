package com.ixdaria.AlreRo.uicomponent.explorer;

/**
 * Thrown when an explorer cannot work out the tree item that a path names.
 */
public class TreeExplorerException extends Exception
{
	public TreeExplorerException()
	{
		super();
	}
}
