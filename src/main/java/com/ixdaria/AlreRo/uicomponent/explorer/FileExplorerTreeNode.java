/*
 * Builds the local file tree for choosing backup sources, where each node lists a directory and
 * adds any configured source paths that the listing does not show. A node keeps only the source
 * paths below its own file, and createChild hands that narrowed list to each child, so every level
 * sees only its own sources. loadFiles fills files once per node, guarded by filesListed, and
 * buildChildren turns the leading directories of that array into child nodes. Links are not
 * crawled: filterSources marks link nodes as childless, and loadFiles skips the real listing for
 * supported links and LocalFileEntry objects.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.Icon;

public final class FileExplorerTreeNode extends ExplorerTreeNode
{
    /**
     * Source paths, as strings, that lie under this node's file; null means no source list was
     * given, and a non-File node keeps the list it was handed unchanged.
     */
    private ArrayList sourceList = null;
    /**
     * Shared by every node: while false, isFileSystem treats each file as a file-system entry, and
     * a failed reflective call sets it back to false for all later nodes.
     */
    public static boolean useFileSystemView = false;

    public FileExplorerTreeNode()
    {

    } // End of FileExplorerTreeNode

    /**
     * Used for children that are not File objects; such a node carries the source list but no
     * backup set, icon or label.
     */
    private FileExplorerTreeNode(Object pUserObject, ArrayList pSourceList)
    {
        super(pUserObject);

        filterSources(pSourceList);
    }

    /**
     * Used for plain File children; whether the node can be selected comes from isFileSystem, so
     * entries that FileSystemView reports as outside the file system are not selectable.
     */
    private FileExplorerTreeNode(File pFile, BackupSet pBackupSet, boolean pLoaded, boolean pHasChild, ArrayList pSourceList)
    {
        super(pFile, pBackupSet, pLoaded, pHasChild);
        selectable = isFileSystem(pFile);

        filterSources(pSourceList);
    }

    public FileExplorerTreeNode(Object pUserObject, BackupSet pBackupSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild, boolean pListed, ArrayList pSourceList)
    {
        // it always has file lists
        super(pUserObject, pBackupSet, pIcon, pLabel, pChecked, pSelectable, pHasChild, true);

        filterSources(pSourceList);
    }

    public FileExplorerTreeNode(Object pUserObject, BackupSet pBackupSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild, boolean pListed)
    {
        // always created as checked
        super(pUserObject, pBackupSet, pIcon, pLabel, true, pSelectable, pHasChild, pListed);

        ArrayList lSourceList = null;
        if (pBackupSet != null) {
            lSourceList = new ArrayList(pBackupSet.getSelectedSourceList());
            lSourceList.addAll(pBackupSet.getDeselectedSourceList());
        }

        filterSources(lSourceList);
    }

	/**
	 * Keeps only the String entries for which JTreeExplorer.isSubPath(nodePath, entry) holds and
	 * drops all others, including non-strings; a non-File user object shares the given list
	 * instead of a filtered copy.
	 */
	private void filterSources(ArrayList pSourceList)
	{
		if (pSourceList == null)
		{
			sourceList = null;
		}
		else if (!(userObject instanceof File))
		{
			sourceList = pSourceList;
		}
		else
		{
			ArrayList lSourceList = new ArrayList();

			String lPath = ((File)userObject).getPath();
			for(int i = 0; i < pSourceList.size(); i++) {

				Object lO = pSourceList.get(i);
				if (!(lO instanceof String)) continue;

				String lSourcePath = (String)lO;

				if(JTreeExplorer.isSubPath(lPath, lSourcePath))
				    lSourceList.add(lSourcePath);
			}
			sourceList = lSourceList;
		}

		// Runs after the filter in every case: a symbolic link or link file reports no children,
		// so the tree does not expand into link targets.
		Object lO = getUserObject();
        if (lO != null && lO instanceof File) {
			if(FileUtil.isSymbolicLink((File)lO) || FileUtil.isLink((File)lO)) {
                hasChildren = false;
			}
		}
	}

	/**
	 * Synchronized and guarded by filesListed so concurrent expansions list a directory once;
	 * filesListed is set even when nothing was found, so later calls do not list again unless it
	 * is reset.
	 */
	protected final synchronized void loadFiles() {
		if (filesListed) return;

		// not crawl symbolic link
		if (!(userObject instanceof LocalFileEntry) &&
            !(userObject instanceof File && SystemFileIcons.isSupportedLink((File)userObject))) {
			super.loadFiles();
		}

		// Each source path absent from the listing is added as a LocalFileEntry cut to the first
		// level below this node. Example: for node C:\data and source C:\data\a\b.txt the
		// separator search starts at index 8, finds the backslash at 9, and adds C:\data\a with
		// its child flag set.
		if (sourceList != null) {
			ArrayList lFileList = new ArrayList();

			int lCount = files == null? 0 : files.length;
	    	for(int i = 0; i < lCount; i++) {
	    	    lFileList.add(files[i]);
	    	}

			for(int i = 0; i < sourceList.size(); i++) {

				Object lO = sourceList.get(i);
				if (!(lO instanceof String)) continue;
				String lSourcePath = (String)lO;

			    if (!JFileTreeExplorer.containsPath(lFileList, lSourcePath)) {
					// Only File nodes know their own path, so a source cannot be placed under a
					// non-File node.
					if (!(userObject instanceof File)) continue;
					String lFilePath = ((File)userObject).getPath();

					int lEndIdx = lSourcePath.indexOf(FileUtil.getSeparator(lSourcePath), lFilePath.length()+1);
					if (lEndIdx >= 0)
					    lSourcePath = lSourcePath.substring(0, lEndIdx);

				    boolean lHasChild = false;
					if (lEndIdx >= 0) {
						lHasChild = true;
					}
					else {
						// With no deeper separator the entry is the source itself; it still gets a
						// child flag when an entry after i in the list lies under it.
						for (int j = i+1; j < sourceList.size(); j++) {
						    if (JTreeExplorer.isSubPath(lSourcePath, (String)sourceList.get(j))) {
								lHasChild = true;
								break;
							}
						}
					}

					lFileList.add(new LocalFileEntry(lSourcePath, lHasChild));
				}
			}

			// Re-sorts only when sources were added, so a plain listing keeps the order
			// super.loadFiles gave it; Environment.sortIgnoreCase picks case-insensitive name
			// order.
			if (lFileList.size() > lCount) {
 			    files = (File[])lFileList.toArray(new File[0]);

			    if (Environment.sortIgnoreCase)
			        BackupSetInfo.sortFilesByNameIgnoreCase(files);
			    else
			        BackupSetInfo.sortFilesByName(files);
			}
		}

		filesListed = true;
	}

    /**
     * Non-File objects get a bare node carrying the source list; LocalFileEntry children take icon
     * and name from the entry, are selectable and start checked when pListed is true; other Files
     * use the File constructor. Every child's child flag is this node's isExpandable().
     */
    protected final ExplorerTreeNode createChild(Object pUserObject, boolean pListed)
    {
	    if (!(pUserObject instanceof File)) {
    	    return new FileExplorerTreeNode(pUserObject, this.sourceList);
    	}
	    else if (pUserObject instanceof LocalFileEntry)
		{
			boolean lChecked = pListed;
			File lFile = (File)pUserObject;
			LocalFileEntry lEntry = (LocalFileEntry)pUserObject;

			return new FileExplorerTreeNode(lFile, backupSet, lEntry.getIcon(), lEntry.getName(), lChecked, true, this.isExpandable(), true, this.sourceList);
		}
		else
		{
			return new FileExplorerTreeNode((File)pUserObject, backupSet, pListed, this.isExpandable(), this.sourceList);
		}
    }

	protected final void buildChildren()
	{
		if (this.getFileCount() <= 0)
			return;

		if(JTreeExplorer.debug)
			System.out.println("[info][JFileTreeExplorer.insertAllChlidren] chlidrenList.length: " + files.length);

		for(int i = 0; i < files.length; i++) {

			if (JTreeExplorer.debug) {
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] " + i + ": " + files[i].getPath());
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isDirectory(): " + files[i].isDirectory());
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isFile(): " + files[i].isFile());
			}

			if(files[i].isDirectory()) {

				if(JTreeExplorer.debug) {
					System.out.println("[info][JFileTreeExplorer.insertAllChlidren] Insert to Directory Tree Node.");
				}

				ExplorerTreeNode lChild = createChild(files[i], true);
          		add(lChild);
			}
			else {
				// Stops at the first non-directory, so only the run of directories at the start of
				// files becomes child nodes and plain files stay out of the tree.
				break;
			}
		}
	}

    // Calls FileSystemView.isFileSystem through reflection
    protected static boolean isFileSystem(File pFile)
    {
        // While disabled every file counts as a file-system entry and no reflection is attempted.
        if (!useFileSystemView)
            return true;

        // Files with a system icon and .lnk shortcuts count as file-system entries without asking
        // FileSystemView.
        if (SystemFileIcons.isAvailable(pFile) || pFile.getName().endsWith(".lnk"))
            return true;

        boolean lFlag = true;

        try
        {
            // Looked up by name through reflection, so a missing class or method ends in the catch
            // below.
            Class fsv = Class.forName("javax.swing.filechooser.FileSystemView");
            Method isFileSystem = fsv.getMethod("isFileSystem", new Class[]{File.class});
            lFlag = ((Boolean)isFileSystem.invoke(SystemFileIcons.getFileSystemView(), new Object[]{pFile})).booleanValue();
        }
        catch (Exception ex)
        {
            // Any reflective failure turns the check off for all nodes and leaves lFlag true, so
            // this file stays selectable.
            useFileSystemView = false;
        }
        return lFlag;
    }
}
