/*
 * Builds the rows of a backup source list: a panel with a check box on the left and an icon with a
 * label in the centre, tied to a list of file paths. The constructor lays out the row, stores the
 * paths and disables the row when that list is null or empty, so a folder group with no paths
 * shows greyed out. Static factories fetch Windows folder paths through RegistryFolders and take
 * the label from resource text, or from the file name of a path or registry value. createMailItem
 * and createWindowsLiveMailItem choose a mail row from the enabled groups, falling back to a
 * disabled Outlook Express row.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.bset.file.RegistryFolders;
import com.alrero.backup.AppResources;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * <b>
 * A JBSetSourceListItem is an icon-text item with check box to support multi-select.
 * </b>
 */
public class JBSetSourceListItem extends JPanel implements IxdariaTheme
{
    /**
     * Loaded once per class from the classpath and shared by every row the factories create.
     */
    protected static final ImageIcon myDocIcon = new ImageIcon(JBSetSourceListItem.class.getResource("/images/rcmdsrc_MyDocuments_24.png"));
    protected static final ImageIcon desktopIcon = new ImageIcon(JBSetSourceListItem.class.getResource("/images/rcmdsrc_Desktop_24.png"));
    protected static final ImageIcon favouriteIcon = new ImageIcon(JBSetSourceListItem.class.getResource("/images/rcmdsrc_Favorites_24.png"));
    protected static final ImageIcon mailIcon = new ImageIcon(JBSetSourceListItem.class.getResource("/images/rcmdsrc_Mail_24.png"));

    /**
     * Shared with subclasses. It may be null, as in the Outlook Express placeholder, and
     * setEnabled treats null like an empty list.
     */
    protected ArrayList<String> paths;
    /**
     * Two-state box behind isChecked, setChecked and setCheckVisible; it is independent of any
     * backup set.
     */
    private JIxdariaCheckBox checkBox;
    /**
     * Protected so a subclass can re-add it after placing its own check box.
     */
    protected JIconTextItem iconTextItem;

    /**
     * <b>Constructor:</b> <br>
     * Builds the GUI.
     * 
     * @param a_item
     *            list item with icon and text.
     */
    public JBSetSourceListItem(ListItem a_item, ArrayList <String> a_paths)
    {
        // Layout is built inside the try, so a failure here is only printed and the row keeps
        // whatever parts were created.
        try
        {
            checkBox = new JIxdariaCheckBox();
            iconTextItem = new JIconTextItem();
            setOpaque(false);
            setLayout(new BorderLayout());
            checkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            add(checkBox, BorderLayout.WEST);
            iconTextItem.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
            iconTextItem.setIconSize(24);
            add(iconTextItem, BorderLayout.CENTER);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A null item leaves the icon text item without an icon, font or name.
        if (a_item != null)
        {
            Icon icon = a_item.getIcon();
            String title = a_item.getTitle();
            iconTextItem.setIcon(icon);
            iconTextItem.setItemFont(listItemFont);
            iconTextItem.setName(title);
        }

        // Paths are stored before setEnabled below, because the enabled rule reads them.
        paths = a_paths;

        // Enabled is requested, but it becomes false without paths; a subclass override of
        // setEnabled runs here too.
        setEnabled(true);
    }

    /**
     * <b>Returns the backup file source path list:</b> <br>
     *
     * @return the backup file source list.
     */
    public final ArrayList<String> getPaths()
    {
        return paths;
    }

    public void setEnabled(boolean enabled)
    {
        // Example: with paths null or empty, setEnabled(true) turns into false; with one path it
        // stays true. The panel, check box and icon text item always share the result.
        enabled = enabled & (paths != null && paths.size() > 0);

        super.setEnabled(enabled);

        checkBox.setEnabled(enabled);
        iconTextItem.setEnabled(enabled);
    }

    /**
     * <b>Return whether checked.</b>
     *
     * @return <b>true</b> if checked, <b>false</b> otherwise.
     */
    public final boolean isChecked()
    {
        return checkBox.isSelected();
    }

    /**
     * <b>Sets the checked state.</b>
     *
     * @param a_state
     *            the checked state.
     */
    public final void setChecked(boolean a_state)
    {
        checkBox.setSelected(a_state);
    }

    /**
     * <b>Sets the check box visibility.</b>
     *
     * @param a_state
     *            the check box state.
     */
    public final void setCheckVisible(boolean a_state)
    {
        checkBox.setVisible(a_state);
    }

    /**
     * The resource text is the label only when no path was found; otherwise the file name of the
     * first path replaces it. A failing registry lookup is printed and leaves the list empty,
     * which yields a disabled row.
     */
    protected static JBSetSourceListItem createDesktopItem()
    {
        ArrayList <String> paths = new ArrayList();
        String desktopName = UIResources.resources.getMessage("DESKTOP");

        try
        {
            paths.addAll(RegistryFolders.getDesktopShortCutPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (!paths.isEmpty())
        {
            String filePath = (String) paths.get(0);
            File file = new File(filePath);
            desktopName = file.getName();
        }
        ListItem newList = new ListItem(desktopName, desktopIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }

    /**
     * Once a registry helper is available, the resource label is dropped. The name then comes from
     * the MUICache value for the installer location's shell32 entry, or failing that from the
     * first path's file name.
     */
    protected static JBSetSourceListItem createMyDocumentsItem()
    {
        ArrayList <String> paths = new ArrayList();
        String documentName = UIResources.resources.getMessage("MY_DOCUMENTS");
        WindowsRegistryUtil objReg = AppResources.getRegistryUtil();

        try
        {
            paths.addAll(RegistryFolders.getMyDocShortCutPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (objReg != null)
        {
            String installPath = objReg.CovertEnvPathToFilePath(objReg.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\InstallerLocation"));
            documentName = "";

            // A trailing backslash is cut so the joined value name has a single separator before
            // shell32.dll.
            if (installPath.endsWith("\\"))
            {
                installPath = installPath.substring(0, installPath.length() - 1);
            }
            if (!"".equals(installPath))
            {
                documentName = objReg.getRegistryValue2("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\ShellNoRoam\\MUICache", "@" + installPath + "\\shell32.dll,-9227");
            }
            // The first path's file name is used only when the cache lookup gave an empty string
            // and at least one path was found.
            if ("".equals(documentName) && !paths.isEmpty())
            {
                String filePath = (String) paths.get(0);
                File file = new File(filePath);
                documentName = file.getName();
            }
        }
        ListItem newList = new ListItem(documentName, myDocIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }

    /**
     * Same label rule as createDesktopItem: the resource text unless a path was found, then the
     * first path's file name.
     */
    protected static JBSetSourceListItem createFavoritesItem()
    {
        ArrayList <String> paths = new ArrayList();
        String favoriteName = UIResources.resources.getMessage("FAVORITES");

        try
        {
            paths.addAll(RegistryFolders.getFavoritesShortCutPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (!paths.isEmpty())
        {
            String filePath = (String) paths.get(0);
            File file = new File(filePath);
            favoriteName = file.getName();
        }
        ListItem newList = new ListItem(favoriteName, favouriteIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }

    protected static JBSetSourceListItem createOutlookItem()
    {
        // The label always stays the resource text; only the paths come from the registry, and an
        // empty result gives a disabled row.
        ArrayList <String> paths = new ArrayList();
        String outlookName = UIResources.resources.getMessage("OUTLOOK");

        try
        {
            paths.addAll(RegistryFolders.getOutlookShortCutPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ListItem newList = new ListItem(outlookName, mailIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }

    /**
     * <b>Create a disabled Outlook Express item in source page.</b>
     * <br>
     * 
     * @return the created list item.
     */
    private static JBSetSourceListItem createOutlookExpressItem()
    {
        // With null paths the constructor's setEnabled(true) already yields false, and the
        // explicit call keeps the row disabled. Both mail chooser methods use this row as their
        // fallback.
        String outlookName = UIResources.resources.getMessage("OUTLOOK_EXPRESS");

        ListItem newList = new ListItem(outlookName, mailIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, null);
        item.setEnabled(false);
        return item;
    }

    protected static JBSetSourceListItem createMailItem()
    {
        // Group two is tested first, so when both groups report enabled the Windows Mail row is
        // returned. With neither group enabled, the disabled placeholder is returned.
        if(RegistryFolders.isGroupTwoEnabled())
        {
          return createWindowsMailItem();
        }
        else if(RegistryFolders.isGroupOneEnabled())
        {
          return createOutlookExpressMailItem();
        }
        else 
        {
          return createOutlookExpressItem();
        }
    }

    /**
     * <b>Create Windows Mail item in source page.</b>
     * <br>
     * 
     * @return the created list item.
     */
    private static JBSetSourceListItem createWindowsMailItem()
    {
        ArrayList <String> paths = new ArrayList();
        String windowsMailName = UIResources.resources.getMessage("WINDOWS_MAIL");
        WindowsRegistryUtil objReg = AppResources.getRegistryUtil();

        try
        {
            paths.addAll(RegistryFolders.getWindowsMailPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The label becomes the last name of the InstallRoot value after CovertEnvPathToFilePath
        // converts it. A null or empty value, or no registry helper, keeps the resource text.
        if (objReg != null)
        {
            String tmp = null;
            if ((tmp = objReg.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows Mail\\InstallRoot")) != null && !"".equals(tmp))
            {
                String filePath = objReg.CovertEnvPathToFilePath(tmp);
                File file = new File(filePath);
                windowsMailName = file.getName();
            }
        }

        ListItem newList = new ListItem(windowsMailName, mailIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }
    
    /**
     * <b>Create Windows Live Mail item in source page.</b>
     * <br>
     * 
     * @return the created list item.
     */
    protected static JBSetSourceListItem createWindowsLiveMailItem()
    {
        // When group three is not enabled, the disabled Outlook Express placeholder is returned
        // instead of a Windows Live Mail row.
        if(!RegistryFolders.isGroupThreeEnabled())
        {
            return createOutlookExpressItem();
        }
        
        ArrayList <String> paths = new ArrayList();
        String windowsLiveMailName = UIResources.resources.getMessage("WINDOWS_LIVE_MAIL");
        try
        {
            paths.addAll(RegistryFolders.getWindowsLiveMailPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ListItem newList = new ListItem(windowsLiveMailName, mailIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }

    private static JBSetSourceListItem createOutlookExpressMailItem()
    {
        // The label is always the resource text; only the Outlook Express paths are looked up, and
        // an empty result gives a disabled row.
        ArrayList <String> paths = new ArrayList();
        String outlookExpressName = UIResources.resources.getMessage("OUTLOOK_EXPRESS");
        WindowsRegistryUtil objReg = AppResources.getRegistryUtil();

        try
        {
            paths.addAll(RegistryFolders.getOutlookExpressPaths());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ListItem newList = new ListItem(outlookExpressName, mailIcon);
        JBSetSourceListItem item = new JBSetSourceListItem(newList, paths);
        return item;
    }
}
