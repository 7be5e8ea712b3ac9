/*
 * Builds tree nodes over LotusFile entries, listing each directory through the explorer's
 * rootSource and merging in configured source paths that the listing does not return. The
 * constructor narrows the parent's source list to entries under this node's relative path, and
 * createChild hands that list down. getFileCount triggers loadFiles, which lists once and orders
 * children with sorted directories before sorted files; buildChildren and addFileNodes then read
 * that array. listLotusFiles brackets all library work between initRuntimeLib and termRuntimeLib
 * on the shared rootSource.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.Environment;
import com.alrero.backup.LotusDominoBackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

public final class LotusExplorerTreeNode extends ExplorerTreeNode
{
    /**
     * Listed entries, directories first and then files, each group in natural order; null until
     * loadFiles runs, when listing threw, or when the node is not a directory.
     */
    private LotusFile children[] = null;

    private ArrayList sourceList = null;
    /**
     * Owning explorer; supplies rootSource for listing and rootPath for the source entries that
     * are added.
     */
    private final JLotusTreeExplorer explorer;

    public LotusExplorerTreeNode(JLotusTreeExplorer pLotusTreeExplorer, Object pUserObject, BackupSet pBackupSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild, boolean pListed, ArrayList pSourceList)
    {
        super(pUserObject, pBackupSet, pIcon, pLabel, pChecked, pSelectable, pHasChild, pListed);
        explorer = pLotusTreeExplorer;

        // Filters on the relative path: an empty relative path marks the root, which keeps the
        // whole list, and other nodes keep only String entries that isSubPath places below them.
        if (pSourceList == null) {
            sourceList = null;
        }
        else if (!(userObject instanceof LotusFile)) {
            sourceList = pSourceList;
        }
        else {
            String lRelativeFilePath = ((LotusFile)userObject).getRelativeFilePath();
            if (lRelativeFilePath.length() == 0) {
                sourceList = pSourceList;
            }
            else
            {
                ArrayList lSourceList = new ArrayList();
                for (int i = 0; i < pSourceList.size(); i++) {

                    Object lO = pSourceList.get(i);
                    if (!(lO instanceof String)) continue;
                    String lSourcePath = (String)lO;

                    if (JTreeExplorer.isSubPath(lRelativeFilePath, lSourcePath)) {
                        lSourceList.add(lSourcePath);
                    }
                }

                sourceList = lSourceList;
            }
        }
    }

    /**
     * Returns the virtual path as normalised by java.io.File, which applies the platform separator
     * and drops duplicate and trailing ones; a node without a LotusFile gives an empty string.
     */
    public final String getFilePath()
    {
         if (userObject != null && userObject instanceof LotusFile) {
             LotusFile lLotusFile = (LotusFile)userObject;
			 String lVirtualPath = lLotusFile.getVirtualPath();
             File lVirtualFile = new File(lVirtualPath);
             String lReturn = lVirtualFile.getPath();
             if (DebugLog.debugEnabled)
             {
                 System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.getSelectionPath(); call BackupSet.isSelected and/or BackupSet.isPartial");
                 System.out.println("LotusFile full path: " + lLotusFile.getBackupPath());
                 System.out.println("LotusFile relative path: " + lLotusFile.getRelativeFilePath());
                 System.out.println("Return: " + lReturn);
             }
            return lReturn;
         }
         else
	          return "";
    }

    /**
     * Asks the backup set's filter about the backup path as a File; any exception counts as not
     * filtered, as does a node without a LotusFile.
     */
    public final boolean isFilteredOut()
    {
        if (userObject != null && userObject instanceof LotusFile) {
            String lFullPath = ((LotusFile)userObject).getBackupPath();
            if (DebugLog.debugEnabled) {
                System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.isFiltered()");
                System.out.println("LotusFile full path: " + lFullPath);
            }
            try {
                File lFile = new File(lFullPath);
                return backupSet.isFiltered(lFile);
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    protected final void buildChildren()
    {
        // Relies on loadFiles having placed directories first; getFileCount performs that load
        // when needed.
        if (getFileCount() <= 0)
            return;

        // directories come first, stop at the first file
        for(int i = 0; i < children.length; i++) {
            if(children[i].isDir())    {
                ExplorerTreeNode lChild = createChild(children[i], true);
                add(lChild);
            }
            else {
                break;
            }
        }
    }

    /**
     * Forces the one-time load, so a count is never taken from an unlisted node; 0 when listing
     * failed or the node is not a directory.
     */
    public final int getFileCount()
    {
        loadFiles();

        return children == null? 0: children.length;
    }

    protected final synchronized void loadFiles()
    {
        if (filesListed)
            return;

        // Any Throwable from listing is swallowed, leaving children null so the node shows as
        // empty.
        try {
            if (userObject != null && userObject instanceof LotusFile)
                children = listLotusFiles();
        }
        catch(Throwable e) {}

        // Null entries are dropped while splitting into directories and files, and each group is
        // sorted on its own, so a directory named z still precedes a file named a.
        if (children != null) {
            LotusFile[] lLotusFileArray = children;

            ArrayList lArrayDir = new ArrayList();
            ArrayList lArrayFile = new ArrayList();

            for(int i = 0; i < lLotusFileArray.length; i++) {
                LotusFile lLotusFile = lLotusFileArray[i];
                if(lLotusFile != null) {
                    if(lLotusFile.isDir())
                        lArrayDir.add(lLotusFile);
                    else
                        lArrayFile.add(lLotusFile);
                }
            }

            Object lDirObjArray[] = lArrayDir.toArray();
            Object lFileObjArray[] = lArrayFile.toArray();

            if(Environment.sortIgnoreCase) {
                BackupSetInfo.sortNaturalIgnoreCase(lDirObjArray);
                BackupSetInfo.sortNaturalIgnoreCase(lFileObjArray);
            }
            else {
                BackupSetInfo.sortNatural(lDirObjArray);
                BackupSetInfo.sortNatural(lFileObjArray);
            }

            int lDirCount = lDirObjArray.length;
            int lFileCount = lFileObjArray.length;
            // Directories fill indices 0 to lDirCount-1 and files follow, which buildChildren's
            // early break depends on.
            LotusFile[] lChildren = new LotusFile[lDirCount+lFileCount];
            for(int i = 0; i < lDirCount; i++) {
                lChildren[i] = (LotusFile)lDirObjArray[i];
            }
            for(int i = 0; i < lFileCount; i++) {
                lChildren[lDirCount+i] = (LotusFile)lFileObjArray[i];
            }

            children = lChildren;
        }

        // Set whether or not listing worked, so a failed listing is not retried while filesListed
        // stays true.
        filesListed = true;
    }

    /**
     * Lists a directory node's children with missing source entries merged in; returns null for
     * any node that is not a LotusFile directory.
     */
    private LotusFile[] listLotusFiles()
    {
        if (DebugLog.debugEnabled)
            System.out.println("[UI - pre] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles()");

        if (userObject != null && userObject instanceof LotusFile && ((LotusFile)userObject).isDir())
        {
             LotusFile lLotusFile = (LotusFile)userObject;
             if (DebugLog.debugEnabled)
             {
                 System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles(); call LotusBackupManager.listFiles");
                 System.out.println("LotusFile full path: " + lLotusFile.getBackupPath());
                 System.out.println("LotusFile relative path: " + lLotusFile.getRelativeFilePath());
             }

             LotusFile[] lLotusFiles;
    		 try
    		 {
    		   // The runtime library is opened per call and closed in finally even when listFiles2
    		   // throws; an exception from any of the three calls gives an empty listing.
    		   explorer.rootSource.initRuntimeLib();
    		   try {
    		       lLotusFiles = explorer.rootSource.listFiles2(lLotusFile);
    		   }
    		   finally {
    		       explorer.rootSource.termRuntimeLib();
    		   }
    		 }
    		 catch (Exception e)
    		 {
    			lLotusFiles = new LotusFile[0];
    			if (DebugLog.debugEnabled)
    			   System.out.println("List lotus file error: " + e.getMessage());
    		 }

    		 // Add source entries that are not in the listed files
            if (sourceList != null) {
                ArrayList lFileList = new ArrayList();
                lFileList.addAll(Arrays.asList(lLotusFiles));

                for(int i = 0; i < sourceList.size(); i++) {

                    Object lO = sourceList.get(i);
                    if (!(lO instanceof String)) continue;
                    String lSourcePath = (String)lO;

                    if (!JLotusTreeExplorer.containsPath(lFileList, lSourcePath)) {
                        String lFilePath = ((LotusFile)userObject).getRelativeFilePath();

                        // Cuts the source to the first level below this node: for relative path db
                        // and source db\mail\x the search starts at index 3 and stops at the
                        // backslash at 7, adding db\mail with its child flag set.
                        int lEndIdx = lSourcePath.indexOf(FileUtil.getSeparator(lSourcePath), lFilePath.length()+1);
                        if (lEndIdx >= 0)
                            lSourcePath = lSourcePath.substring(0, lEndIdx);

                        boolean lHasChild = false;
                        if (lEndIdx >= 0) {
                            lHasChild = true;
                        }
                        else {
                            // With no deeper separator, the entry has children only when a source
                            // entry after i lies below it.
                            for (int j = i+1; j < sourceList.size(); j++) {
                                if (JTreeExplorer.isSubPath(lSourcePath, (String)sourceList.get(j))) {
                                    lHasChild = true;
                                    break;
                                }
                            }
                        }

                        // The child flag becomes the entry's directory flag, and the link flag is
                        // set when rootSource is a LotusDominoBackup; LotusChildFile joins the
                        // entry to explorer.rootPath.
                        lFileList.add(new LotusChildFile(lSourcePath, explorer.rootPath, lLotusFile, lHasChild, explorer.rootSource instanceof LotusDominoBackup));
                    }
                }
                // A new array is returned only when entries were added; loadFiles sorts the result
                // either way.
                if (lFileList.size() > lLotusFiles.length) {
                    return (LotusFile[])lFileList.toArray(new LotusFile[lFileList.size()]);
                }
            }

            return lLotusFiles;
        }
        else
            return null;
    }

    /**
     * Adds up to pLength child nodes from index pFrom and returns the total entry count, not the
     * number added. Example: with 10 entries, pFrom 8 and pLength 5, it adds entries 8 and 9 and
     * returns 10; the pFrom test runs first, so lCount stops once the end is reached.
     */
    protected final int addFileNodes(Collection pTarget, int pFrom, int pLength)
    {
        int lLength = this.getFileCount();
        int lCount = 0;
        while (pFrom < lLength && lCount++ < pLength)
        {
            pTarget.add(createChild(children[pFrom++], false));
        }

        return lLength;
    }

    protected final ExplorerTreeNode createChild(Object pUserObject, boolean pListed)
    {
        // Icons come from the physical path, with link styling for directory or database links;
        // objects that are not LotusFile get no icon and an empty label.
        Icon lIcon = !(pUserObject instanceof LotusFile) ? null : JLotusTreeExplorer.getIconFor(((LotusFile)pUserObject).getPhysicalPath(), ((LotusFile)pUserObject).isDir(), ((LotusFile)pUserObject).isDirLink() || ((LotusFile)pUserObject).isDBLink());
        String lLabel = "";
        if (pUserObject instanceof LotusFile) {
            lLabel = ((LotusFile)pUserObject).getFileName();
        }
        // Checked follows pListed, every child is selectable, its child flag is this node's
        // isExpandable(), and the already narrowed source list is passed on.
        return new LotusExplorerTreeNode(explorer, pUserObject, backupSet, lIcon, lLabel, pListed, true, this.isExpandable(), true, sourceList);
    }

    /**
     * The explorer's rootSource serves as the file index for every node of this tree.
     */
    protected final BackupFileIndex getFileSet()
    {
        return explorer.rootSource;
    }
}
