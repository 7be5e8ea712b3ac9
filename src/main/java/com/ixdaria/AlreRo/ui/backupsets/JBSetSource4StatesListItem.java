/*
 * Builds rows for standard user folders, in a source list, whose check box shows a selection state
 * computed from a backup set instead of a plain on/off tick. Static factories collect a folder
 * group's paths, a label and an icon. The private constructor then lets the base class lay out the
 * row and swaps in the multi-state check box. Once setBackupSet is called, the box shows the
 * combined state of all the row's paths. A click passes every path to the backup set's
 * doUserSelect, notifies registered listeners with the row, and then recomputes the box.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdaria4StatesCheckBox;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.bset.file.BaseFolders;
import com.ixdaria.obc.core.bset.file.StandardFolders;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

public class JBSetSource4StatesListItem extends JBSetSourceListItem
{
    protected static final ImageIcon MacDesktopIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupDesktop_24.png"));
    protected static final ImageIcon MacHomeIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupHome_24.png"));
    protected static final ImageIcon MacDocumentsIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupDocuments_24.png"));
    protected static final ImageIcon MacMoviesIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupMovies_24.png"));
    protected static final ImageIcon MacMusicIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupMusic_24.png"));
    protected static final ImageIcon MacPicturesIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fMacGroupPictures_24.png"));

    protected static final ImageIcon LnxHomeIcon = new ImageIcon(JBSetSource4StatesListItem.class.getResource("/images/fLinuxGroupHome_24.png"));

    // These are used to maintain the list item status
    private JIxdaria4StatesCheckBox checkBox2;
    /**
     * Stays null until setBackupSet is called; while it is null the row reports state 0 and clicks
     * are ignored.
     */
    private BackupSet backupSet;
    /**
     * This initializer runs only after the base constructor returns, so the dispatcher does not
     * exist during the base class's setEnabled call.
     */
    private ObjectEventDispatcher selectionHandler = new ObjectEventDispatcher();

    //Build the GUI

    private JBSetSource4StatesListItem(ListItem a_item, ArrayList<String> a_paths)
    {
        // The base constructor stores the paths and calls setEnabled, which dispatches to the
        // override below while checkBox2 is still null.
        super(a_item, a_paths);

        try
        {
            // The anonymous subclass routes each mouse click to the static handler, passing this
            // row so the handler can reach its paths and backup set.
            checkBox2 = new JIxdaria4StatesCheckBox()
            {
                protected final void onMouseClicked(MouseEvent e)
                {
                    JBSetSource4StatesListItem.handleMouseClick(JBSetSource4StatesListItem.this, e);
                }
            };

            checkBox2.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));

            checkBox2.setLabelText("");

            // BorderLayout keeps one component per region, so this box takes the WEST slot from
            // the base class's plain check box. The base box stays a child of the panel but is no
            // longer placed by the layout.
            add(checkBox2, BorderLayout.WEST);
            // Re-adding the icon text item moves it after the new box in the child order while
            // keeping it in CENTER.
            add(iconTextItem, BorderLayout.CENTER);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs again now that checkBox2 exists, so the new box also receives the path-dependent
        // enabled state.
        setEnabled(true);
    }

    /*
     * iterate through all the paths of an item, if the mixed selection
     * is true then the item is undecide (2) else return the selection state
     */
    public final int getSelectionState()
    {
        int state;
        boolean isMixed = false;

        // With no backup set, or a null or empty path list, there is nothing to query, so the row
        // shows state 0.
        if(backupSet == null || paths == null || paths.isEmpty())
        {
            return 0;
        }

        state = BackupSetActions.getSelectionState(backupSet, paths.get(0));

        // If the first path is already undecided, the remaining paths cannot change the answer, so
        // they are not queried.
        if(state == 2)
        {
            return 2;
        }

        // Example: per-path states 1 and 1 give 1, and 1 and 0 give 2. A first state of 3 becomes
        // 2 as soon as a second path exists, while a single path returns 3 unchanged.
        for(int i = 1; i < paths.size(); ++i)
        {
            if(state == 3 || state != BackupSetActions.getSelectionState(backupSet, paths.get(i)))
            {
                isMixed = true;
                break;
            }
        }

        return isMixed ? 2 : state;
    }

    public void setEnabled(boolean enabled)
    {
        // A null or empty path list forces the row disabled whatever the caller asks; with at
        // least one path the requested value passes through.
        enabled = enabled & (paths != null && paths.size() > 0);

        super.setEnabled(enabled);
        // Null while the base constructor's own setEnabled call runs, before this class's
        // constructor body assigns it.
        if(checkBox2 != null)
        {
            checkBox2.setEnabled(enabled);
        }
    }

    public final void updateCheckState()
    {
        // Recomputed from the backup set on every call; no state is cached in the row.
        checkBox2.setCheckState(getSelectionState());
    }

    public final void setBackupSet(BackupSet a_backupSet)
    {
        backupSet = a_backupSet;
        // The box is refreshed at once, so it reflects the new backup set's selections without
        // waiting for a click.
        updateCheckState();
    }

    protected static JBSetSource4StatesListItem createDesktopSourceItem()
    {
        // Each factory copies a folder group's paths into a fresh list owned by the new row and
        // uses a fixed label and a Mac-style icon.
        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getDesktopPaths());
        ListItem newList = new ListItem("Desktop", MacDesktopIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }
    protected static JBSetSource4StatesListItem createHomeSourceItem()
    {
        String homeName = System.getProperty("user.home");
        String desktopName = "Home";
        // The label is the last name of the home directory path. It stays Home when the property
        // is missing or blank.
        if(homeName != null && !"".equals(homeName))
        {
            desktopName = FileUtil.getFileName(homeName);
        }

        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getHomePaths());
        ListItem newList = new ListItem(desktopName, MacHomeIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }
    protected static JBSetSource4StatesListItem createDocumentsSourceItem()
    {
        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getDocumentsPaths());
        ListItem newList = new ListItem("Documents", MacDocumentsIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }
    protected static JBSetSource4StatesListItem createMoviesSourceItem()
    {
        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getMoviesPaths());
        ListItem newList = new ListItem("Movies", MacMoviesIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }
    protected static JBSetSource4StatesListItem createMusicSourceItem()
    {
        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getMusicPaths());
        ListItem newList = new ListItem("Music", MacMusicIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }
    protected static JBSetSource4StatesListItem createPicturesSourceItem()
    {
        ArrayList <String> paths = new ArrayList();
        paths.addAll(StandardFolders.getPicturesPaths());
        ListItem newList = new ListItem("Pictures", MacPicturesIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }


    /**
     * Uses the same label rule as createHomeSourceItem, but takes its paths from BaseFolders and
     * uses the Linux home icon.
     */
    protected static JBSetSource4StatesListItem createLinuxHomeSourceItem()
    {
        String homeName = System.getProperty("user.home");
        String desktopName = "Home";
        if(homeName != null && !"".equals(homeName))
        {
            desktopName = FileUtil.getFileName(homeName);
        }

        ArrayList <String> paths = new ArrayList();
        paths.addAll(BaseFolders.getBasePaths());
        ListItem newList = new ListItem(desktopName, LnxHomeIcon);
        JBSetSource4StatesListItem item = new JBSetSource4StatesListItem(newList, paths);
        return item;
    }

    public final void setSelectionListener(ObjectEventListener a_listener)
    {
        // Hands the listener to the dispatcher's addListener; an earlier listener is not removed
        // by this call.
        selectionHandler.addListener(a_listener);
    }

    /**
     * Static so the anonymous check box can call it with its row. A disabled box, a missing backup
     * set or an empty path list makes the click a no-op.
     */
    static void handleMouseClick(JBSetSource4StatesListItem a_item,
                                 java.awt.event.MouseEvent e)
    {
        if(!a_item.checkBox2.isEnabled())
        {
            return;
        }

        if(a_item.backupSet == null || a_item.paths == null || a_item.paths.size() <= 0)
        {
            return;
        }

        for(String path : a_item.paths)
        {
            a_item.backupSet.doUserSelect(path, null);
        }

        // Listeners are notified before the box is refreshed, so during their callback the box
        // still shows the state from before the click.
        if(a_item.selectionHandler != null)
        {
            a_item.selectionHandler.fireObjectEvent(a_item);
        }
        // Reads the combined state back from the backup set only after all paths have been
        // processed.
        a_item.updateCheckState();
    }
}
