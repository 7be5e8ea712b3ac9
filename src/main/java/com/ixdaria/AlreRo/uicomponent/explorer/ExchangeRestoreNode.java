package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * Restore node to process additional MsExchange utilities for JTreeRestorer.
 */
public final class ExchangeRestoreNode extends RestoreFileNode3
{
	private RestoreOption restorePanel;

	private ExchangeRestoreNode(RestoreFile rf, RestoreSet rs, String absolutePath, RestoreOption restorePanel)
	{
		super(rf, rs, absolutePath);
		this.restorePanel = restorePanel;
	}

	public ExchangeRestoreNode(RestoreFile rf, RestoreSet rs, Icon icon, String placeholderPath, boolean isBuildChildrenNeeded, boolean isAllowsChildren, boolean canBeSelected, boolean runCompareWhenRestoreSelected, RestoreOption restorePanel)
	{
		super(rf, rs, icon, placeholderPath, isBuildChildrenNeeded, isAllowsChildren, canBeSelected, runCompareWhenRestoreSelected);
		this.restorePanel = restorePanel;
	}

	/**
	 * Override to customize the exchange icons.
	 */
	protected Icon getIcon(RestoreFile rf, String placeholderPath)
	{
		Icon icon = null;
		// A null file gets the plain file icon directly rather than the superclass icon.
		if(rf == null){
			icon = SystemFileIcons.FILE_ICON;
		} else {
			// Only directories get an Exchange type icon; files fall through to the superclass
			// icon.
			if (rf.isDir()) {
				String extType = rf.getExtType();
				// A missing ext type is derived from the set version and full path, so older
				// entries still get a typed icon.
				if (extType == null || "".equals(extType))
					extType = MSExchangeBackupManager.getUploadType(restoreSet.getVersion(), rf.getFullPath(), true);
				icon = ExchangeIcons.getIconForType(restoreSet.getVersion(), extType);
			}
		}
		// Falls back to the superclass icon whenever no Exchange icon was found.
		return icon != null ? icon : super.getIcon(rf, placeholderPath);
	}

	/**
	 * Creates the child node for the given restore file.
	 */
	protected RestoreFileNode3 createChild(RestoreFile rf)
	{
		// Children of a non-RestoreFile root get an empty placeholder path.
		String placeholderPath = "";
		if(userObject instanceof RestoreFile)
			placeholderPath = ((RestoreFile)userObject).getFullPath();
		return new ExchangeRestoreNode(rf, restoreSet, placeholderPath, restorePanel);
	}

	/**
	 * Check for node selectability, modified for Exchange utilities.
	 */
	public boolean isSelectable()
	{
		if(!super.isSelectable())
			return false;

		// Only RestoreFile nodes can be checked by the Exchange restorer rule, so anything else is
		// never selectable.
		if(!(userObject instanceof RestoreFile))
			return false;

		if(JMSExchangeVSSTreeRestorer.isRestorableNode((RestoreFile)userObject, restorePanel))
			return true;
		else
			return false;
	}

	/**
	 * Overwrite method, obtain relative path from the display name if available.
	 * 
	 * @param rf RestoreFile
	 * @param sAbsolutePath String
	 * @return String
	 */
	protected String getRelativePath(RestoreFile rf, String sAbsolutePath)
	{
		String sRelpath = rf.getDisplayName();
		// A blank or whitespace-only display name falls back to the path-based relative path.
		return (sRelpath == null || "".equals(sRelpath.trim())) ? super.getRelativePath(rf, sAbsolutePath) : sRelpath;

	}

}
