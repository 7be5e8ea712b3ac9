/*
 * Builds a tree chooser whose createNode always makes a plain RestoreFileNode and passes true for
 * isLeaf whatever the caller asks. Every other argument goes through unchanged.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

public class JShadowProtectRestoreTreeChooser extends JFileRestoreTreeChooser
{

    protected final RestoreFileNode3 createNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean isLeaf, boolean recursive, boolean isLocal, boolean isExcluded)
    {
        return new RestoreFileNode(restoreFile, restoreSet, icon, displayName, true, recursive, isLocal, isExcluded);
    }
}
