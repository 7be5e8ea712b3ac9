/*
 * Specialises the file-tree restorer for MySQL backups. Each restore file added under the root
 * gets a MySQLDatabaseNode that carries the restore option, plus a loading placeholder so its
 * children are fetched later. The static validateRestoreFile rejects information-schema entries.
 * Unless the restore option is a cloud type, it also rejects any entry whose extension type is not
 * MYSQL_DB.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.MySQLBackupMgr;

import javax.swing.Icon;

public class JMySQLTreeRestorer extends JFileTreeRestorer
{

    public JMySQLTreeRestorer(ComponentController componentcontroller, RestoreOption restoreoption)
    {
        super(componentcontroller, restoreoption);
    }

    protected final void addFileToTree(RestoreFile restorefile)
    {
        // Adds nothing when there is no root yet or the file is null; a null child returned by
        // createChild is also skipped.
        if (rootNode == null)
            return;
        if (restorefile == null)
            return;
        RestoreFileNode3 newnode = rootNode.createChild(restorefile);
        if (newnode == null)
        {
            return;
        } else
        {
            // The placeholder goes in before the node is attached, so the tree shows the node as
            // expandable without loading its contents yet.
            newnode.addLoadingPlaceholder();
            rootNode.add(newnode);
            return;
        }
    }

    protected final RestoreFileNode3 createFileNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean isLeaf, boolean recursive, boolean isLocal, boolean isExcluded)
    {
        MySQLDatabaseNode node = new MySQLDatabaseNode(restoreFile, restoreSet, icon, displayName, isLeaf, recursive, isLocal, isExcluded, restoreOption);
        return node;
    }

    public static void validateRestoreFile(RestoreOption restoreOption, RestoreFile restoreFile)
        throws RestoreOptionException
    {
        if (restoreOption == null)
            return;
        if (restoreFile == null)
            return;
        RestoreFile entry = restoreFile;
        String fileName = restoreFile.getName();
        // The name is passed through stripSqlExtension first, so the schema check runs on that
        // result rather than on the raw file name.
        String dbName = MySQLBackupMgr.stripSqlExtension(fileName);
        if (MySQLBackupMgr.isInformationSchema(dbName))
        {
            throw new RestoreOptionException(UIResources.resources.getMessage("IN_ORIGINAL_AND_ALTERNATE_RESTORATION", UIResources.resources.getMessage("CANNOT_SELECT_INFORMATION_SCHEMA_MSG")));
        } else
        {
            // Cloud-type options accept any entry; otherwise only entries whose extension type
            // equals MYSQL_DB pass. Both rejections wrap their message in the same
            // IN_ORIGINAL_AND_ALTERNATE_RESTORATION text.
            boolean isDatabase = (restoreOption.isCloudType()) || ("MYSQL_DB".equals(restoreFile.getExtType()));
            if (!isDatabase)
                throw new RestoreOptionException(UIResources.resources.getMessage("IN_ORIGINAL_AND_ALTERNATE_RESTORATION", UIResources.resources.getMessage("CAN_ONLY_SELECT_DB_NODE_MSG")));
            else
                return;
        }
    }

}
