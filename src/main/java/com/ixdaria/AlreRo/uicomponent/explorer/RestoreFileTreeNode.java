package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.alrero.backup.InventoryType;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * <b>Restore File Tree Node</b><br/>
 * A tree node which can link to sub directory files of a list file nodes.
 *
 * @see RestoreFileNode3
 */
public final class RestoreFileTreeNode extends RestoreFileNode3
{
    /**
     * When this is null, isSelectable skips the restorable check and relies only on the base
     * selectable flag.
     */
    private RestoreOption restoreHandler;

    /* Arguments:
        restoreFile: The restore file of the tree node to be created.
        restoreSet: The restore set of the restore file to be created.
        labelPrefix: the label prefix of the node.
        */
    private RestoreFileTreeNode(RestoreFile restoreFile, RestoreSet restoreSet, RestoreOption restoreOption, String labelPrefix)
    {
        super(restoreFile, restoreSet, labelPrefix);
        // The child constructor only receives a label prefix; icon and label handling are left to
        // the parent class.
        restoreHandler = restoreOption;
    }

    /**
     * constructor is same as the corresponding <code>RestoreFileNode3</code> constructor,
     * with a restore option added
     *
     * @see RestoreFileNode3
     */
    public RestoreFileTreeNode(RestoreFile restoreFile, RestoreSet restoreSet, RestoreOption restoreOption, Icon icon, String label, boolean selectable, boolean isVisible, boolean isExpandable, boolean childLoading)
    {
        super(restoreFile, restoreSet, icon, label, selectable, isVisible, isExpandable, childLoading);
        restoreHandler = restoreOption;
    }

    protected final String getRelativePath(RestoreFile file, String labelPrefix)
    {
        // prefer the display name when one is set
        String displayName = file.getDisplayName();
        // A display name that is only whitespace counts as absent, and the relative path is used
        // instead.
        if (displayName != null && !"".equals(displayName.trim()))
        {
            return displayName;
        }

        return super.getRelativePath(file, labelPrefix);
    }

    protected final Icon getIcon(RestoreFile restoreFile, String extType)
    {
        if (restoreFile == null)
        {
            return SystemFileIcons.FILE_ICON;
        }

        String label = restoreFile.getExtType();
        String realFilePath;
        // Hypervisor nodes take the restore set version as their path for icon lookup rather than
        // the file path.
        if (restoreSet != null && "HYPERVISOR_NODE".equals(label))
        {
            realFilePath = restoreSet.getVersion();
        }
        else
        {
            realFilePath = restoreFile.getFullPath();
        }

        return JVMwareTreeRestorer.getIcon(realFilePath, label);
    }

    protected final RestoreFileNode3 createChild(RestoreFile childFile)
    {
        String labelPrefix = "";
        if (userObject instanceof RestoreFile)
        {
            labelPrefix = ((RestoreFile) userObject).getFullPath();
        }
        // The child's label prefix is this node's full path, or empty when the user object is not
        // a RestoreFile.
        return new RestoreFileTreeNode(childFile, restoreSet, restoreHandler, labelPrefix);
    }

    /**
     * This method add a placeholder node, except for floppy and hard disk entries.
     */
    public final void addLoadingPlaceholder()
    {
        // Nodes that do not wrap a RestoreFile never get a placeholder.
        if (userObject == null || !(userObject instanceof RestoreFile))
        {
            return;
        }

        // if current entry is harddisk or floppy file, don't add place holder node.
        if (!InventoryType.VmFloppyDrive.toString().equals(((RestoreFile) userObject).getExtType()) && !InventoryType.VmHardDisk.toString().equals(((RestoreFile) userObject).getExtType()) && !InventoryType.VddkVmHardDisk.toString().equals(((RestoreFile) userObject).getExtType()))
        {
            super.addLoadingPlaceholder();
        }
    }

    public final boolean isSelectable()
    {
        final boolean thisNodeIsSelectable = super.isSelectable();
        final RestoreSet myRestoreSet = restoreSet;
        final RestoreOption myJVMware = restoreHandler;
        final Object myUserObject = userObject;

        // check for restorable status
        boolean isRestorable = true;
        // The restorable lookup runs only for selectable nodes that have a restore option and a
        // RestoreFile user object.
        if (thisNodeIsSelectable && myJVMware != null && myUserObject instanceof RestoreFile)
        {
            // grey out 'not restorable' vm file entries
            if (!JVMwareTreeRestorer.isRestorable(myRestoreSet, (RestoreFile) myUserObject, false))
            {
                isRestorable = false;
            }
        }

        return (thisNodeIsSelectable && isRestorable);
    }

    protected final int queryRestoreFiles(RestoreSet restoreSet, List<RestoreFile> children, String fullParentPath, String userParentPath, int fromIndex, int size, SimpleUserProfile userProfile, String fileType)
    {
        int totalChildren = 0;

        // nothing to query for a missing restore file or a floppy drive
        if ((userObject != null && (userObject instanceof RestoreFile))
                && !InventoryType.VmFloppyDrive.toString().equals(((RestoreFile) userObject).getExtType()))
        {
            if (!InventoryType.VddkVmHardDisk.toString().equals(((RestoreFile) userObject).getExtType()))
            {
                totalChildren += super.queryRestoreFiles(restoreSet, children, fullParentPath, userParentPath, fromIndex, size, userProfile, fileType);
                final List myChildren = children;

                RestoreFile tempRestoreFile;
                if (children != null && !myChildren.isEmpty())
                {
                    for (int i = 0; i < myChildren.size(); i++)
                    {
                        tempRestoreFile = (RestoreFile) myChildren.get(i);
                        // add target info to restorefile
                        JVMwareTreeRestorer.resolveFileSystemTarget(tempRestoreFile);
                    }
                }
            }
            else
            {
                // For VDDK disks the whole child list is fetched (index 0, size -1), ignoring the
                // requested range, so the latest VDDK file can be picked from all of them.
                totalChildren += super.queryRestoreFiles(restoreSet, children, fullParentPath, userParentPath, 0, -1, userProfile, fileType);
                final List myChildren = children;

                RestoreFile tempRestoreFile;
                // get latest vddk file by backup job
                if (children != null && !myChildren.isEmpty())
                {
                    RestoreFile latest = null;
                    for (int i = 0; i < myChildren.size(); i++)
                    {
                        tempRestoreFile = (RestoreFile) myChildren.get(i);
                        if (InventoryType.VddkFile.toString().equals(tempRestoreFile.getExtType()) && tempRestoreFile.getName().toLowerCase().endsWith(".vddk"))
                        {
                            if (latest == null)
                            {
                                latest = tempRestoreFile;
                            }
                            else
                            {
                                // When backup jobs are equal, the later entry in the list replaces
                                // the earlier one.
                                if (tempRestoreFile.getLongBackupJob() >= latest.getLongBackupJob())
                                {
                                    if (myChildren.remove(latest))
                                    {
                                        // Stepping the index back makes up for the removed
                                        // element, so no entry is skipped; the total is reduced to
                                        // match.
                                        i--;
                                        totalChildren--;
                                    }
                                    latest = tempRestoreFile;
                                }
                                else
                                {
                                    if (myChildren.remove(tempRestoreFile))
                                    {
                                        i--;
                                        totalChildren--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return totalChildren;
    }

    /**
     * This method return all the one-level (i.e. immediate) children of the given restore file,
     * each resolved and linked to the given restore file as its parent.
     * Returns <code>null</code> if the given restore file is <code>null</code> or no children are found.
     *
     * @param currentRestoreFile
     *         the restore file to get its child
     * @return list of one-level (i.e. immediate) children of the given restore file
     */
    public final Collection<RestoreFile> getChildRestoreFiles(RestoreFile currentRestoreFile)
    {
        if (currentRestoreFile == null)
        {
            return null;
        }

        Collection<RestoreFile> children = super.getChildRestoreFiles(currentRestoreFile);
        RestoreFile ancestor = currentRestoreFile;
        // This null check on currentRestoreFile repeats the guard above; only the children check
        // can be true here.
        if (currentRestoreFile == null || children == null)
        {
            return null;
        }

        for (RestoreFile tempRestoreFile : children)
        {
            RestoreFile myRestoreFile = tempRestoreFile;
            JVMwareTreeRestorer.resolveFileSystemTarget(myRestoreFile);
            // Each child is linked to the queried file as its parent after its target is resolved.
            myRestoreFile.setParentRestoreFile(ancestor);
        }

        return children;
    }
}
