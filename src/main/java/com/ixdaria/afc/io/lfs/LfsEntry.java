package com.ixdaria.afc.io.lfs;

/**
 * An entry with a name and an availability flag.
 */
public interface LfsEntry
{
	// returns true if the entry is available
	public boolean isAvailable();
	
    public String getName();	
}
