package com.ixdaria.obc.core.profile;

import java.util.ArrayList;

public final class ProfileHolder
{
	private ArrayList entries;							// entries of the profile holder
	private String name;								// name of the profile holder
	
	/**
	 * Create new profile holder object
	 * @param name key of the profile holder
	 */ 
	public ProfileHolder( String name )
	{
		this.entries = new ArrayList();
		this.name = name;	
	}
	
	/**
	 * Get the key used to store this profile holder
	 * @return key of this profile holder
	 */ 
	public final String getName() { return this.name; }
	
	/**
	 * Get the list of entries in this profile holder
	 * @return list of entries in this profile holder
	 */ 
	public final ArrayList getEntries() { return this.entries; }
}
