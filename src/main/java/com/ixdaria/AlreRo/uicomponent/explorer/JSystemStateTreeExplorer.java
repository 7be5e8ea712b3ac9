/*
 * Builds an explorer with a fixed tree: a hidden root, a localized computer node under it, and a
 * single system-state node under that. The icon's class is looked up by name once and cached, and
 * a failed lookup becomes a NoClassDefFoundError.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.ui.SystemFileIcons;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JSystemStateTreeExplorer extends JTreeExplorer
{
    public static final Icon SystemStateIcon = new ImageIcon((JSystemStateTreeExplorer.systemStateClass == null ? (JSystemStateTreeExplorer.systemStateClass = loadClass("com.ixdaria.AlreRo.uicomponent.explorer.JSystemStateTreeExplorer")) : JSystemStateTreeExplorer.systemStateClass).getResource("/images/system/node_ss.gif"));

    public JSystemStateTreeExplorer(ComponentController componentcontroller)
    {
        super(componentcontroller);
        // The root is hidden, so the computer node appears as the top level.
        jExplorerTree.setRootVisible(false);
    }

    protected final ExplorerTreeNode createRootNode()
    {
        ExplorerTreeNode root = new SystemStateTreeNode(this);
        String myComputerString = UIResources.resources.getMessage("MY_COMPUTER");
        // The anonymous subclass overrides loadChildren to return false without doing anything, so
        // the node's children come only from the add below.
        ExplorerTreeNode myComputerNode = new SystemStateTreeNode(this, new File(myComputerString), backupSet, SystemFileIcons.COMPUTER_ICON, myComputerString, true, false, isSelectable(), false) {
            public final boolean loadChildren()
            {
                return false;
            }
        };
        String s = UIResources.resources.getMessage("BTYPE_SYSSTATE");
        ExplorerTreeNode mySystemStateNode = new SystemStateTreeNode(this, new File(s), backupSet, SystemStateIcon, s, false, false, isSelectable(), false);
        myComputerNode.add(mySystemStateNode);
        root.add(myComputerNode);
        return root;
    }

    private static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Has no initializer, so the value stored while SystemStateIcon was initialised is kept.
     */
    private static Class systemStateClass;

}
