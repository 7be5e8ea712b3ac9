/*
 * A restore-side tree node for SQL Server backups. It builds children from the restore files under
 * its RestoreFile, sorted and linked to their parent. getRelativePath can then strip the parent's
 * display name from each child's name. Icons come from the file's extended type, falling back to
 * the superclass. Whether the node can be selected is left to JMSSQLVSSTreeRestorer with this
 * node's restore panel.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public final class SQLRestoreNode extends RestoreFileNode3
{
	private RestoreOption restorePanel;

	private SQLRestoreNode(RestoreFile rf, RestoreSet rs, String absolutePath, RestoreOption restorePanel)
	{
		super(rf, rs, absolutePath);
		this.restorePanel = restorePanel;
	}

	public SQLRestoreNode(RestoreFile rf, RestoreSet rs, Icon icon, String placeholderPath, boolean isBuildChildrenNeeded, boolean isAllowsChildren, boolean canBeSelected, boolean runCompareWhenRestoreSelected, RestoreOption restorePanel2)
	{
		super(rf, rs, icon, placeholderPath, isBuildChildrenNeeded, isAllowsChildren, canBeSelected, runCompareWhenRestoreSelected);
		this.restorePanel = restorePanel2;
	}

	/**
	 * Overwrite method, obtain relative path with file display name if possible.
	 * 
	 * @param rf RestoreFile
	 * @param sAbsolutePath String
	 * @return String
	 */
	protected String getRelativePath(RestoreFile rf, String sAbsolutePath)
	{
		String sRelpath = rf.getDisplayName();
		if (sRelpath == null || "".equals(sRelpath.trim()))
			return super.getRelativePath(rf, sAbsolutePath);

		// Top-level files have no parent name to strip, so the full display name is used.
		if (rf.getParentRestoreFile() == null)
			return sRelpath;

		String parentDisplayName = rf.getParentRestoreFile().getDisplayName();

		// For example, with parent "Databases" and child "Databases\master", 9 characters plus the
		// separator are dropped, leaving "master". A name no longer than the parent's is kept
		// whole.
		if (sRelpath.length() <= parentDisplayName.length())
			return sRelpath;
		else
			return sRelpath.substring(parentDisplayName.length() + 1);// + 1 for the slash character
	}

	protected Icon getIcon(RestoreFile rf, String placeholderPath)
	{
		// Files without an extended type, or whose type has no SQL icon, fall back to the
		// superclass icon.
		if (rf == null) return super.getIcon(rf, placeholderPath);
		String extType = rf.getExtType();
		if (extType == null || "".equals(extType))
			return super.getIcon(rf, placeholderPath);

		Icon icon = SqlIcons.getIcon(extType);
		return (icon != null) ? icon : super.getIcon(rf, placeholderPath);
	}

	/**
	 * Creates the child node for the given restore file.
	 */
	protected RestoreFileNode3 createChild(RestoreFile rf)
	{
		// The new child's placeholder path is this node's full path, or empty when this node holds
		// no RestoreFile.
		String placeholderPath = "";
		if(userObject instanceof RestoreFile)
			placeholderPath = ((RestoreFile)userObject).getFullPath();
		return new SQLRestoreNode(rf, restoreSet, placeholderPath, restorePanel);
	}

	protected void buildChildren()
	{
		if (!(userObject instanceof RestoreFile))
			return;

		Collection<RestoreFile> content = getChildRestoreFiles((RestoreFile)userObject);

		if (content == null || content.size() <= 0) {return;}

		// Sorting is skipped for a single entry. The cast assumes the returned collection is a
		// List.
		if (content.size() > 1) MSSQLBackupManager.sortDir((List<RestoreFile>)content);
		for (RestoreFile f : content)
		{
			// The parent link must be set before createChild, because getRelativePath reads it to
			// trim the child's name.
			f.setParentRestoreFile((RestoreFile)userObject);
			add(createChild(f));
		}
	}

	/**
	 * Check for node selectability, modified for SQL utilities.
	 */
	public boolean isSelectable()
	{
		if (!super.isSelectable())
			return false;
		if (!(userObject instanceof RestoreFile))
			return false;
		// The panel is passed along so the restorer can decide from the current restore options.
		return JMSSQLVSSTreeRestorer.isRestorableNode((RestoreFile)userObject, restorePanel);
	}
}
