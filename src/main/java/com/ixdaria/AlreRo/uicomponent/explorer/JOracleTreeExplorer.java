/*
 * Builds an explorer tree with one visible root and a node under it for each named tablespace. It
 * then adds nodes for backup-set source paths that fall under the root but are not among those
 * tablespaces. Both static icons load through a Class object that is looked up by name once and
 * cached. A list of already added paths makes each path appear only once.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JOracleTreeExplorer extends JTreeExplorer
{
    /**
     * The class is looked up by name once and cached in oracleExplorerClass; getResource resolves
     * the leading-slash path from the classpath root.
     */
    protected final static Icon OracleDBIcon = new ImageIcon((JOracleTreeExplorer.oracleExplorerClass == null ? (JOracleTreeExplorer.oracleExplorerClass = loadClass("com.ixdaria.AlreRo.uicomponent.explorer.JOracleTreeExplorer")) : JOracleTreeExplorer.oracleExplorerClass).getResource("/images/system/node_oracle_database.gif"));
    protected final static Icon TablespaceIcon = new ImageIcon((JOracleTreeExplorer.oracleExplorerClass == null ? (JOracleTreeExplorer.oracleExplorerClass = loadClass("com.ixdaria.AlreRo.uicomponent.explorer.JOracleTreeExplorer")) : JOracleTreeExplorer.oracleExplorerClass).getResource("/images/system/node_oracle_tablespace.gif"));
    private Collection tablespaces = null;

    public JOracleTreeExplorer(ComponentController componentcontroller, Collection tablespaceList)
    {
        super(componentcontroller);
        tablespaces = tablespaceList;
        // The root stays visible, so the server node is shown at the top of the tree.
        jExplorerTree.setRootVisible(true);
    }

    protected final ExplorerTreeNode createRootNode()
    {
        String rootName = "Oracle Database Server";
        File rootFile = new File(rootName);
        ExplorerTreeNode root = new OracleTreeNode(this, rootFile, backupSet, OracleDBIcon, rootName, true, true, isSelectable());
        // With no tablespace list the root is returned without children, and the backup-set paths
        // below are not scanned either.
        if (tablespaces == null)
            return root;
        ArrayList excludeTablespaces = new ArrayList();
        Iterator iter = tablespaces.iterator();
        do
        {
            if (!iter.hasNext())
                break;
            String tablespace = (String) iter.next();
            File folder = new File(rootFile, tablespace);
            ExplorerTreeNode tspace = new OracleTreeNode(this, folder, backupSet, TablespaceIcon, tablespace, false, true, isSelectable());
            root.add(tspace);
            // The key is rootFile, the separator and the name, for example "Oracle Database
            // Server/USERS" with a slash separator, the same form the loop below compares source
            // entries against.
            StringBuffer sb = new StringBuffer();
            sb.append(rootFile);
            sb.append(File.separator);
            sb.append(tablespace);
            excludeTablespaces.add(sb.toString());
        } while (true);
        // Selected and deselected source paths are merged, so an entry under the root shows up
        // whether or not it is currently chosen.
        ArrayList files = new ArrayList(backupSet.getSelectedSourceList());
        files.addAll(backupSet.getDeselectedSourceList());
        Iterator iter2 = files.iterator();
        do
        {
            if (!iter2.hasNext())
                break;
            String s = (String) iter2.next();
            String rootStr = (new StringBuffer()).append(rootName).append(File.separator).toString();
            // Only paths starting with the root name plus separator qualify. The exclude list
            // skips known tablespaces and, after the add below, any repeat of the same path. The
            // display name is the path with that prefix cut off.
            if ((s.startsWith(rootStr)) && (!excludeTablespaces.contains(s)))
            {
                LocalFileEntry leaf = new LocalFileEntry(s, false);
                ExplorerTreeNode tspace = new OracleTreeNode(this, leaf, backupSet, TablespaceIcon, s.substring(rootStr.length()), false, true, isSelectable());
                root.add(tspace);
                excludeTablespaces.add(s);
            }
        } while (true);
        return root;
    }

    private static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception)
        {
            // A missing class becomes a NoClassDefFoundError with the lookup failure as its cause,
            // which fails the static icon initialisation.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

    /**
     * Has no initializer, so the value stored while the icons were initialised is not reset when
     * this declaration is reached.
     */
    private static Class oracleExplorerClass;

}
