package com.ixdaria.ani.util;

/**
 * An installed Windows Server feature, as listed by the native Windows library.
 */
public class WinServerFeature
{
	private int id;
	private int parentId;
	private String name;

	public WinServerFeature(int id, int parentId, String name)
	{
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}

	public final int getID()
	{
		return id;
	}

	public final int getParentID()
	{
		return parentId;
	}

	public final String getName()
	{
		return name;
	}
}
