/*
 * Provides the file-tree restorer for OracleDbRestoreOption restores and refuses any other option
 * type. It creates OracleRestoreTreeNode nodes for each file. restoreFromBackupJob sets the job on
 * the restore set, opens the Oracle option against it with the destination, and then selects the
 * first child. A failed open clears the panel and rethrows.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.JEncryptingKeyRequestPanel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;

import javax.swing.Icon;

public class JOracleTreeRestorer extends JFileTreeRestorer
{

    public JOracleTreeRestorer(ComponentController componentcontroller, RestoreOption restoreoption)
    {
        super(componentcontroller, restoreoption);
        // Checked right after the superclass constructor; the cast in restoreFromBackupJob depends
        // on it.
        Object restoretype = restoreoption.getRestoreType();
        boolean isOracle = restoretype instanceof OracleDbRestoreOption;
        if (!isOracle)
            throw new RuntimeException("[JOracleTreeRestorer] RestoreLocation.Oracle is required.");
        else
        {
            return;
        }
    }

    protected final void addFileToTree(RestoreFile restorefile)
    {
        // Returns at once without a root or with a null file; a null child from createChild adds
        // nothing.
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
            // The placeholder marks the node as expandable before it is attached, deferring the
            // load of its children.
            newnode.addLoadingPlaceholder();
            rootNode.add(newnode);
            return;
        }
    }

    protected final RestoreFileNode3 createFileNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean isLeaf, boolean recursive, boolean isLocal, boolean isExcluded)
    {
        RestoreFileNode3 node = new OracleRestoreTreeNode(restoreFile, restoreSet, icon, displayName, isLeaf, recursive, isLocal, isExcluded, restoreOption);
        return node;
    }

    public final void restoreFromBackupJob(String s)
        throws Exception
    {
        RestoreSet restoreset = getRestoreSet();
        // A null restore set or job name opens nothing and raises no exception.
        if (restoreset == null)
            return;
        if (s == null)
            return;
        restoreset.setBackupJob(s);
        try
        {
            ControllerOptions controlleroptions = new ControllerOptions();
            // The only controller registered is a JEncryptingKeyRequestPanel on parentPanel with
            // the restore section colour, and it is passed to open together with the destination.
            controlleroptions.registerControllers(new Object[]{new JEncryptingKeyRequestPanel(parentPanel, RESTORE_SECTION_COLOR)});
            Object restoretype = restoreOption.getRestoreType();
            OracleDbRestoreOption oracleDbRestoreOption = (OracleDbRestoreOption) restoretype;
            oracleDbRestoreOption.open(restoreset, controlleroptions, restoreOption.getDestination());
            selectFirstChild();
        } catch (Exception e)
        {
            // On failure the tree contents are removed and the panel made non-opaque before the
            // same exception is rethrown to the caller.
            removeAll();
            setOpaque(false);
            throw e;
        }
    }

}
