/*
 * Restore-tree node that shows the system computer icon for entries whose extended type marks a
 * machine node, and otherwise keeps the icon set by its parent class. Both constructors run the
 * superclass setup first and then the icon check. Children are created as this same type, so the
 * rule holds at every level of the tree.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * <b>Computer Tree Node</b><br/>
 * A restore file tree node which shows a computer icon for machine nodes.
 *
 * See <code>RestoreFileNode3</code> for details.
 */
public class ComputerTreeNode extends RestoreFileNode3
{
    public ComputerTreeNode(RestoreFile restoreFile, RestoreSet restoreSet, String labelPrefix)
    {
        super(restoreFile, restoreSet, labelPrefix);
        // Runs after super so that the computer icon replaces whatever icon the superclass chose.
        setIconFor(restoreFile);
    }

    public ComputerTreeNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon fileIcon, String displayLabel, boolean isFilteredOut, boolean isPartialSelected, boolean isFullySelected, boolean isPlaceHolder)
    {
        super(restoreFile, restoreSet, fileIcon, displayLabel, isFilteredOut, isPartialSelected, isFullySelected, isPlaceHolder);
        setIconFor(restoreFile);
    }

    private void setIconFor(RestoreFile restoreFile)
    {
        if (restoreFile == null)
        {
            return;
        }

        String extType;
        // Only this exact, case-sensitive type string triggers the swap; a null type or any other
        // value leaves the inherited icon unchanged.
        if ((extType = restoreFile.getExtType()) == null || !"MSSVR08_NODE_MACHINE".equals(extType))
        {
            // don't modify icon
        }
        else
        {
            icon = SystemFileIcons.COMPUTER_ICON;
        }
    }

    protected final RestoreFileNode3 createChild(RestoreFile childFile)
    {
        String labelPrefix = "";
        if (userObject instanceof RestoreFile)
        {
            // A child's label prefix is its parent's full path; when the user object is not a
            // RestoreFile, the prefix stays empty.
            labelPrefix = ((RestoreFile) userObject).getFullPath();
        }

        return new ComputerTreeNode(childFile, restoreSet, labelPrefix);
    }

}
