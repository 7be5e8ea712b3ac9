package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.AppResources;
import com.alrero.backup.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>Explorer Tree Node</b>
 * <p>
 * A tree node which links to a file and its backup set selection
 * </p>
 */
public abstract class ExplorerTreeNode extends DefaultMutableTreeNode
{

    /**
     * The icon of this node
     */
    protected Icon icon = null;

    /**
     * The label of this node
     */
    protected String label = "";

    /**
     * Whether this node is checked; a loading placeholder is only added to checked nodes
     */
    protected boolean checked = false;

    /**
     * If this boolean is true, this node in GUI is selectable
     */
    protected boolean selectable = true;

    /**
     * If this boolean is true, this node can be expanded
     */
    protected boolean expandable = true;

    /**
     * Determine whether this node has explorer node children or not
     */
    protected boolean hasChildren = false;
    /**
     * Set once loadChildren has run buildChildren; hasChildren must also be true for that to
     * happen, so a node created with hasChildren false never builds children.
     */
    protected boolean childrenLoaded = false;
    protected boolean childrenBuilt = false;

    /**
     * Set by loadFiles after the first listing attempt, even when the listing came back null, so
     * the file system is read only once per node.
     */
    protected boolean filesListed = false;
    // files in this directory
    protected File[] files = null;
    /**
     * Null means no selection, filter or partial lookups run, and select, selectAll and
     * deselectAll do nothing.
     */
    protected BackupSet backupSet = null;

    /**
     * Create a new <code>ExplorerTreeNode</code> without parameters
     */
    public ExplorerTreeNode()
    {
        super();
    }

    /**
     * Create a new <code>ExplorerTreeNode</code> with parameters
     *
     * @param userObject
     *         the other user data
     */
    public ExplorerTreeNode(Object userObject)
    {
        super(userObject);
    }

    /**
     * Create a new <code>ExplorerTreeNode</code> with parameters
     *
     * @param file
     *         the other user data
     * @param backupSet
     *         backupSet
     * @param checked
     *         whether this node is checked
     * @param expandable
     *         whether this node can be expanded
     */
    public ExplorerTreeNode(File file, BackupSet backupSet, boolean checked, boolean expandable)
    {
        // Always passes selectable and hasChildren as true, so every file node built this way may
        // build children when expanded.
        this(file, backupSet, SystemFileIcons.getIconForFileOrDefault(file), SystemFileIcons.getDisplayName(file),
             checked, true, expandable, true);
    }

    /**
     * Create a new <code>ExplorerTreeNode</code> with parameters
     *
     * @param userObject
     *         the other user data
     * @param backupSet
     *         backupSet
     * @param icon
     *         the icon of this node
     * @param label
     *         display name of the given file object
     * @param checked
     *         whether this node is checked
     * @param selectable
     *         if this boolean is true, this individual explorer node in GUI is selectable
     * @param expandable
     *         whether this node can be expanded
     * @param hasChildren
     *         whether this node has children
     */
    protected ExplorerTreeNode(Object userObject, BackupSet backupSet, Icon icon, String label, boolean checked, boolean selectable, boolean expandable, boolean hasChildren)
    {
        // Delegates to the userObject constructor first, so the user object is set before the
        // other fields are assigned.
        this(userObject);
        this.backupSet = backupSet;
        this.icon = icon;
        this.label = label;
        this.checked = checked;
        this.selectable = selectable;
        this.expandable = expandable;
        this.hasChildren = hasChildren;
    }

    /**
     * This method returns the icon of this node
     *
     * @return icon
     */
    public final Icon getIcon()
    {
        return icon;
    }

    /**
     * Return the path of the file contained
     * in this node. if this node does not contain any file, return
     * <code>null</code>
     */
    protected String getFilePath()
    {
        // A node whose user object is not a File yields null here, which turns off every selection
        // and filter check that relies on the path.
        if (userObject != null && userObject instanceof File)
        {
            return ((File) userObject).getPath();
        }
        else
        {
            return null;
        }
    }

    /**
     * Return an int to determine the selection state of this node.
     * The value of the int is the following <br>
     * 0 non-select <br>
     * 1 all selected <br>
     * 2 partial selected <br>
     * 3 all and partial selected <br>
     *
     * @return <code>0</code> : non-select <br>
     * <code>1</code> : all selected <br>
     * <code>2</code> : partial selected <br>
     * <code>3</code> : all and partial selected
     */
    protected int getSelectionState()
    {
        // Both lookups always run, so each call queries the backup set twice.
        boolean all = isSelected();
        boolean partial = isPartial();
        if (partial)
        {
            if (all)
            {
                // State 3 means the path is selected as a whole and also has partial selections
                // under it.
                return 3;
            }
            else
            {
                return 2;
            }
        }
        else if (all)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Return a boolean value which determine whether this node
     * is checked or not
     */
    public final boolean isChecked()
    {
        return checked;
    }

    /**
     * Return true if the file contained in this
     * <code>ExplorerTreeNode</code> is filtered out. False if <br>
     * otherwise
     */
    public boolean isFilteredOut()
    {
        String s = getFilePath();
        // An empty path is treated like a missing file and is never reported as filtered out.
        if (backupSet != null && s != null && !"".equals(s))
        {
            if (backupSet.getFilterSettings().getEnabled())
            {
                // Filtering is checked only while the backup set filter settings are enabled;
                // disabled filters report nothing as filtered out.
                return backupSet.isFiltered(new File(s));
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Return true if the file contained in this
     * <code>ExplorerTreeNode</code> is partially selected in
     * the backup set<br>
     * False if otherwise
     */
    protected boolean isPartial()
    {
        String s = getFilePath();
        if (backupSet != null && s != null && !"".equals(s))
        {
            return backupSet.isPartial(s);
        }
        return false;
    }

    /**
     * Return true if this node in GUI is selectable, False if otherwise.
     */
    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Determines whether this node can be expanded by end-user
     *
     * @return true if this node can be expanded by end-user, false if otherwise
     */
    public boolean isExpandable()
    {
        return expandable;
    }

    /**
     * This method determine whether the file contained in
     * this <code>ExplorerTreeNode</code> is selected or not
     *
     * @return true if the file is selected, false if otherwise
     */
    protected boolean isSelected()
    {
        String s = getFilePath();
        if (backupSet != null && s != null && !"".equals(s))
        {
            return backupSet.isSelected(s);
        }
        return false;
    }

    /**
     * This method list all the files of the given file.
     * Library folders are listed by their member folders.
     *
     * @param f
     *         the file to be listed
     * @return an array of files contained in the given file, or <code>null</code> if the file is <code>null</code>
     */
    public static File[] listChildFiles(File f)
    {
        File[] returnFiles = null;
        if (f != null)
        {
            try
            {
                // a library is listed by its member folders
                WindowsRegistryUtil wru = AppResources.getWindowsRegistryUtil();
                // With no registry helper, library detection is skipped and the folder is listed
                // directly.
                if (wru != null)
                {
                    String fp = f.getPath();
                    if (wru.isLibrary(fp))
                    {
                        // Library member folders are returned in the order getLibraryFolders
                        // supplies them; loadFiles sorts them afterwards.
                        ArrayList<String> folders = new ArrayList();
                        wru.getLibraryFolders(folders, fp);
                        File[] nf = new File[folders.size()];
                        for (int i = 0; i < folders.size(); i++)
                        {
                            nf[i] = new File(folders.get(i).toString());
                        }

                        returnFiles = nf;
                        // Returning here skips the listFiles fallback, so an empty library yields
                        // an empty array, not null.
                        return nf;
                    }
                }
            }
            catch (Throwable ee)
            {
                // fall back to listing the file directly
            }

            if (JFileTreeExplorer.debug)
            {
                System.out.println("[ExplorerTreeNode.listFiles] f.listFiles()");
            }

            // A null result from an unreadable directory and an empty listing both fall back to
            // the file system view; for a plain file this fallback can still return null.
            if ((returnFiles = f.listFiles()) == null || returnFiles.length == 0)
            {
                // fall back to the file system view, hiding hidden files
                if (JFileTreeExplorer.debug)
                {
                    System.out.println("[ExplorerTreeNode.listFiles] SystemFile.getFileSystemView().getFiles");
                }
                // The true argument hides hidden files in this fallback listing only; the direct
                // listFiles listing above includes them.
                returnFiles = SystemFileIcons.getFileSystemView().getFiles(f, true);
            }
        }
        return returnFiles;
    }

    /**
     * This method returns the number of files in this directory
     *
     * @return the number of files in this directory
     */
    public int getFileCount()
    {
        // Lists and sorts files on the first call and reuses that result afterwards, so this count
        // stays fixed even if the directory changes.
        loadFiles();
        if (files == null)
        {
            return 0;
        }
        return files.length;
    }

    /**
     * This method get all one-level (i.e. immediate) child explorer node of the folder
     * attached to this explorer node. Then, move it to the specified <code>Collection</code>.
     *
     * @param to
     *         the <code>java.util.Collection</code> which to contain the child explorer node
     * @param from
     *         the index of the child explorer node to be moved to <code>Collection</code>
     * @param n
     *         the number of child explorer node to be moved
     *         to the <code>Collection</code>
     * @return the number of files in this directory, or <code>-1</code> for invalid arguments
     */
    public int addChildrenTo(Collection to, int from, int n)
    {
        int result = -1;
        int moved = 0;

        // A null collection, a negative start or a non-positive count leaves the collection
        // untouched and returns -1.
        if (to != null && from >= 0 && n > 0)
        {
            this.loadChildren();
            int count = this.getChildCount();
            int i = from;
            // Child nodes come first and file nodes continue from the same running index. For
            // example, with 3 children, from 1 and n 5, children 1 and 2 are added, then files
            // from index 3 for the remaining 3 slots.
            for (int j = from; j < count && moved < n; i++, j++, moved++)
            {
                to.add(this.getChildAt(j));
            }

            // i ends past the child count, so the file index is offset by the number of child
            // nodes already in the tree.
            result = addFileNodes(to, i, n - moved);
        }

        return result;
    }

    /**
     * This method add the files contained in this directory
     * to the specified <code>java.util.Collection</code>
     *
     * @param to
     *         the <code>java.util.Collection</code> which to contain the file nodes
     * @param from
     *         the index of the first file to be added
     * @param n
     *         the number of file nodes to be added
     * @return the total number of files in this directory
     */
    protected int addFileNodes(Collection to, int from, int n)
    {
        // Get the number of files in this directory
        int count = this.getFileCount();
        int add = 0;

        // Add the files
        for (int i = from; i < count && add < n; i++, add++)
        {
            // Every call creates fresh child nodes for these files; they are added only to the
            // collection and never attached to this node.
            to.add(this.createChild(this.files[i], false));
        }

        return count;
    }

    /**
     * This method create the child explorer tree node
     *
     * @param obs
     *         the user object of the child
     * @param fsp
     *         flag passed on when creating the child
     * @return the child explorer node
     */
    protected abstract ExplorerTreeNode createChild(Object obs, boolean fsp);

    /**
     * Synchronized so concurrent callers list the directory only once and never see the array
     * before it is sorted.
     */
    protected synchronized void loadFiles()
    {
        if (this.filesListed)
        {
            return;
        }
        // A node whose user object is not a File keeps files null, and getFileCount then reports
        // 0.
        if (userObject instanceof File)
        {
            files = listChildFiles((File) userObject);
        }

        if (files != null)
        {
            // sort files alphabetically
            if (Environment.sortIgnoreCase)
            {
                BackupSetInfo.sortFilesByNameIgnoreCase(files);
            }
            else
            {
                BackupSetInfo.sortFilesByName(files);
            }
        }

        // Set even when listing returned null, so a failed listing is not retried.
        filesListed = true;
    }

    /**
     * Return the label of this node
     *
     * @return node display label
     */
    public String toString()
    {
        return label;
    }

    /**
     * This method applies a user selection on the file
     * contained in this node.
     */
    public void select()
    {
        String s = getFilePath();
        if (backupSet != null && s != null && !"".equals(s))
        {
            backupSet.doUserSelect(s, getFileSet());
        }
    }

    /**
     * This method selects the file contained in this node
     * and everything under it
     */
    protected void selectAll()
    {
        String s = getFilePath();
        if (backupSet != null && s != null && !"".equals(s))
        {
            backupSet.selectAll(s, getFileSet());
        }
    }

    /**
     * This method deselects the file contained
     * in this node and everything under it
     */
    protected void deselectAll()
    {
        String s = getFilePath();
        if (backupSet != null && s != null && !"".equals(s))
        {
            backupSet.deselectAll(s, getFileSet());
        }
    }

    /**
     * This method load (build) all the one-level (i.e. immediate) child
     * of this <code>ExplorerTreeNode</code>
     *
     * @return <true> if children is actually loaded to this Node.<br></br>
     * <false> if loading was done before or this node has no children.
     */
    public boolean loadChildren()
    {
        // Building happens at most once, and only when hasChildren is true; any existing nodes,
        // such as a loading placeholder, are removed first.
        if (!childrenBuilt && hasChildren)
        {
            // it has not been built
            removeAllChildren();

            // build children
            buildChildren();

            // every child explorer node which has children gets a placeholder node
            // so that it is shown as expandable
            Object child;
            for (Enumeration e = children(); e.hasMoreElements(); )
            {
                // Non-explorer children and children without hasChildren get no placeholder and
                // show as leaves.
                if ((child = e.nextElement()) instanceof ExplorerTreeNode && ((ExplorerTreeNode) child).hasChildren)
                {
                    ((ExplorerTreeNode) child).addLoadingPlaceholder();
                }
            }
            // Set only after the placeholders have been added; building is not retried afterwards.
            childrenBuilt = true;

            return true;
        }
        return false;
    }

    /**
     * This method add all the one-level (i.e. immediate) children found into this <code>ExplorerTreeNode</code>
     */
    protected abstract void buildChildren();

    /**
     * Only checked nodes receive a placeholder; an unchecked node stays without children until
     * loadChildren builds them.
     */
    public void addLoadingPlaceholder()
    {
        if (!checked)
        {
            return;
        }

        // create an empty placeholder node
        add(new ExplorerTreeNode()
        {
            // The placeholder is a bare node with no user object, and its hasChildren is false, so
            // it never builds children itself.
            protected final void buildChildren()
            {
            }

            protected final ExplorerTreeNode createChild(Object userObject, boolean isVirtualFile)
            {
                return null;
            }
        });
    }

    /**
     * Returns the file index used for selection; none by default.
     */
    protected BackupFileIndex getFileSet()
    {
        // Subclasses override this to supply the index passed to the backup set selection calls;
        // by default null is passed.
        return null;
    }

}
