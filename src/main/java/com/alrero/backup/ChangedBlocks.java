/*
 * Holds one disk's changed-block record: metadata keys plus parallel lists of extent starts and
 * byte sizes, which count as changes only once keys exist.
 */
package com.alrero.backup;

import java.util.ArrayList;

public final class ChangedBlocks
{
    ChangedBlocks(VddkDisk2 owner)
	{
		this.blockKeys = null;
		this.starts = new ArrayList<Long>();
		this.sizes = new ArrayList<Long>();
	}
	
	ArrayList<String> blockKeys;
	ArrayList<Long> starts;
	ArrayList<Long> sizes;
	
	public final boolean hasChanges()
	{
		return (blockKeys != null && sizes.size() > 0);
	}
}
