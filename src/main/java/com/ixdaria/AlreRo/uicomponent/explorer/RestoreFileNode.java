package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.VolumeFile;

import javax.swing.Icon;

/**
 * The class to hold information for a restore file node in the GUI file browser.
 **/
@SuppressWarnings("serial")
public class RestoreFileNode extends RestoreFileNode3
{	
	/**
	 * Creates a node for the given restore file.
	 * @param file the restore file held by this node
	 */
	public RestoreFileNode(RestoreFile file, RestoreSet bsSetting, String sPath)
	{
		super(file, bsSetting, sPath);
		
		// Runs after super so the label and icon set by the base constructor are the ones
		// overridden.
		applyFileType(file);
	}
	/**
	 * Creates a node for the given restore file with the given icon and flags.
	 * @param file the restore file held by this node
	 */
	public RestoreFileNode(RestoreFile file, RestoreSet restoreSet, Icon icon, String openPath, boolean remember, boolean partial, boolean partialFiles, boolean hideSymLinks)
	{	
		super(file, restoreSet, icon, openPath, remember, partial, partialFiles, hideSymLinks);
		
		applyFileType(file);
	}
	
	/**
	 * Adjusts label and icon for special extension types; does nothing for a null file or a null
	 * extension type.
	 */
	private void applyFileType(RestoreFile file)
	{
		if (file == null)
			return;
		
		String sExtType = null;
		if ((sExtType = file.getExtType()) != null)
		{
			if (VolumeFile.VERSION.equals(sExtType))
			{ // change display for ShadowProtect volume
				// Appends a drive-style suffix, so a volume labelled "C" shows as "C:\".
				label += ":\\";
				icon = SystemFileIcons.ROOT_ICON;
			}			
			else if ("SHADOW_PROTECT_NODE_MACHINE".equals(sExtType))
			{ // change display for ShadowProtect node machine
				icon = SystemFileIcons.COMPUTER_ICON;
			}
		}
	}

	/**
	 * Given a RestoreFile of an existing node, create a RestoreFileNode with the parameter
	 */
	protected final RestoreFileNode3 createChild(RestoreFile rf)
	{
		// Stays empty when the user object is not a RestoreFile, so the child gets "" as its path.
		String parentPath = "";
		if (userObject instanceof RestoreFile)
			parentPath = ((RestoreFile)userObject).getFullPath();
		
		// Children are always built with the three-argument constructor, so they get the base
		// class defaults for icon and flags.
		return new RestoreFileNode(rf, restoreSet, parentPath);
	}
}
