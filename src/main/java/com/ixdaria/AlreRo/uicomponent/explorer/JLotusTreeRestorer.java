package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

import java.util.ArrayList;

/**
 * Tree of the Lotus databases of the restore set.
 */
public class JLotusTreeRestorer extends JFileTreeRestorer
{
	public JLotusTreeRestorer(ComponentController controller, RestoreOption restoreOption)
	{
		super(controller, restoreOption);
	}

	/**
	 * The files selected in the restore set.
	 */
	public final ArrayList<RestoreFile> getSelectedFiles()
	{
		ArrayList<RestoreFile> files = new ArrayList<RestoreFile>();
		RestoreSet restoreSet = getRestoreSet();
		if (restoreSet != null && restoreSet.getSelectedSrc() != null)
		{
			for (Object o : restoreSet.getSelectedSrc())
			{
				if (o instanceof RestoreFile)
				{
					files.add((RestoreFile) o);
				}
			}
		}
		return files;
	}

	/**
	 * For a restore to another location the Lotus path must be given; the file is then placed
	 * under it.
	 */
	public static void prepareRestoreFile(RestoreOption option, RestoreFile file, boolean alternate) throws RestoreOptionException
	{
		RestoreLocation location = option.getRestoreType();
		if (!alternate || !(location instanceof GenericRestoreLocation))
		{
			return;
		}
		String path = ((GenericRestoreLocation) location).getPath();
		if (path == null || "".equals(path.trim()))
		{
			throw new RestoreOptionException(UIResources.resources.getMessage("PLEASE_ENTER_THE_RESTORE_LOCATION"));
		}
		file.setVirtualPath(path);
	}
}
