package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.ui.SystemFileIcons;

import java.io.File;
import java.util.ArrayList;

/**
 * Explorer of the local file system: "My Computer" with one node for each root (drive), whose
 * folders and files load when expanded.
 */
public class JFileTreeExplorer extends JTreeExplorer
{
	public JFileTreeExplorer(ComponentController parentComponent)
	{
		super(parentComponent);
		jExplorerTree.setRootVisible(true);
		jExplorerTree.setCellRenderer(new FileExplorerTreeCellRenderer());
	}

	protected ExplorerTreeNode createRootNode()
	{
		String myComputer = UIResources.resources.getMessage("MY_COMPUTER");
		ExplorerTreeNode root = new FileExplorerTreeNode(new File(myComputer), null, SystemFileIcons.COMPUTER_ICON, myComputer, true, false, true, false);
		File[] roots = getFileRoots();
		for (int i = 0; roots != null && i < roots.length; i++)
		{
			FileExplorerTreeNode node = new FileExplorerTreeNode(roots[i], backupSet, SystemFileIcons.getRootIcon(roots[i]), SystemFileIcons.getDisplayName(roots[i]), true, true, true, true);
			node.addLoadingPlaceholder();
			root.add(node);
		}
		return root;
	}

	/**
	 * The roots of the local file system that can be backed up (remote drives left out).
	 */
	public static File[] getFileRoots()
	{
		return SystemFileIcons.filterFiles(File.listRoots(), true);
	}

	/**
	 * True when a file of the list has the path, or the path lies under one of them.
	 */
	public static boolean containsPath(ArrayList files, String path)
	{
		if (files == null || path == null)
			return false;
		for (Object o : files)
		{
			String p = o instanceof File ? ((File) o).getPath() : String.valueOf(o);
			if (isSubPath(p, path))
				return true;
		}
		return false;
	}

	/**
	 * Shows links with the path they point to.
	 */
	public static class FileExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
	{
		public static String formatLinkText(String name, String target)
		{
			return target == null || "".equals(target) ? name : name + " -> " + target;
		}

		public static String formatTooltip(String name, String path)
		{
			return path == null || "".equals(path) ? name : name + " (" + path + ")";
		}
	}
}
