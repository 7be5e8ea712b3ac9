/*
 * Builds and drives the restore wizard step where the user chooses where restored data goes: the
 * original location, an alternate path or list entry, or a raw-file folder, with advanced file and
 * Lotus options. The constructor builds the component tree through initComponents and replaces its
 * literal texts with resource strings. updateDestinationOptions picks a layout from the backup
 * set's type and selects the matching radio while the radio listeners are suppressed, then calls
 * updateControlStates. That method also runs when a radio becomes selected. It enables the inputs,
 * notifies the destination listeners and writes the chosen FileSourceType into the shared
 * RestoreOption. The query methods read their answers back from component visibility and the
 * button group's selection, and drive and MAPI user lists are cached per panel.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileTreeExplorer;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.alrero.backup.AppResources;
import com.alrero.backup.NamePair;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.MAPIMailBackupFileHandler;
import com.alrero.backup.SystemStateBackupHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Implementing UIConstants is what lets initComponents use RESTORE_SECTION_COLOR without
 * qualification.
 */
public class JRestoreSelectLocationPanel extends JPanel implements UIConstants
{
    /**
     * The option this panel reads the backup set from and writes the selected FileSourceType into.
     * The constructor throws when it is null, so every method dereferences it without a check.
     */
    private RestoreOption restoreOption;
    /**
     * Gate for the two radio listeners, which call updateControlStates only while this is true.
     * updateDestinationOptions sets it false while it changes radio selections itself and restores
     * it in a finally block, so that pass triggers a single updateControlStates at its end rather
     * than one per selection change.
     */
    private boolean updating = true;
    /**
     * Set by updateDestinationOptions. When true, getRestoreOptions forces delete-extra-files off
     * and passes the flag on, and updateControlStates hides the delete-extra-files box.
     */
    private boolean rawOnly = false;
    /**
     * Starts false, so both advanced sub-panels begin hidden; only toggleAdvanceOption flips it.
     */
    private boolean advanceOptionShown = false;

    /**
     * Fired from updateControlStates with true only when the raw panel is visible and the
     * alternate radio counts as selected.
     */
    private FlagBroadcaster destinationListeners = new FlagBroadcaster();
    /**
     * Combo entries cached for this panel, keyed by source type string. Drive roots are stored
     * under the Windows System Backup key, which System State also uses, and MAPI users under the
     * MAPI key. The single-entry fallback arrays are cached as well, so a lookup that found
     * nothing is not retried while this panel lives.
     */
    private Hashtable<String, NamePair[]> alternateDestCache = new Hashtable<String, NamePair[]>();
    private JPanel jAdvanceOptionCPanel;
    private JPanel jAdvanceOptionPanel;
    private JIxdariaTextLink advanceOptionLink;
    private JIxdariaComboBox alternateDestCombo;
    private JPanel jAlternateDestInputPanel;
    private JFilePathItem alternateDestPath;
    private JPanel jAlternateDestPanel;
    private JIxdariaRadioButton alternateRadio;
    private JIxdariaScrollablePanel scrollContent;
    private JIxdariaScrollPane scrollPane;
    private JFixedWidthPanel fixedWidthPanel;
    private JIxdariaCheckBox deleteExtraFilesCheck;
    private JPanel jFileAdvanceOptionCPanel;
    private JPanel jFileAdvanceOptionPanel;
    private JIxdariaCheckBox followLinkCheck;
    private JPanel jLotusAdvanceOptionPanel;
    private JIxdariaRadioButton originalRadio;
    private JIxdariaCheckBox permissionsCheck;
    private JFilePathItem rawAlternatePath;
    private JIxdariaCheckBox replicaIdCheck;
    private JIxdariaCheckBox resolveLinkCheck;
    private JPanel jRestoreDestPanel;
    private JIxdariaCheckBox notesIniCheck;
    private JIxdariaTextLabel restoreToLabel;
    private JPanel jRestoreLocationPanel;
    private JPanel jRestorePanel;
    private JPanel jRestoreRawAlternatePanel;
    private JSectionTitleLabel sectionTitle;
    /**
     * Holds the original and alternate radios so that at most one is selected. The action command
     * of its selection ("ORIGINAL_DEST" or "ALTERNATE_DEST") is what the query methods compare
     * against.
     */
    private ButtonGroup restoreDestButtonGroup;

    /**
     * The null check sits outside the try, so a null option throws to the caller. Any exception
     * after it is printed and swallowed, which can leave the panel only partly built or localized.
     */
    public JRestoreSelectLocationPanel(ComponentController frame, RestoreOption restoreOption)
    {
        this.restoreOption = restoreOption;
        if (restoreOption == null)
        {
            throw new RuntimeException("[JRestoreSelectLocationPanel] RestoreOption cannot be null.");
        }
        try
        {
            initComponents();

            // Hide the file permission option where permissions are always restored
            if (PlatformFlags.ALWAYS_RESTORE_PERMISSIONS)
            {
                // The box is removed rather than hidden. isRestorePermissions then returns true
                // from the flag whatever state the box holds.
                jFileAdvanceOptionPanel.remove(permissionsCheck);
            }
            // advanceOptionShown is still false here, so both advanced sub-panels start hidden
            // until the link is clicked.
            jFileAdvanceOptionPanel.setVisible(advanceOptionShown);
            jLotusAdvanceOptionPanel.setVisible(advanceOptionShown);

            // Resource strings
            String sourceDesp = getSourceDescription(true);
            String title = UIResources.resources.getMessage("CHOOSE_WHERE_TO_BE_RESTORED_TO_TITLE", sourceDesp);
            sectionTitle.setText(title);

            sourceDesp = getSourceDescription(false);
            String restoreToStr = UIResources.resources.getMessage("RESTORE_TO", sourceDesp);
            restoreToLabel.setText(restoreToStr);

            originalRadio.setText(UIResources.resources.getMessage("ORIGINAL_LOCATION"));

            alternateRadio.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));

            permissionsCheck.setText(UIResources.resources.getMessage("RESTORE_FILE_PERMISSIONS"));
            deleteExtraFilesCheck.setText(UIResources.resources.getMessage("RESTORE_DELETE_EXTRA_FILES"));
            followLinkCheck.setText(UIResources.resources.getMessage("RESTORE_FOLLOW_LINK"));
            resolveLinkCheck.setText(UIResources.resources.getMessage("RESTORE_RESOLVE_TARGET"));

            notesIniCheck.setText(UIResources.resources.getMessage("RESTORE_NOTES_INI"));
            replicaIdCheck.setText(UIResources.resources.getMessage("RESTORE_REPLICA_ID"));

            // Keeps the link text in step with the collapsed state that was set just above.
            String showHideString = (advanceOptionShown) ? UIResources.resources.getMessage("HIDE_ADVANCED_OPTION") : UIResources.resources.getMessage("SHOW_ADVANCED_OPTION");
            advanceOptionLink.setText2(showHideString);

            // Customize title locale
            alternateDestPath.resetTitle();
            rawAlternatePath.resetTitle();

            // Listeners
            followLinkCheck.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (getResolveLinkCheckBox().isVisible())
                    {
                        setResolveLinkState(e.getStateChange() == ItemEvent.SELECTED);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the backup set's type and delegates to JRestoreSelectSourcePanel.getSourceTitle to get
     * the wording for that type.
     */
    private String getSourceDescription(boolean isTitle)
    {
        BackupSet backupSet = restoreOption.getBackupSet();

        String sourceType = backupSet.getType();
        String sourceDesp = JRestoreSelectSourcePanel.getSourceTitle(sourceType, isTitle);

        return sourceDesp;
    }

    /**
     * Compares with equals, unlike isRestoreOptionChanged, which compares identity. An equal but
     * distinct option counts as unchanged here and as changed there.
     */
    public final boolean isOptionChanged(RestoreOption pRestoreOption)
    {
        if (!restoreOption.equals(pRestoreOption))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True when the wizard now works on another restore option than the one this panel was built
     * for.
     */
    public final boolean isRestoreOptionChanged(RestoreOption option)
    {
        return option != this.restoreOption;
    }

    /**
     * Chooses the layout from the backup set type with destOption codes: 0 is the free path
     * editor, 1 the local drive combo, 2 the MAPI user combo, and 3 or 4 the raw-folder panel. It
     * then lets a radio stay enabled only when its choice is allowed, moving the selection off a
     * disabled radio. Outside the raw-only layout it throws when no choice is allowed. For
     * example, "Microsoft SQL Server" gives 4; a non-cloud option then shows both radios with the
     * raw path editor hidden.
     */
    public final void updateDestinationOptions(boolean rawOnly)
    {
        this.rawOnly = rawOnly;

        boolean isShowOriginalOption = true;
        boolean isShowAlternateOption = true;

        BackupSet backupSet = restoreOption.getBackupSet();
        String sourceType = backupSet.getType();
        String appVersion = backupSet.getApplicationVersion();
        // The default 0 applies to FILE and to any type not matched below, giving the free path
        // editor. For example, "System State" on an unsupported OS stays 0 with the original radio
        // hidden.
        int destOption = 0;

        if (!"FILE".equals(sourceType))
        {
            if ("ShadowProtect Bare Metal".equals(sourceType))
            {
                isShowOriginalOption = false;
            }
            else if ("MySQL".equals(sourceType) ||
                "Oracle Database Server".equals(sourceType) ||
                "Lotus Domino".equals(sourceType) ||
                "Lotus Notes".equals(sourceType))
            {
                // Database raw alternate folder
                destOption = 4;
            }
            else if ("Microsoft Exchange Server".equals(sourceType))
            {
                // Alternate Database Path
                destOption = 4;
            }
            else if ("Microsoft Exchange Mail".equals(sourceType) ||
                     "Microsoft Exchange Mail (MAPI)".equals(sourceType))
            {
                // mapi
                destOption = 2;
            }
            else if ("Microsoft Windows System Backup".equals(sourceType))
            {
                isShowOriginalOption = false;
                destOption = 1;
            }
            else if ("System State".equals(sourceType))
            {
                isShowOriginalOption = false;
                if (SystemStateBackupHandler.isSupportedOs())
                {
                    // Alternate Folder
                    destOption = 1;
                }
            }
            else if ("VMware Virtualization".equals(sourceType))
            {
                // When live restore is available, VMware and Hyper-V hide the original option.
                // VMware gets destOption 3 only for a supported host type and otherwise keeps the
                // free path editor.
                if (EnvironmentFlags.liveRestoreAvailable)
                {
                    isShowOriginalOption = false;
                }

                if (VMHostBase.isSupportedHostType(appVersion))
                {
                    // vhost - alternate vhost
                    destOption = 3;
                }
            }
            else if ("Microsoft Windows Virtualization".equals(sourceType))
            {
                if (EnvironmentFlags.liveRestoreAvailable)
                {
                    isShowOriginalOption = false;
                }

                destOption = 3;
            }
            else if ("Microsoft SQL Server".equals(sourceType))
            {
                // General Database
                destOption = 4;
            }
        }

        if (!isShowOriginalOption && !isShowAlternateOption)
        {
            jRestorePanel.setVisible(false);
        }
        else
        {
            // Suppresses the radio listeners so the setSelected calls below do not each run
            // updateControlStates.
            updating = false;
            try
            {
                // The original radio is selected for file-type options. The branch below can
                // override this, because selecting alternate in the ButtonGroup deselects
                // original.
                originalRadio.setSelected(restoreOption.isFileType());
                originalRadio.setVisible(isShowOriginalOption);
                jAlternateDestPanel.setVisible(isShowAlternateOption);

                if (isShowAlternateOption)
                {
                    if (!isShowOriginalOption || restoreOption.isDbType())
                    {
                        alternateRadio.setSelected(true);
                    }
                    // The alternate radio is shown only when the original one is. When original is
                    // hidden, alternate stays selected but invisible, so isAlternateDestSelected
                    // still reports true in the path and combo layouts.
                    alternateRadio.setVisible(isShowOriginalOption || (destOption == 3 && isShowOriginalOption));

                    // Free path layout: the path editor shows and the combo and raw panel are
                    // hidden.
                    if (destOption == 0)
                    {
                        jRestoreDestPanel.setVisible(true);
                        jAlternateDestInputPanel.setVisible(true);
                        alternateDestPath.setVisible(true);
                        alternateDestCombo.setVisible(false);
                        jRestoreRawAlternatePanel.setVisible(false);
                    }
                    else if (destOption == 1 || destOption == 2)
                    {
                        // Alternate Icon Folder or MAPI user
                        jRestoreDestPanel.setVisible(true);
                        jAlternateDestInputPanel.setVisible(true);
                        alternateDestPath.setVisible(false);
                        alternateDestCombo.setVisible(true);
                        jRestoreRawAlternatePanel.setVisible(false);

                        NamePair[] names = null;
                        // The drive list is built once per panel. Roots come from
                        // JFileTreeExplorer, filtered by SystemFileIcons, and each becomes a pair
                        // of path and display name. An empty result becomes the single
                        // "NO_ALTERNATE_DEST_FOUND" entry, which getDestination rejects.
                        if (destOption == 1)
                        {
                            String key = "Microsoft Windows System Backup";
                            if ((names = (NamePair[])alternateDestCache.get(key)) == null)
                            {
                                // Alternate Folder
                                File[] rootFolders = JFileTreeExplorer.getFileRoots();
                                File[] rootFiles = SystemFileIcons.filterFiles(rootFolders);
                                if (rootFiles != null && rootFiles.length > 0)
                                {
                                    ArrayList<NamePair> namePairList = new ArrayList<NamePair>();
                                    for (int i = 0; i < rootFiles.length; i++)
                                    {
                                        NamePair namePair = new NamePair(rootFiles[i].getPath(), SystemFileIcons.getDisplayName(rootFiles[i]));
                                        namePairList.add(namePair);
                                    }
                                    int index = 0;
                                    // The list size is both the emptiness test and the array
                                    // length.
                                    if ((index = namePairList.size()) > 0)
                                    {
                                        names = new NamePair[index];
                                        namePairList.toArray(names);
                                    }
                                }

                                if (names == null)
                                {
                                    names = new NamePair[1];
                                    names[0] = new NamePair("NO_ALTERNATE_DEST_FOUND", UIResources.resources.getMessage("NO_LOCAL_DISK_DRIVE_FOUND"));
                                }
                                alternateDestCache.put(key, names);
                            }
                        }
                        else
                        {
                            names = getMapiUserDestinations();
                        }
                        // Each call builds a new model, and DefaultComboBoxModel selects its first
                        // entry, so any earlier combo choice is dropped.
                        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(names);
                        alternateDestCombo.setModel(comboModel);
                    }
                    else
                    {
                        // raw and original location
                        jAlternateDestInputPanel.setVisible(false);
                        jRestoreRawAlternatePanel.setVisible(true);
                        // The raw-only layout is used when the original option is hidden or the
                        // option is cloud type. The radios and their panel are hidden and only the
                        // raw path editor shows, which is exactly what isRawFileSelected detects.
                        // Otherwise the radios show and the raw path editor is hidden.
                        if (!isShowOriginalOption || restoreOption.isCloudType())
                        {
                            jRestoreDestPanel.setVisible(false);
                            originalRadio.setVisible(false);
                            alternateRadio.setVisible(false);
                            rawAlternatePath.setVisible(true);
                        }
                        else
                        {
                            jRestoreDestPanel.setVisible(true);
                            originalRadio.setVisible(true);
                            alternateRadio.setVisible(true);
                            rawAlternatePath.setVisible(false);
                        }
                    }
                }
            }
            finally
            {
                // Turns listener handling back on even if a call above throws.
                updating = true;
            }
        }

        // This must follow the layout pass, because isRawFileSelected reads the visibility set
        // there. Lotus types show the advanced panel only outside the raw-only layout.
        boolean isFileBackup = "FILE".equals(sourceType);
        if ("Lotus Domino".equals(sourceType) || "Lotus Notes".equals(sourceType))
        {
            // Lotus Domino file backup has advanced option
            isFileBackup = !isRawFileSelected();
        }
        jAdvanceOptionPanel.setVisible(isFileBackup);

        // Check selectable destinations
        if (!isRawFileSelected())
        {
            // The allowed choices follow the visibility just set. An Oracle restore option narrows
            // them further: original needs a valid configuration and alternate needs available
            // databases.
            boolean isAllowOriginal = originalRadio.isVisible();
            boolean isAllowAlternate = jAlternateDestPanel.isVisible();

            RestoreLocation destination = restoreOption.getRestoreType();
            if (destination instanceof OracleDbRestoreOption)
            {
                isAllowOriginal &= ((OracleDbRestoreOption)destination).isConfigValid(); 
                isAllowAlternate &= ((OracleDbRestoreOption)destination).hasAvailableDatabases();
            }
            if (isAllowOriginal || isAllowAlternate)
            {
                originalRadio.setEnabled(isAllowOriginal);
                alternateRadio.setEnabled(isAllowAlternate);
                // Moves the selection off a disabled radio. updating is true again here, so this
                // setSelected fires the radio listener and runs updateControlStates, and the call
                // at the end runs it once more.
                if (!isAllowOriginal && originalRadio.isSelected())
                {
                    alternateRadio.setSelected(true);
                }
                if (!isAllowAlternate && alternateRadio.isSelected())
                {
                    originalRadio.setSelected(true);
                }
            }
            else
            {
                // Reached when neither choice is allowed outside the raw-only layout. The
                // exception propagates and updateControlStates is skipped.
                throw new RuntimeException("[JRestoreSelectLocationPanel.validRestoreTypeSelection] Selected data only can restore as raw files.");
            }
        }

        updateControlStates();
    }

    /**
     * Disabling resolve link also clears it, so getRestoreOptions cannot report restoreLink from a
     * box the user can no longer change.
     */
    private void setResolveLinkState(boolean isSelected)
    {
        resolveLinkCheck.setEnabled(isSelected);
        if (!isSelected)
        {
            resolveLinkCheck.setSelected(false);
        }
    }

    /**
     * True for the destOption 3 and 4 layouts, both with and without radios.
     */
    public final boolean isRawAlternateShown()
    {
        return jRestoreRawAlternatePanel.isVisible();
    }

    /**
     * In raw-panel layouts, alternate counts only when its radio is visible, so the raw-only
     * layout gives false whatever the group holds. In the path and combo layouts the group
     * selection alone decides. No selection gives false.
     */
    public final boolean isAlternateDestSelected()
    {
        ButtonModel selBtn = restoreDestButtonGroup.getSelection();
        if (selBtn == null)
        {
            return false;
        }
        else if (jRestoreRawAlternatePanel.isVisible())
        {
            return alternateRadio.isVisible() && "ALTERNATE_DEST".equals(selBtn.getActionCommand());
        }
        else
        {
            return "ALTERNATE_DEST".equals(selBtn.getActionCommand());
        }
    }

    /**
     * True only in the raw-only layout, where the raw panel and its path editor are both visible.
     * With radios shown, the raw path editor is hidden and this is false.
     */
    public final boolean isRawFileSelected()
    {
        if (jRestoreRawAlternatePanel.isVisible())
        {
            return rawAlternatePath.isVisible();
        }
        else
        {
            return false;
        }
    }

    public final boolean isRestorePermissions()
    {
        return (PlatformFlags.ALWAYS_RESTORE_PERMISSIONS || permissionsCheck.isSelected());
    }

    public final boolean isRestoreNotesIni()
    {
        return notesIniCheck.isSelected();
    }

    public final boolean isRenewReplicaId()
    {
        return replicaIdCheck.isSelected();
    }

    /**
     * Picks the source by visibility, in this order: raw panel, path editor, combo. Which radio is
     * selected plays no part, and whenever the raw panel is visible the raw path item is read,
     * even with its editor hidden. Trimming turns a whitespace-only path into "", which raises the
     * cannot-be-empty exception.
     */
    public final String getDestination() throws Exception
    {
        String destination = "";
        if (jRestoreRawAlternatePanel.isVisible())
        {
            destination = rawAlternatePath.getPath().trim();
        }
        else if (alternateDestPath.isVisible())
        {
            destination = alternateDestPath.getPath().trim();
        }
        else if (alternateDestCombo.isVisible())
        {
            // MAPI or Windows Backup Set Icon Folder
            Object selected = alternateDestCombo.getSelectedItem();
            // The instanceof test already excludes null. The combo value used is the pair's name,
            // not its display text.
            if (selected != null && selected instanceof NamePair)
            {
                destination = ((NamePair)selected).getName();
            }

            // The fallback entry of an empty drive or user list is refused with an
            // invalid-location message instead of being used as a destination.
            if ("NO_ALTERNATE_DEST_FOUND".equals(destination))
            {
                throw new Exception(UIResources.resources.getMessage("INVALID_ALTERNATE_LOCATION_MSG"));
            }
        }

        if (destination == null || "".equals(destination))
        {
            throw new Exception(UIResources.resources.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY_MSG"));
        }
        return destination;
    }

    /**
     * Built fresh from the current box states on each call. deleteExtraFiles is false whenever
     * rawOnly is set, and restoreLink needs alternate selected plus both link boxes. For example,
     * original selected with both boxes on gives followLink true and restoreLink false.
     */
    public final ControllerOptions getRestoreOptions()
    {
        boolean deleteExtraFiles = deleteExtraFilesCheck.isSelected() && !rawOnly;
        boolean followLink = followLinkCheck.isSelected();
        boolean resolveLink = resolveLinkCheck.isSelected();
        boolean restoreLink = isAlternateDestSelected() && followLink && resolveLink;
        ControllerOptions controllerOptions = new ControllerOptions(deleteExtraFiles, followLink, restoreLink, rawOnly);
        return controllerOptions;
    }

    /**
     * Runs at the end of updateDestinationOptions and whenever a radio becomes selected while
     * updating is true. It enables the inputs for the current selection, notifies listeners and
     * sets the type with precedence ALTERNATE, then RAW, then ORIGINAL. The raw-only layout, for
     * example, gives alternate false and raw true, so RAW. Sub-options are adjusted only while the
     * advanced panel is visible.
     */
    private void updateControlStates()
    {
        alternateDestPath.setEnabled(isAlternateDestSelected());
        alternateDestCombo.setEnabled(isAlternateDestSelected());
        rawAlternatePath.setEnabled(isRawFileSelected());

        // Listeners receive true only for an alternate selection in a raw-panel layout that shows
        // radios.
        this.destinationListeners.fireValueChanged(jRestoreRawAlternatePanel.isVisible() && isAlternateDestSelected());

        restoreOption.setType(isAlternateDestSelected() ? FileSourceType.ALTERNATE
                : isRawFileSelected() ? FileSourceType.RAW : FileSourceType.ORIGINAL);

        if (jAdvanceOptionPanel.isVisible())
        {
            BackupSet backupSet = restoreOption.getBackupSet();
            String sourceType = backupSet.getType();

            if ("Lotus Domino".equals(sourceType) ||
                "Lotus Notes".equals(sourceType))
            {
                boolean isRestoreNotesIniEnabled = false;

                // Mirrors isAlternateDestSelected for the original radio. notes.ini is enabled
                // only when original is selected, and in raw-panel layouts only when that radio is
                // visible. Disabling the box also clears it.
                ButtonModel selBtn = restoreDestButtonGroup.getSelection();
                if (selBtn == null)
                {
                    isRestoreNotesIniEnabled = false;
                }
                else if (jRestoreRawAlternatePanel.isVisible())
                {
                    isRestoreNotesIniEnabled = originalRadio.isVisible() && "ORIGINAL_DEST".equals(selBtn.getActionCommand());
                }
                else
                {
                    isRestoreNotesIniEnabled = "ORIGINAL_DEST".equals(selBtn.getActionCommand());
                }
                notesIniCheck.setEnabled(isRestoreNotesIniEnabled);
                if (!isRestoreNotesIniEnabled)
                {
                    notesIniCheck.setSelected(false);
                }

                // Replica ID is offered only for Lotus Domino outside the raw-only layout. A
                // hidden box is cleared so isRenewReplicaId returns false.
                boolean isReplicaIdVisisble = !isRawFileSelected() && "Lotus Domino".equals(sourceType);
                replicaIdCheck.setVisible(isReplicaIdVisisble);
                if (!isReplicaIdVisisble)
                {
                    replicaIdCheck.setSelected(false);
                }
            }
            else if ("FILE".equals(sourceType))
            {
                // File Backup
                boolean isRawData = restoreOption.isFileType();
                boolean isFollowLink = followLinkCheck.isSelected();
                // Hidden when rawOnly, matching getRestoreOptions, which forces the value off in
                // that case.
                deleteExtraFilesCheck.setVisible(!rawOnly);
                resolveLinkCheck.setVisible(!isRawData);
                if (!isRawData)
                {
                    setResolveLinkState(isFollowLink);
                }
            }
        }
    }

    /**
     * Returns the cached array when one exists. Otherwise it casts the handler AppResources gives
     * for the backup set to MAPIMailBackupFileHandler and asks its manager for active users. Any
     * Throwable, including a failed cast, is swallowed and leaves the result null. A real list is
     * sorted by NamePair's natural ordering; a null result becomes the single fallback entry, and
     * either one is cached.
     */
    private NamePair[] getMapiUserDestinations()
    {
        String key = "Microsoft Exchange Mail (MAPI)";
        NamePair[] namePairs = null;
        if ((namePairs = (NamePair[])alternateDestCache.get(key)) != null)
        {
            return namePairs;
        }

        // MAPI Backup Set Destination
        try
        {
            MAPIMailBackupFileHandler handler = (MAPIMailBackupFileHandler)AppResources.getHandler(restoreOption.getBackupSet());
            MAPIExMessageBackupManager manager = handler.getManager();
            if (manager != null)
            {
                ArrayList<NamePair> namePairList = manager.getActiveUsers();
                int size = 0;
                if ((size = namePairList.size()) > 0)
                {
                    namePairs = new NamePair[size];
                    namePairList.toArray(namePairs);
                }
            }
        }
        catch (Throwable e)
        {
        }

        if (namePairs == null)
        {
            namePairs = new NamePair[1];
            namePairs[0] = new NamePair("NO_ALTERNATE_DEST_FOUND", UIResources.resources.getMessage("NO_USER_FOUND"));
        }
        else
        {
            Arrays.sort(namePairs);
        }
        alternateDestCache.put(key, namePairs);

        return namePairs;
    }

    /**
     * Registered listeners are fired from updateControlStates with the raw-alternate flag.
     */
    public final void addDestinationListener(FlagListener l)
    {
        destinationListeners.addListener(l);
    }

    /**
     * Creates every component and assembles the tree: the title goes north and the scroll pane
     * center. The scroll pane holds a fixed-width panel with the restore panel, which contains the
     * label, the location panel (radio panel center, raw panel south) and the advanced panel
     * south. Every field is null until this runs. The constructor overwrites the literal texts set
     * here with resource strings.
     */
    private void initComponents()
    {
        restoreDestButtonGroup = new ButtonGroup();
        sectionTitle = new JSectionTitleLabel();
        scrollPane = new JIxdariaScrollPane();
        scrollContent = new JIxdariaScrollablePanel();
        fixedWidthPanel = new JFixedWidthPanel();
        jRestorePanel = new JPanel();
        restoreToLabel = new JIxdariaTextLabel();
        jRestoreLocationPanel = new JPanel();
        jRestoreDestPanel = new JPanel();
        originalRadio = new JIxdariaRadioButton();
        jAlternateDestPanel = new JPanel();
        alternateRadio = new JIxdariaRadioButton();
        jAlternateDestInputPanel = new JPanel();
        alternateDestPath = new JFilePathItem();
        alternateDestCombo = new JIxdariaComboBox();
        jRestoreRawAlternatePanel = new JPanel();
        rawAlternatePath = new JFilePathItem();
        jAdvanceOptionPanel = new JPanel();
        jAdvanceOptionCPanel = new JPanel();
        jFileAdvanceOptionPanel = new JPanel();
        permissionsCheck = new JIxdariaCheckBox();
        jFileAdvanceOptionCPanel = new JPanel();
        deleteExtraFilesCheck = new JIxdariaCheckBox();
        followLinkCheck = new JIxdariaCheckBox();
        resolveLinkCheck = new JIxdariaCheckBox();
        jLotusAdvanceOptionPanel = new JPanel();
        notesIniCheck = new JIxdariaCheckBox();
        replicaIdCheck = new JIxdariaCheckBox();
        // Link clicks are routed to the static toggleAdvanceOption with this panel.
        advanceOptionLink = new JIxdariaTextLink()
        {
            protected final void onLinkClicked(MouseEvent event)
            {
                toggleAdvanceOption(JRestoreSelectLocationPanel.this, event);
            }
        };

        setOpaque(false);
        setLayout(new BorderLayout());

        sectionTitle.setForeground(RESTORE_SECTION_COLOR);
        sectionTitle.setHorizontalAlignment(SwingConstants.CENTER);
        sectionTitle.setText("Choose Where The Files To Be Restored");
        add(sectionTitle, BorderLayout.NORTH);

        scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        scrollContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        scrollContent.setLayout(new GridBagLayout());

        fixedWidthPanel.setLayout(new BorderLayout());

        jRestorePanel.setOpaque(false);
        jRestorePanel.setLayout(new BorderLayout());

        restoreToLabel.setText("Restore files to");
        jRestorePanel.add(restoreToLabel, BorderLayout.NORTH);

        jRestoreLocationPanel.setOpaque(false);
        jRestoreLocationPanel.setLayout(new BorderLayout());

        jRestoreDestPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        jRestoreDestPanel.setOpaque(false);
        jRestoreDestPanel.setLayout(new BorderLayout());

        restoreDestButtonGroup.add(originalRadio);
        originalRadio.setText("Original location");
        // isAlternateDestSelected and updateControlStates compare these action command strings, so
        // they must match there.
        originalRadio.setActionCommand("ORIGINAL_DEST");
        // Both radio listeners go through static handlers that check the updating flag.
        originalRadio.addItemListener(new ItemListener()
        {
            public final void itemStateChanged(ItemEvent event)
            {
                onOriginalItemChanged(JRestoreSelectLocationPanel.this, event);
            }
        });
        jRestoreDestPanel.add(originalRadio, BorderLayout.NORTH);

        jAlternateDestPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        jAlternateDestPanel.setOpaque(false);
        jAlternateDestPanel.setLayout(new BorderLayout(5, 0));

        restoreDestButtonGroup.add(alternateRadio);
        alternateRadio.setText("Alternate location");
        alternateRadio.setActionCommand("ALTERNATE_DEST");
        alternateRadio.addItemListener(new ItemListener()
        {
            public final void itemStateChanged(ItemEvent event)
            {
                onAlternateItemChanged(JRestoreSelectLocationPanel.this, event);
            }
        });
        jAlternateDestPanel.add(alternateRadio, BorderLayout.WEST);

        jAlternateDestInputPanel.setOpaque(false);
        jAlternateDestInputPanel.setLayout(new BorderLayout());
        // The path editor and the combo share this input panel, and updateDestinationOptions shows
        // one at a time.
        jAlternateDestInputPanel.add(alternateDestPath, BorderLayout.NORTH);
        jAlternateDestInputPanel.add(alternateDestCombo, BorderLayout.CENTER);
        jAlternateDestPanel.add(jAlternateDestInputPanel, BorderLayout.CENTER);

        jRestoreDestPanel.add(jAlternateDestPanel, BorderLayout.CENTER);

        jRestoreLocationPanel.add(jRestoreDestPanel, BorderLayout.CENTER);

        jRestoreRawAlternatePanel.setOpaque(false);
        jRestoreRawAlternatePanel.setLayout(new BorderLayout());

        rawAlternatePath.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        jRestoreRawAlternatePanel.add(rawAlternatePath, BorderLayout.CENTER);

        // The raw panel sits below the radio panel, so the raw-only layout can hide the radio
        // panel and leave just the raw path editor.
        jRestoreLocationPanel.add(jRestoreRawAlternatePanel, BorderLayout.SOUTH);

        jRestorePanel.add(jRestoreLocationPanel, BorderLayout.CENTER);

        jAdvanceOptionPanel.setOpaque(false);
        jAdvanceOptionPanel.setLayout(new BorderLayout());

        jAdvanceOptionCPanel.setOpaque(false);
        jAdvanceOptionCPanel.setLayout(new BorderLayout());

        jFileAdvanceOptionPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        jFileAdvanceOptionPanel.setOpaque(false);
        jFileAdvanceOptionPanel.setLayout(new BorderLayout(0, 3));

        permissionsCheck.setText("Restore file permissions");
        jFileAdvanceOptionPanel.add(permissionsCheck, BorderLayout.NORTH);

        jFileAdvanceOptionCPanel.setOpaque(false);
        jFileAdvanceOptionCPanel.setLayout(new BorderLayout(0, 3));

        deleteExtraFilesCheck.setText("Delete extra files");
        jFileAdvanceOptionCPanel.add(deleteExtraFilesCheck, BorderLayout.NORTH);

        // Follow link starts selected, so the first sync leaves resolve link enabled.
        followLinkCheck.setSelected(true);
        followLinkCheck.setText("Follow link");
        jFileAdvanceOptionCPanel.add(followLinkCheck, BorderLayout.CENTER);

        resolveLinkCheck.setText("Resolve link");
        jFileAdvanceOptionCPanel.add(resolveLinkCheck, BorderLayout.SOUTH);

        jFileAdvanceOptionPanel.add(jFileAdvanceOptionCPanel, BorderLayout.CENTER);

        jAdvanceOptionCPanel.add(jFileAdvanceOptionPanel, BorderLayout.CENTER);

        jLotusAdvanceOptionPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        jLotusAdvanceOptionPanel.setOpaque(false);
        jLotusAdvanceOptionPanel.setLayout(new BorderLayout(0, 3));

        notesIniCheck.setText("Restore notes.ini");
        jLotusAdvanceOptionPanel.add(notesIniCheck, BorderLayout.NORTH);

        replicaIdCheck.setText("Renew replica ID for recovered databases");
        jLotusAdvanceOptionPanel.add(replicaIdCheck, BorderLayout.CENTER);

        jAdvanceOptionCPanel.add(jLotusAdvanceOptionPanel, BorderLayout.SOUTH);

        // Placing the option panels at PAGE_START with the link at SOUTH keeps the link below
        // whichever sub-panel is shown.
        jAdvanceOptionPanel.add(jAdvanceOptionCPanel, BorderLayout.PAGE_START);

        advanceOptionLink.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        advanceOptionLink.setText2("Show advanced option");
        advanceOptionLink.setTextColor(RESTORE_SECTION_COLOR);

        jAdvanceOptionPanel.add(advanceOptionLink, BorderLayout.SOUTH);

        jRestorePanel.add(jAdvanceOptionPanel, BorderLayout.SOUTH);

        fixedWidthPanel.add(jRestorePanel, BorderLayout.NORTH);

        // With vertical fill and both weights 1, the fixed-width panel is centered horizontally
        // and stretched vertically in the scroll content.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        scrollContent.add(fixedWidthPanel, gridBagConstraints);

        scrollPane.setViewportView(scrollContent);

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Used by the follow-link listener to check whether the resolve box is visible.
     */
    private JIxdariaCheckBox getResolveLinkCheckBox()
    {
        return resolveLinkCheck;
    }

    /**
     * Flips the flag and the link text, then shows or hides only the sub-panel matching the source
     * type: Lotus types get the Lotus panel and FILE gets the file panel. For other types only the
     * text changes. The outer advanced panel's visibility stays with updateDestinationOptions.
     */
    static final void toggleAdvanceOption(JRestoreSelectLocationPanel panel, MouseEvent event)
    {
        panel.advanceOptionShown = !panel.advanceOptionShown;
        String showHideString = (panel.advanceOptionShown) ?
                                    UIResources.resources.getMessage("HIDE_ADVANCED_OPTION") :
                                    UIResources.resources.getMessage("SHOW_ADVANCED_OPTION");
        panel.advanceOptionLink.setText2(showHideString);

        BackupSet backupSet = panel.restoreOption.getBackupSet();
        String sourceType = backupSet.getType();
        if ("Lotus Domino".equals(sourceType) ||
            "Lotus Notes".equals(sourceType))
        {
            panel.jLotusAdvanceOptionPanel.setVisible(panel.advanceOptionShown);
        }
        else if ("FILE".equals(sourceType))
        {
            // File Backup
            panel.jFileAdvanceOptionPanel.setVisible(panel.advanceOptionShown);
        }
    }

    /**
     * Acts only on SELECTED while updating is true. The DESELECTED event from the other radio in
     * the group is ignored, so one switch runs updateControlStates once.
     */
    static final void onOriginalItemChanged(JRestoreSelectLocationPanel panel, ItemEvent event)
    {
        if (event != null && panel.updating)
        {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
                panel.updateControlStates();
            }
        }
    }

    /**
     * Same gating as for the original radio, so an alternate switch likewise runs
     * updateControlStates once.
     */
    static final void onAlternateItemChanged(JRestoreSelectLocationPanel panel, ItemEvent event)
    {
        if (event != null && panel.updating)
        {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
                panel.updateControlStates();
            }
        }
    }
}
