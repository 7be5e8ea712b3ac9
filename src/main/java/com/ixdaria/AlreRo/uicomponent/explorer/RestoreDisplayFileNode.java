/*
 * Restore-tree node that shows display names, Lotus icons and link text, and limits selection by
 * the restore options. createChild retargets file-system objects to their target before building
 * the child through the root-path constructor, so the base constructor sees the updated entry.
 * That constructor calls the overridden getIcon and getRelativePath before restoreOptions is
 * assigned, so those overrides must not use it.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.alrero.backup.LotusUtils;

import javax.swing.Icon;

public final class RestoreDisplayFileNode extends RestoreFileNode3
{

    private RestoreOption restoreOptions;

    private RestoreDisplayFileNode(RestoreFile pFile, RestoreSet pRestoreSet, String pRootPath, RestoreOption pRestoreOptions)
    {
        super(pFile, pRestoreSet, pRootPath);
        restoreOptions = pRestoreOptions;
    }

    public RestoreDisplayFileNode(RestoreFile pFile, RestoreSet pRestoreSet, Icon pIcon, String pLabel, boolean pChecked, boolean pSelectable, boolean pHasChild, boolean pListed, RestoreOption pRestoreOptions)
    {
        super(pFile, pRestoreSet, pIcon, pLabel, pChecked, pSelectable, pHasChild, pListed);
        restoreOptions = pRestoreOptions;
    }

    /**
     * A non-blank display name replaces the path-derived label; otherwise the base trims the root
     * path.
     */
    protected final String getRelativePath(RestoreFile pFile, String pRootPath)
    {
        String lDisplayName = pFile.getDisplayName();

        if (lDisplayName == null || "".equals(lDisplayName.trim()))
            return super.getRelativePath(pFile, pRootPath);
        else
            return lDisplayName;
    }

    protected final RestoreFileNode3 createChild(RestoreFile pChildFile)
    {
        String lRootPath = "";
        if (userObject instanceof RestoreFile)
            lRootPath = ((RestoreFile)userObject).getFullPath();

        // Must run before construction, since the base constructor reads the file-system object
        // state to set checked, the icon and children.
        retargetFileSystemObject(pChildFile);

        return new RestoreDisplayFileNode(pChildFile, restoreSet, lRootPath, restoreOptions);
    }

    /**
     * Only narrows the base result: with cloud restore options every selectable node stays
     * selectable, otherwise only directories and files whose permission marks a database do.
     */
    public final boolean isSelectable()
    {
        boolean lReturn = super.isSelectable();

        if(lReturn) {
	        Object lSelectedObj = userObject;
	        lReturn = restoreOptions.isCloudType()? true:
                      (lSelectedObj instanceof RestoreFile) &&
	                  (((RestoreFile)lSelectedObj).isDir() || BackupSetInfo.isDb(((RestoreFile)lSelectedObj).getFilePermission()));
        }

        return lReturn;
    }

    /**
     * Lotus database and non-database entries show their display name with the link target; other
     * restore files use the base text, and a node without a RestoreFile has none.
     */
    protected final String getDeletedText()
    {
        if(userObject != null && (userObject instanceof RestoreFile)) {

            RestoreFile lRestoreFile = (RestoreFile)userObject;
            if(LotusUtils.isNonDatabaseFile(lRestoreFile) ||
               LotusUtils.isDatabaseFile(lRestoreFile))
                return JFileTreeExplorer.FileExplorerTreeCellRenderer.formatLinkText(lRestoreFile.getDisplayName(), lRestoreFile.getFileSystemObjectTargetPath());

            return super.getDeletedText();
        }

        return null;
    }

    protected final Icon getIcon(RestoreFile pFile, String pRootPath)
    {
        // The Lotus lookup goes first; a null icon falls back to the base rules.
        Icon lIcon = JLotusTreeExplorer.getIconFor(pFile.getFullPath(), pFile.isDir(), LotusUtils.isNonDatabaseFile(pFile) || LotusUtils.isDatabaseFile(pFile));
        if(lIcon == null) {
            lIcon = super.getIcon(pFile, pRootPath);
        }
        return lIcon;
    }

    /**
     * Leaves the file untouched unless it is a file-system object with a non-blank canonical
     * target; then it rewrites the two type codes handled here and moves the virtual path to that
     * target.
     */
    private static void retargetFileSystemObject(RestoreFile pFile)
    {
        if (pFile == null) {
            return;
        }

        if (!pFile.isFileSystemObject())
            return;

        String lTargetDir = pFile.getFileSystemObjectTargetCanonicalPath();
        if (lTargetDir == null || "".equals(lTargetDir.trim()))
            return;

        if (pFile.getFileSystemObjectType() == 18)
            pFile.setFileSystemObjectType((byte)0);
        else if (pFile.getFileSystemObjectType() == 17)
            pFile.setFileSystemObjectType((byte)2);

        pFile.setVirtualPath(lTargetDir);
    }

    /**
     * Gives other classes in the package the same retargeting step.
     */
    static void applyFileSystemTarget(RestoreFile pFile) {
        retargetFileSystemObject(pFile);
    }
}
