/*
 * Builds the explorer tree for Lotus data. The root node carries a Domino or Notes icon chosen
 * from the kind of backup source, and gets one Data child, loaded eagerly from the source's data
 * directory. That child is given the backup set's selected and deselected paths, made relative to
 * the data directory. Without a source the panel is cleared and only a bare root is returned. The
 * nested renderer marks Lotus child files as resource nodes and gives link entries a tooltip with
 * the link target, while the static helpers pick icons by folder, link and suffix and test whether
 * a path is covered by a list of Lotus files.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.LotusBackupBase;
import com.alrero.backup.LotusDominoBackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Tree explorer for the data files of Lotus Domino and Notes.
 */
public class JLotusTreeExplorer extends JTreeExplorer
{
	protected static final Icon DominoIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotusDomino.gif"));

	protected static final Icon NotesIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotusNotes.gif"));

	protected static final Icon dirOpenedIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folder-open.png"));

	/**
	 * Folder icons are OpenableImageIcon pairs carrying an open variant; all icons are loaded once
	 * from the class path and shared by every instance.
	 */
	protected static final Icon dirIcon = new OpenableImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folder.png"), dirOpenedIcon);
	protected static final Icon dirLinkOpenedIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folderLink-open.png"));
	protected static final Icon dirLinkIcon = new OpenableImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folderLink.png"), dirLinkOpenedIcon);

	protected static final Icon databaseIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_db.png"));
	protected static final Icon databaseLinkIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_dbLink.png"));
	protected static final Icon templateIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_template.png"));
	protected static final Icon templateAdvenceIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_template-advanced.png"));
	protected static final Icon mailboxIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_mailbox.png"));

	/**
	 * Assigned after the base constructor returns; createRootNode branches on whether it is null.
	 */
	protected LotusBackupBase rootSource = null;

	private String dataLabel = "";
	/**
	 * Set by createRootNode to the Domino or Notes data path and used to turn backup-set paths
	 * into paths relative to the data directory.
	 */
	String rootPath = "";
	/**
	 * Left unset when there is no source, so the root node is then built with a null icon.
	 */
	Icon topIcon = null;

	public JLotusTreeExplorer(ComponentController controller, LotusBackupBase rootSource)
	{
		super(controller);
		try
		{
			jExplorerTree.setRootVisible(true);
			jExplorerTree.setCellRenderer(new LotusExplorerTreeCellRenderer());
			setBorder(null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		this.rootSource = rootSource;
	}

	private ArrayList<String> getRelativeSelectedPaths()
	{
		ArrayList<String> list = new ArrayList();
		ArrayList<String> selected;
		// Only paths under rootPath followed by a backslash are kept, with that prefix and the
		// backslash cut off; for rootPath R, the entry R\mail\a.nsf becomes mail\a.nsf, while R
		// itself and RX\a.nsf are skipped.
		int rootPathLength = rootPath.length();
		for (Iterator i = (selected = backupSet.getSelectedSourceList()).iterator(); i.hasNext();)
		{
			String selectedPath = (String) i.next();
			if (selectedPath.startsWith(rootPath + "\\"))
			{
				list.add(selectedPath.substring(rootPathLength + 1));
			}
		}

		// Deselected paths go into the same list, so the result does not tell selected from
		// deselected entries, and a path in both lists appears twice.
		for (Iterator i = (selected = backupSet.getDeselectedSourceList()).iterator(); i.hasNext();)
		{
			String deselectedPath = (String) i.next();
			if (deselectedPath.startsWith(rootPath + "\\"))
			{
				list.add(deselectedPath.substring(rootPathLength + 1));
			}
		}

		return list;
	}

	protected final ExplorerTreeNode createRootNode()
	{
		// differentiate Domino or Notes
		if (rootSource != null)
		{
			// Any source that is not a Domino backup is treated as Notes; both use the label Data
			// and differ only in data path and icon.
			if (rootSource instanceof LotusDominoBackup)// this is Domino
			{
				dataLabel = "Data";

				rootPath = LotusFile.DOMINO_DATA_PATH;
				topIcon = DominoIcon;
			}
			else
			// this is Notes
			{
				dataLabel = "Data";

				rootPath = LotusFile.NOTES_DATA_PATH;
				topIcon = NotesIcon;
			}
		}
		else
		{
			// Without a source the panel's children are removed and it is made transparent; the
			// root node built next gets no data child.
			removeAll();
			setOpaque(false);
		}

		LotusExplorerTreeNode rootNode = new LotusExplorerTreeNode(this, null, backupSet, topIcon, backupSet.getType(), true, false, isSelectable(), false, null);

		if (rootSource == null)
		{
			// nothing more to display without a root source
			return rootNode;
		}

		// Data node
		LotusFile dataFileDir = rootSource.getDataFileDir();
		// getRelativeSelectedPaths reads rootPath, so it has to run after the branch above has set
		// it.
		LotusExplorerTreeNode dataNode = new LotusExplorerTreeNode(this, dataFileDir, backupSet, dirIcon, dataLabel, true, true, isSelectable(), true, getRelativeSelectedPaths());

		// Children are loaded now, before the node is attached to the root, rather than on
		// expansion.
		dataNode.loadChildren();
		rootNode.add(dataNode);

		return rootNode;
	}

	protected class LotusExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
	{
		protected LotusExplorerTreeCellRenderer()
		{
		}

		/**
		 * Only nodes whose user object is a LotusChildFile count as resource nodes; a null node is
		 * not one.
		 */
		protected final boolean isResourceNode(ExplorerTreeNode etn)
		{
			if (etn != null)
			{
				Object obj = etn.getUserObject();
				if (obj instanceof LotusChildFile)
				{
					return true;
				}
			}

			return false;
		}

		public final String getTooltip(ExplorerTreeNode etn)
		{
			Object obj = etn.getUserObject();
			if (obj != null && obj instanceof LotusFile)
			{
				LotusFile lf = (LotusFile) obj;
				// A link's tooltip pairs the base name of its relative path with its link target
				// path; non-link Lotus files use the base tooltip, and other user objects get
				// none.
				if (lf.isLink())
				{
					return JFileTreeExplorer.FileExplorerTreeCellRenderer.formatTooltip(FileUtil.getBaseName(lf.getRelativeFilePath()), lf.isLink() ? lf.getLinkTargetPath() : lf.getPhysicalPath());
				}
				else
				{
					return super.getTooltip(etn);
				}
			}
			return null;
		}
	}

	public static boolean containsPath(ArrayList<LotusFile> files, String filePath)
	{
		// A null list, a null path or an empty list yields false; otherwise the scan stops at the
		// first entry that matches.
		if (files != null && filePath != null)
		{
			Iterator<LotusFile> i = files.iterator();
			while (i.hasNext())
			{
				LotusFile lotusFile = i.next();
				String rPath = lotusFile.getRelativeFilePath();
				// An entry matches on a case-insensitive equal path, or when isSubPath accepts
				// the entry's path with filePath.
				if (rPath.compareToIgnoreCase(filePath) == 0)
				{
					return true;
				}
				else
				{
					String parentPath = rPath;
					if (isSubPath(parentPath, filePath))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Folders get the plain or link folder icon. Files are matched by case-sensitive suffix, so
	 * a.nsf gets the database icon or its link form, but a.NSF falls through to the system icon
	 * for that path, as does any unknown suffix. Links are not distinguished for .box and .ntf
	 * files.
	 */
	public static Icon getIconFor(String relativeFilePath, boolean isFolder, boolean isLink)
	{
		Icon icon = null;

		if (isFolder)
		{
			if (isLink)
			{
				icon = dirLinkIcon;
			}
			else
			{
				icon = dirIcon;
			}
		}
		else
		{
			// locate icon from the mapping
			if (relativeFilePath.endsWith(".box"))
			{
				icon = mailboxIcon;
			}
			else if (relativeFilePath.endsWith(".nsf"))
			{
				if (isLink)
				{
					icon = databaseLinkIcon;
				}
				else
				{
					icon = databaseIcon;
				}
			}
			else if (relativeFilePath.endsWith(".ntf"))
			{
				icon = templateIcon;
			}
		}

		if (icon == null)
		{
			icon = SystemFileIcons.getIconForFileOrDefault(new File(relativeFilePath));
		}

		return icon;
	}
}
