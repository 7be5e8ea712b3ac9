package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

/**
 * A simple <code>RestoreFileNode</code> instance whose selection state
 * is determined by the restore set's selected paths.
 *
 */
public final class PathAwareFileNode extends RestoreFileNode
{
	/* [constructors] */

	public PathAwareFileNode(RestoreFile file, RestoreSet set, String iconPath)
	{
		super(file, set, iconPath);
	}
	/* [methods] */

	protected final boolean isPartial()
	{
		// With no restore set or file the node counts as neither partial nor selected.
		RestoreFile file = getRestoreFile();

		if (this.restoreSet != null && file != null)
		{
			return this.restoreSet.isPathPartial(file.getFullPath());
		}
		
		return false;
	}
	
	protected final boolean isSelected()
	{
		RestoreFile file = getRestoreFile();

		if (this.restoreSet != null && file != null)
		{
			return this.restoreSet.isPathSelected(file.getFullPath());
		}
		
		return false;
	}
}
