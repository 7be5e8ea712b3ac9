package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.CloudRestoreListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Tree node backed by a RestoreFile whose selection state is held by the RestoreSet; a file that
 * is not the latest version is shown as a deleted entry.
 */
public abstract class RestoreFileNode2 extends ExplorerTreeNode {

    /* us the following variables to indicate the 
     * resotrefile node is a virtual deleted folder    
     */
    private boolean deleted = false;
    private String deletedLabel = "";

    protected RestoreSet restoreSet = null;

    public RestoreFileNode2() {
    }

    /**
     * Creates a new instance of RestoreFileNode2
     */
    public RestoreFileNode2(RestoreFile file, RestoreSet set) {
        super(file);

        // A null file is never marked deleted, so nodes built without a file get no label.
        deleted = (file != null && !file.getLatest());
        if (deleted) {
            deletedLabel = UIResources.resources.getMessage("DELETED");
        }

        restoreSet = set;
    }

    protected final String getFilePath() {
        if (userObject == null || !(userObject instanceof RestoreFile)) {
            return null;
        }

        RestoreFile rFile = (RestoreFile) userObject;
        // Joins the path, backup job, in-job value and type, so one path from different jobs or
        // types gives different keys.
        return new StringBuffer().append(rFile.getFullPath()).append(rFile.getBackupJob()).append(rFile.getInBackupJob()).append(rFile.getType()).toString();
    }

    protected final RestoreFile getRestoreFile() {
        if (userObject == null || !(userObject instanceof RestoreFile)) {
            return null;
        }

        return (RestoreFile) userObject;
    }

    protected String getDeletedText() {
        return (deletedLabel == null || "".equals(deletedLabel)) ? "" : deletedLabel;
    }

    public void select() {
        RestoreFile file = getRestoreFile();
        // Selection is silently ignored without a restore set or file, and any exception from the
        // set is swallowed.
        if (restoreSet == null || file == null) {
            return;
        }

        try {
            restoreSet.doUserSelect(file);
        }
        catch (Exception e) {
        }
    }

    protected boolean isPartial() {
        RestoreFile file = getRestoreFile();
        if (restoreSet == null || file == null) {
            return false;
        }

        return restoreSet.isPartial(file);
    }
    
    protected boolean isSelected() {
        RestoreFile file = getRestoreFile();
        if (restoreSet == null || file == null) {
            return false;
        }

        return restoreSet.isSelected(file);
    }

    protected final void selectAll() {
        RestoreFile file = getRestoreFile();
        if (restoreSet == null || file == null) {
            return;
        }

        try {
            restoreSet.selectAll(file);
        }
        catch (Exception e) {
        }
    }

    protected final void deselectAll() {
        RestoreFile file = getRestoreFile();
        if (restoreSet == null || file == null) {
            return;
        }

        try {
            restoreSet.deselectAll(file);
        }
        catch (Exception e) {
        }
    }

    public final int addChildrenTo(Collection children, int size, int count) {
        return loadChildren(children, size, count, null);
    }

    public final int loadChildren(Collection children, int size, int count, SimpleUserProfile suProfile) {
        // size is a 1-based page number and count the page length; -1 is allowed for both, while 0
        // or other negatives load nothing and return 0.
        if (children == null || size == 0 || size < -1 || count == 0 || count < -1) {
            return 0;
        }

        List childFiles = new ArrayList();
        int totalCount = 0;

        if (childrenLoaded) {
            // Get number of direct child node of this node.
            int nodeChildCount = getChildCount();
            // Get the index of necessary child node.
            int nodeIndex = (size - 1) * count;
            // Get the count of new child node loaded.
            int loadedChildCount = collectChildren(children, nodeIndex, count);
            // Query the files of this node's path.
            RestoreFile thisFile = getRestoreFile();
            if (thisFile != null) {
                totalCount = queryRestoreFiles(restoreSet, childFiles, thisFile.getFullPath(), thisFile.getVirtualPath(), size, count, suProfile, thisFile.getFullBackupJob());
            }
            // Get the index of new child node.
            int nodeStartingIndex = nodeIndex > nodeChildCount ? nodeIndex - nodeChildCount : 0;

            // Load necessary child node.
            for (int i = 0; i < childFiles.size() && loadedChildCount < count;) {
                RestoreFile childFile = (RestoreFile) childFiles.get(i);
                // Directories are removed from the list.
                if (childFile.isDir()) {
                    // The index is not advanced after a removal, because the next entry has
                    // shifted into slot i.
                    childFiles.remove(i);
                    continue;
                }

                if (i >= nodeStartingIndex) {
                    ExplorerTreeNode explorerNode = createChild(childFile, false);
                    children.add(explorerNode);
                    loadedChildCount++;
                }

                i++;
            }
        }
        else {
            // must be RestoreFile
            if (!(userObject instanceof RestoreFile)) {
                return 0;
            }

            // query child node of this node.
            RestoreFile parentFile = (RestoreFile) userObject;
            // Non-directories have no children, so the result stays empty and the count stays 0.
            if (parentFile != null && parentFile.isDir()) {
                BackupSet backupSet;
                // File system folders are only listed when the backup set follows links.
                if (parentFile.isFileSystemObject()
                        && ((backupSet = BackupSetActions.getInstance().getBackupSet(restoreSet.getBackupSetID())) == null || !backupSet.isFollowLink())) {
                    totalCount = 0;
                }
                else {
                    totalCount = queryRestoreFiles(restoreSet, childFiles, parentFile.getFullPath(), parentFile.getVirtualPath(), size, count, suProfile, parentFile.getFullBackupJob());
                }
            }

            // Load child node from result list.
            Iterator childFileIt = childFiles.iterator();
            while (childFileIt.hasNext()) {
                RestoreFile childFile = (RestoreFile) childFileIt.next();
                // Each child is linked to this node's file so its parent is known later.
                childFile.setParentRestoreFile((RestoreFile) userObject);
                ExplorerTreeNode explorerNode = createChild(childFile, false);
                children.add(explorerNode);
            }
        }

        return totalCount;
    }

    protected int collectChildren(Collection children, int size, int count) {
        // size is used here as the starting child index, not a page number.
        int i = size;
        int total = getChildCount();
        int j = 0;

        while (i < total && j < count) {
            children.add(getChildAt(i));
            i++;
            j++;
        }

        return j;
    }

    /**
     * Returns true if the object is deleted, false otherwise
     *
     */
    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * Returns true if the object is expandable, false otherwise
     *
     * @return true if the object is expandable, false otherwise
     */
    public final boolean isExpandable() {
        // Unselectable nodes are never expandable, even when flagged expandable.
        if (!expandable) {
            return false;
        }

        if (isUnselectable()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the object is not selectable, false otherwise
     *
     */
    public boolean isUnselectable() {
        RestoreFile file = getRestoreFile();
        if (restoreSet == null || file == null) {
            return false;
        }

        return !restoreSet.isSelectable(file);
    }

    /**
     * Retrieve the next level restore files for the given parent object
     */
    public static Collection<RestoreFile> listRestoreFiles(RestoreSet restoreSet, String parentPath, String parentVirPath) {
        if (restoreSet == null || parentPath == null) {
            return null;
        }
        try {
            // An empty backup job on the set means the backup root, which asks for "ALL".
            boolean flBackupRoot = restoreSet.getBackupJob().equals("");
            CloudRestoreListUtil restoreRetriever = restoreSet.getCloudRestoreListUtil();
            return restoreRetriever.listRestoreFiles(restoreSet, parentPath, parentVirPath, "DIR", "", flBackupRoot ? "ALL" : "");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Get the next level top restore files for a specified restore file to be
     * explored
     *
     * @param parentRestoreFile	the restore file to be explored
     * @return	next level
     */
    public Collection<RestoreFile> getChildRestoreFiles(RestoreFile parentRestoreFile) {
        return listChildRestoreFiles(restoreSet, parentRestoreFile);
    }

    public static Collection<RestoreFile> listChildRestoreFiles(RestoreSet restoreSet, RestoreFile parentRestoreFile) {
        // Returns null rather than an empty collection for a null file or a non-directory.
        if (parentRestoreFile == null || !parentRestoreFile.isDir()) {
            return null;
        }

        String parentPath = parentRestoreFile.getFullPath();

        String parentVirPath = parentRestoreFile.getVirtualPath();
        String backupJob = parentRestoreFile.getFullBackupJob();

        // Retrieve the next level files on this directory
        Collection restoreFiles = listRestoreFiles(restoreSet, parentPath, parentVirPath);
        if (restoreFiles != null) {
            // Set its parent
            Iterator it = restoreFiles.iterator();
            while (it.hasNext()) {
                RestoreFile file = (RestoreFile) it.next();
                file.setParentRestoreFile(parentRestoreFile);
            }
        }

        return restoreFiles;
    }

    /**
     * Query the next level restore files for the given parent object
     *
     * @return the total count of files
     */
    protected int queryRestoreFiles(RestoreSet restoreSet, List<RestoreFile> restoreFiles, String parentPath, String parentVirPath, int size, int count, SimpleUserProfile suProfile, String backupJob) {
        if (restoreSet == null || restoreFiles == null || parentPath == null) {
            return 0;
        }

        // Any failure, including Errors, yields 0 with the list possibly partly filled.
        try {
            boolean flBackupRoot = restoreSet.getBackupJob().equals("");
            CloudRestoreListUtil restoreRetriever = restoreSet.getCloudRestoreListUtil();
            return restoreRetriever.queryRestoreFiles(restoreSet, restoreFiles, parentPath, parentVirPath, size, count, "ALL", suProfile, "", flBackupRoot ? "ALL" : "");
        }
        catch (Throwable t) {
        }

        return 0;
    }
}
