/*
 * Restore-tree node built around a RestoreFile, with the modified-date and size texts computed
 * once when the node is made. The root-path constructor derives checked, icon, label, selectable
 * and child state from the file and its backup set, while the other constructors take those values
 * from the caller. Children load lazily: initialize adds a loading placeholder, buildChildren
 * creates one node per child restore file through the overridable createChild, and refresh clears
 * them so they are built again. Subclasses change labels, icons, formatting and child creation by
 * overriding the protected hooks, which the constructors call.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.SizeFormatter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

public class RestoreFileNode3 extends RestoreFileNode2
{

    /**
     * Both texts stay empty for entries that show no date or size.
     */
    private String lastModifiedText = "";
    private String sizeText = "";

    public RestoreFileNode3()
    {
    }

    /**
     * Shared by every RestoreFile constructor; it calls the overridable formatters, so a subclass
     * override runs before the subclass's own fields are set.
     */
    private RestoreFileNode3(RestoreFile pFile, RestoreSet pRestoreSet)
    {
        super(pFile, pRestoreSet);
        this.lastModifiedText = formatModifiedDate(pFile);
        this.sizeText = formatSize(pFile);
    }

    public RestoreFileNode3(RestoreFile pFile, RestoreSet pRestoreSet, String pRootPath)
    {
        this(pFile, pRestoreSet);

        // checked marks entries that are not plain files; a file-system object is unchecked again
        // when its backup set does not follow links.
        checked = !pFile.isFile();
        if (checked && pFile.isFileSystemObject())
        {
            BackupSet lBackupSet = BackupSetActions.getActiveProfile().getBackupSetById(pRestoreSet.getBackupSetID());
            if (lBackupSet != null && !lBackupSet.isFollowLink())
                checked = false;
        }
        icon = getIcon(pFile, pRootPath);
        label = getRelativePath(pFile, pRootPath);
        ProjectInfo lProjectInfo = ProjectHolder.getProjectInfo();
        // Selectable when unchecked, when a project is loaded, or when the restore set names a
        // backup job; && binds tighter, so the null check guards only the job test.
        selectable = !checked || lProjectInfo != null || pRestoreSet != null && !("").equals(pRestoreSet.getBackupJob());

        // Only checked entries that are not file-system objects can expand, so file-system objects
        // show no children.
        hasChildren = !pFile.isFileSystemObject() && checked;
    }

    public RestoreFileNode3(RestoreFile pFile, RestoreSet pRestoreSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild)
    {
        this(pFile, pRestoreSet);
        icon = pIcon;
        label = pLabel;
        checked = pChecked;
        selectable = pSelectable;
        hasChildren = pHasChild;
    }

    public RestoreFileNode3(RestoreFile pFile, RestoreSet pRestoreSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild, boolean pListed)
    {
        this(pFile, pRestoreSet, pIcon, pLabel, pChecked, pSelectable, pHasChild);
        childrenLoaded = pListed;
    }

    public final String getLastModifiedText()
    {
        return this.lastModifiedText;
    }

    /**
     * Only files and file-system objects carry a date; a missing date gives an empty string.
     */
    protected String formatModifiedDate(RestoreFile pFile)
    {
        if (pFile == null || !pFile.isFile() && !pFile.isFileSystemObject())
            return "";

        Date lDate = pFile.getDateLastModified();
        if (lDate != null)
            return LogUtil.formatDate(lDate, AppResources.getDateFormat());
        else
            return "";

    }

    /**
     * Strips pRootPath and one leading separator. Example: full path C:\data\a under root C:\data
     * gives \a, then a. A path outside the root is returned whole, and an empty result, such as
     * the root itself or an empty root, falls back to the full path.
     */
    protected String getRelativePath(RestoreFile pFile, String pRootPath)
    {
        String lFullPath = pFile.getFullPath();

        if (lFullPath == null || "".equals(lFullPath) || lFullPath.equals(pRootPath))
            lFullPath = "";
        else {
            String lRelativePath = "";
            if (pRootPath != null && !("").equals(pRootPath))
            {
                if (lFullPath.startsWith(pRootPath))
                    lRelativePath = lFullPath.substring(pRootPath.length());
                else
                    return lFullPath;
            }
            if (lRelativePath.startsWith("/") || lRelativePath.startsWith("\\"))
            {
                if (lRelativePath.length() > 1)
                    lFullPath = lRelativePath.substring(1);
                else
                    lFullPath = "";
            }
            else
                lFullPath = lRelativePath;
        }
        if ("".equals(lFullPath))
            lFullPath = pFile.getFullPath();
        return lFullPath;
    }

    /**
     * Files with a non-zero target type get an icon by path or name; otherwise an empty root path
     * marks a top-level entry with a root icon, and deeper entries get a directory icon.
     */
    protected Icon getIcon(RestoreFile pFile, String pRootPath)
    {
        if (pFile.isFile() && pFile.getFileSystemObjectTargetType() != 0)
            return SystemFileIcons.getIconForPathOrName(pFile.getFullPath());
        else if (pRootPath == null || pRootPath.equals(""))
            return SystemFileIcons.getRootIconFor(pFile.getFullPath());
        else
            return SystemFileIcons.getDirectoryIcon(pFile.getFullPath());
    }

    public final boolean isFilteredOut()
    {
        return false;
    }

    public final String getSizeText()
    {
        return this.sizeText;
    }

    /**
     * Only files have a size; the original size string is parsed as a long, and a missing or
     * non-numeric value shows as a dash.
     */
    protected String formatSize(RestoreFile pFile) {
        if (pFile != null && pFile.isFile())
        {
            String lText = "";
            try
            {
                lText = SizeFormatter.formatSizeKb(Long.parseLong(pFile.getActualOrgFileSize()));
            }
            catch (Exception ee)
            {
                lText = "-";
            }
            return lText;
        }
        else
            return "";
    }

    /**
     * Objects that are not RestoreFile get an empty node with no file attached.
     */
    protected ExplorerTreeNode createChild(Object pUserObject, boolean pListed)
    {
        if (!(pUserObject instanceof RestoreFile))
            return new RestoreFileNode3();
        return createChild((RestoreFile)pUserObject);
    }

    /**
     * Children use this node's full path as root, so their labels come out relative to it.
     */
    protected RestoreFileNode3 createChild(RestoreFile pChildFile)
    {
        String lRootPath = "";
        if (userObject instanceof RestoreFile)
            lRootPath = ((RestoreFile)userObject).getFullPath();

        return new RestoreFileNode3(pChildFile, restoreSet, lRootPath);
    }

    /**
     * Readies a new node for the tree: it shows as expandable until its children are loaded.
     */
    public final void initialize()
    {
        addLoadingPlaceholder();
    }

    /**
     * Drops the children loaded so far, so they are listed again when the node is expanded.
     */
    public final void refresh()
    {
        // Clearing childrenBuilt lets buildChildren run again, and the new placeholder keeps the
        // node expandable meanwhile.
        removeAllChildren();
        childrenBuilt = false;
        addLoadingPlaceholder();
    }

    /**
     * The child node of the restore file, or null when the file is not below this node.
     */
    public final RestoreFileNode3 findNode(RestoreFile pFile)
    {
        // Checks direct children only, by equals on the user object, so a file deeper in the tree
        // is not found here.
        for (int i = 0; i < getChildCount(); i++)
        {
            Object child = getChildAt(i);
            if (child instanceof RestoreFileNode3 && pFile.equals(((RestoreFileNode3) child).getUserObject()))
            {
                return (RestoreFileNode3) child;
            }
        }
        return null;
    }

    protected void buildChildren()
    {
        if (!(userObject instanceof RestoreFile))
            return;

        // Links each child to this node's file before creating its node; a null or empty
        // collection leaves the node without children.
        Collection lCollection = getChildRestoreFiles((RestoreFile)userObject);
        if (lCollection != null && lCollection.size() > 0)
        {
            for (Iterator lIterator = lCollection.iterator(); lIterator.hasNext(); )
            {
                RestoreFile lChild = (RestoreFile)lIterator.next();
                lChild.setParentRestoreFile((RestoreFile)userObject);
                add(createChild(lChild));
            }

            return;
        }
        else
        {
            return;
        }
    }
}
