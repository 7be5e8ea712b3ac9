/*
 * A backup-side tree node for SQL Server selection. It lists children from the explorer's backup
 * manager under this node's path. It synthesizes a tempdb entry for the system database folder. It
 * adds placeholder children for selection paths the listing lacks. Each child gets the subset of
 * the selection paths that lie below it, so placeholders are rebuilt level by level. loadChildren
 * builds children once and recurses only into checked children.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.microsoft.MSSQLBackupManager$MSSQLNode;
import com.ixdaria.afc.microsoft.SQLServerMgr$SQLDataBase;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.NameCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * Node for sql trees
 */

public final class SQLNode extends ExplorerTreeNode
{
	private SQLServerMgr$SQLDataBase db = null;
	private String dbName = null;

	/**
	 * Selection paths at or below this node, set from the constructor's list through
	 * filterSelectionPaths; they drive the placeholder children in buildChildren.
	 */
	private ArrayList<String> selectionPaths = null;
	private final JMSSQLTreeExplorer explorer;

	public SQLNode(JMSSQLTreeExplorer treeExplorer)
	{
		super();
		this.explorer = treeExplorer;
	}

	private SQLNode(JMSSQLTreeExplorer treeExplorer, Object userObject)
	{
		super(userObject);
		this.explorer = treeExplorer;
	}

	private SQLNode(JMSSQLTreeExplorer treeExplorer, File f, BackupSet bs, boolean isSelectable, boolean isDir)
	{
		super(f, bs, isSelectable, isDir);
		this.explorer = treeExplorer;
	}

	public SQLNode(JMSSQLTreeExplorer treeExplorer, Object userObject, BackupSet backupSet, Icon normalIcon, String displayText, boolean isSelectable, boolean isDir, boolean selected,
			boolean isExpandable, ArrayList selectionPath)
	{
		super(userObject, backupSet, normalIcon, displayText, isSelectable, true, selected, false);
		this.explorer = treeExplorer;

		// Narrowed here so each level only carries the paths that fall under it.
		this.selectionPaths = filterSelectionPaths(selectionPath);
	}

	/**
	 * Keeps only the selection paths that lie below this node.
	 */
	private ArrayList<String> filterSelectionPaths(ArrayList<String> paths)
	{
		// A null list stays null. A user object that is neither a File nor an IVSSBasic$Node keeps
		// the whole list unfiltered.
		if (paths == null)
			return null;
		String parentPath;
		if (userObject instanceof File)
			parentPath = ((File)userObject).getPath();
		else if (userObject instanceof IVSSBasic$Node)
			parentPath = ((IVSSBasic$Node)userObject).getSelectionPath();
		else
			return paths;

		ArrayList<String> result = new ArrayList<String>();
		for (String path : paths)
		{
			if (JTreeExplorer.isSubPath(parentPath, path))
				result.add(path);
		}
		return result;
	}

	public SQLServerMgr$SQLDataBase getDatabase()
	{
		return null;
	}

	public String getDatabaseName()
	{
		return null;
	}

	public int getSelectionState()
	{
		// tempdb nodes always report selection state 0, whatever the superclass tracks.
		if (isTempDbNode())
			return 0;
		else
			return super.getSelectionState();
	}

	public boolean isFilteredOut()
	{
		if (isTempDbNode())
			return true;
		else
			return false;
	}

	private boolean isTempDbNode()
	{
		// Only IVSSBasic$Node user objects are checked; the name match ignores case, so "TempDB"
		// also counts.
		if (userObject == null || !(userObject instanceof IVSSBasic$Node))
			return false;
		return "tempdb".equalsIgnoreCase(((IVSSBasic$Node)userObject).getName());
	}

	public boolean loadChildren()
	{
		// Returns false when children are already built or the user object is neither a File nor
		// an IVSSBasic$Node, so a repeated call does not rebuild the list.
		if (childrenBuilt || userObject == null || !((userObject instanceof File) || (userObject instanceof IVSSBasic$Node)))
			return false;
		removeAllChildren();
		buildChildren();

		// Checked children are loaded right away, which recurses down every checked branch.
		// Unchecked branches stay unbuilt until loaded.
		Enumeration e = children();
		while (e.hasMoreElements())
		{
			SQLNode n = (SQLNode)e.nextElement();
			if (n.isChecked())
				n.loadChildren();
		}

		// Set only after the recursion, so a failure part way leaves the node marked unbuilt.
		childrenBuilt = true;
		return true;
	}

	protected void buildChildren()
	{
		String dirName = null;
		// Only MSSQLNode and File user objects get children; other node types return with nothing
		// added.
		if (userObject instanceof MSSQLBackupManager$MSSQLNode)
			dirName = ((IVSSBasic$Node)userObject).getSelectionPath();
		else if (userObject instanceof File)
			dirName = ((File)userObject).getPath();
		else return;
		String lookupPath = JMSSQLTreeExplorer.trimLeadingSeparator(dirName);

		Collection<IVSSBasic$Node> content = null;
		ArrayList<String> itemNames = new ArrayList<String>();
		// LocalFileEntry children are placeholders made from selection paths, so they are never
		// listed from the backup manager; only their selection paths produce children.
		if (!(userObject instanceof LocalFileEntry) && (content = explorer.backupManager.listNodes(lookupPath)) != null)
		{
			// Include the "tempdb" node in the system database folder.
			if (MSSQLBackupManager.getMSQLUploadType(lookupPath, true).equals("SQL_SYS_DATABASE_FOLDER_TYPE"))
			{
				// The backup listing may omit tempdb, so one is built under the system database
				// folder path. contains() keeps it from being added twice.
				String subDirName = new StringBuffer().append(lookupPath).append("\\tempdb").toString();
				IVSSBasic$Node tempNode = new IVSSBasic$Node("DATABASE_TYPE", subDirName, "tempdb");
				if (!content.contains(tempNode)) content.add(tempNode);
			}

			for (IVSSBasic$Node d : content)
			{
				if (d != null)
				{
					String displayText = d.getName();
					if (d instanceof MSSQLBackupManager$MSSQLNode)
						displayText = d.getDisplayName();
					Icon icon = SqlIcons.getIcon(d.getType());
					// Database-type entries are not selectable; every other listed type is.
					boolean isSel = !"DATABASE_TYPE".equals(d.getType());
					add(new SQLNode(explorer, d, backupSet, icon, displayText, isSel, true, isExpandable(), false, this.selectionPaths));
				}
				// Recorded for every entry so the selection-path pass below skips items the
				// listing already produced.
				itemNames.add(d.getSelectionPath());
			}
		}

		// Add the selected paths that are missing from the listing
		if (selectionPaths == null || selectionPaths.isEmpty()) return;
		for (String itemName : selectionPaths)
		{
			// Cuts the selected path down to this node's direct child. For example, with dirName
			// "C:\a" (length 4), "C:\a\b\c" is searched for a separator from index 5, which is
			// found at 6, giving "C:\a\b".
			int idx = itemName.indexOf(File.separator, dirName.length() + 1);
			if (idx >= 0) itemName = itemName.substring(0, idx);
			// Several selected paths under the same child collapse to one placeholder node.
			if (itemNames.contains(itemName)) continue;
			itemNames.add(itemName);
			// Blank names are recorded but produce no node.
			if (itemName == null || "".equals(itemName.trim())) continue;
			String fileType = MSSQLBackupManager.getMSQLUploadType(itemName, true);
			Icon icon = SystemFileIcons.DIR_ICON;
			boolean isSel = true;
			// When the path has a known upload type, the SQL icon and the database-type
			// selectability rule replace the default directory icon.
			if (fileType != null && !"".equals(fileType))
			{
				icon = SqlIcons.getIcon(fileType);
				isSel = !"DATABASE_TYPE".equals(fileType);
			}
			String displayText = itemName;

			// Shows only the last path component, which is then decoded through NameCodec before
			// display.
			if (itemName.indexOf(File.separator) != -1)
				displayText = FileUtil.getFileName(itemName);
			displayText = new String(NameCodec.decode(displayText));
			add(new SQLNode(explorer, new LocalFileEntry(itemName, isSel), backupSet, icon, displayText, isSel, true, isExpandable(), false, this.selectionPaths));
		}
	}

	protected ExplorerTreeNode createChild(Object obj, boolean isSelectable)
	{
		// File objects keep the File-based constructor with isExpandable() as the directory flag;
		// anything else is wrapped as a plain user object.
		if (obj instanceof File)
			return new SQLNode(explorer, (File)obj, backupSet, isSelectable, isExpandable());
		else
			return new SQLNode(explorer, obj);
	}

	protected String getFilePath()
	{
		// VSS nodes use their selection path as the file path, so the same path strings are
		// compared with selectionPaths.
		if (userObject != null && userObject instanceof IVSSBasic$Node)
			return ((IVSSBasic$Node)userObject).getSelectionPath();
		else
			return super.getFilePath();
	}

	protected BackupFileIndex getFileSet()
	{
		return this.explorer.backupManager;
	}
}
