package com.ixdaria.afc.bfs.cloud;

/**
 * Holds only the name given at construction and returns it.
 */
public class NameHolder
{
    private String name;

	public NameHolder(String name, String path)
	{
        this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
}
