/*
 * Builds the form for creating or editing one backup filter: its name, include or exclude
 * behaviour, simple or regular-expression matching, pattern list, top directory, and whether it
 * applies to files, folders or both. A constructor fills the form either with defaults and a
 * generated unique name or from an existing filter. Listener classes keep dependent controls in
 * step through the static bridge methods at the end. The popup opened by showFilterPopup calls
 * saveFilter on OK, which validates the fields, writes them into the edited filter or a new one,
 * and reports through the callback. In EXCLUDE_FILTER mode the form uses continuous-backup
 * wording, hides the include/exclude section and creates FileCDPFilter objects.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.FileCDPFilter;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.Pattern;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class JBSetFilterItemPanel extends JPanel implements UIConstants
{
    // Entry for an undefined pattern type; it is not offered in the combo box
    {
        new NamePair("NULL", UIResources.resources.getMessage("NO_PATTERN_DEFINED"));
    }

	/**
	 * These are the choices for simple comparison, in combo order. Index 2, END_WITH, is the
	 * default selection and the fallback for types not listed here.
	 */
	private NamePair[] patternTypes =
    {
        new NamePair("START_WITH", UIResources.resources.getMessage("STARTS_WITH")),
        new NamePair("CONTAIN", UIResources.resources.getMessage("CONTAINS")),
        new NamePair("END_WITH", UIResources.resources.getMessage("ENDS_WITH"))
    };
	
	/**
	 * Null when this form creates a new filter. When set, saveFilter writes into this object in
	 * place.
	 */
	private Filter filter = null;
	/**
	 * Sibling filters, used only for the name-uniqueness checks. When this is null, every name
	 * counts as free.
	 */
	private ArrayList<Filter> filterList = null;
	/**
	 * Receives fireValueChanged for a newly created filter and fireStarted for an edited one. When
	 * this is null, nothing is notified.
	 */
	private EventMulticaster callback = null;
	/**
	 * isContinuousBackup treats only EXCLUDE_FILTER as continuous-backup mode.
	 */
	private FilterType mode = FilterType.INCLUDE_EXCLUDE_FILTER;
	private ComponentController parentFrame = null;
	/**
	 * Passed to the network-access checks when the top directory is a UNC path.
	 */
	private BackupSet backupSet = null;

    private ButtonGroup filterModeButtonGroup;
    private JIxdariaScrollPane scrollPane;
    private JIxdariaScrollablePanel scrollablePanel;
    private JIxdariaRadioButton allDrivesRadio;
    private JIxdariaCheckBox excludeUnmatchedCheckBox;
    private JIxdariaCheckBox folderCheckBox;
    private JIxdariaCheckBox fileCheckBox;
    private JIxdariaTextLabel applyToLabel;
    private JPanel jApplyToPanel;
    private JPanel jBackupFilterContentPanel;
    private JIxdariaTextLabel existingPatternsLabel;
    private JIxdariaRadioButton excludeRadio;
    private JIxdariaRadioButton includeRadio;
    private JPanel jFilterModePanel;
    private JPanel jFilterPanel;
    private JBSetFilterPatternListPanel patternListPanel;
    private JPanel jFilterPatternPanel;
    private JSubTitleLabel titleLabel;
    private JFixedWidthPanel fixedWidthPanel;
    private JIxdariaTextLabel nameLabel;
    private JPanel jNamePanel;
    private JIxdariaTextField nameField;
    private JPanel jOtherDriveOptionPanel;
    private JIxdariaRadioButton thisFolderRadio;
    private JFilePathItem pathItem;
    private JPanel jPatternMatchingPanel;
    private JIxdariaTextLabel matchByLabel;
    private JIxdariaRadioButton regexRadio;
    private JIxdariaTextLabel forEachLabel;
    private JPanel jSubTitleNamePanel;
    private JPanel jTopDirApplyToPanel;
    private JIxdariaTextLabel topDirLabel;
    private JPanel jTopDirPanel;
    private JIxdariaComboBox patternTypeCombo;
    private JPanel jTypeRegExpPanel;
    private JPanel jTypeTextInnerPanel;
    private JPanel jTypeTextPanel;
    private JIxdariaRadioButton simpleComparisonRadio;
    private ButtonGroup patternTypeButtonGroup;
    private ButtonGroup topDirButtonGroup;
	
    public JBSetFilterItemPanel(ComponentController _parentFrame, BackupSet backupSet, EventMulticaster _callback, ArrayList<Filter> _filterList)
    {
        this(_parentFrame, backupSet, _callback, _filterList, null, FilterType.INCLUDE_EXCLUDE_FILTER);
    }

    public JBSetFilterItemPanel(ComponentController _parentFrame, BackupSet backupSet, EventMulticaster _callback, ArrayList<Filter> _filterList, FilterType _mode)
    {
        this(_parentFrame, backupSet, _callback, _filterList, null, _mode);
        // This hides the include/exclude section for every mode except INCLUDE_EXCLUDE_FILTER. It
        // overrides the shared constructor, which hid the section only for EXCLUDE_FILTER.
        jFilterModePanel.setVisible(_mode == FilterType.INCLUDE_EXCLUDE_FILTER);
    }

    public JBSetFilterItemPanel(ComponentController _parentFrame, BackupSet backupSet, EventMulticaster _callback, ArrayList<Filter> _filterList, Filter _filter)
    {
        // A FileCDPFilter opens in continuous-backup mode. Any other filter, and null, opens as an
        // ordinary filter.
        this(_parentFrame, backupSet, _callback, _filterList, _filter, _filter instanceof FileCDPFilter ? FilterType.EXCLUDE_FILTER : FilterType.INCLUDE_EXCLUDE_FILTER);
    }

    private JBSetFilterItemPanel(ComponentController _parentFrame, BackupSet backupSet, EventMulticaster _callback, ArrayList<Filter> _filterList, Filter _filter, FilterType _mode)
    {
        // The fields are assigned before jbInit and the setup below, because isContinuousBackup
        // reads mode when the titles and visibility are chosen.
        filter = _filter;
        callback = _callback;
        filterList = _filterList;	
		mode = _mode;
		parentFrame = _parentFrame;
		this.backupSet = backupSet;

        // A failure while building or labelling the form is only printed, so the filter values
        // further down are still loaded.
        try
        {
            jbInit();
            pathItem.setColumns(377);
            patternTypeCombo.setModel(new DefaultComboBoxModel(patternTypes));
            // Index 2 of patternTypes is END_WITH, the default for a new filter.
            patternTypeCombo.setSelectedIndex(2);
            jFilterModePanel.setVisible(!isContinuousBackup());
            // jbInit selects allDrivesRadio before attaching its listener, so no event has
            // disabled the path field yet; it is disabled here instead.
            setPathItemEnabled(false);
            if (_filter == null)
            {
                setTitle(isContinuousBackup() ? UIResources.resources.getMessage("NEW_CONTINUOUS_BACKUP_EXCLUDE_FILTER") : UIResources.resources.getMessage("NEW_BACKUP_FILTER"));
            }
            else
            {
                setTitle(isContinuousBackup() ? UIResources.resources.getMessage("CONTINUOUS_BACKUP_EXCLUDE_FILTER") : UIResources.resources.getMessage("BACKUP_FILTER"));
            }

            allDrivesRadio.setText(isContinuousBackup() ? UIResources.resources.getMessage("ALL_SELECTED_SOURCES") : UIResources.resources.getMessage("ALL_HARD_DISK_DRIVES"));

            nameLabel.setText(UIResources.resources.getMessage("NAME"));
            forEachLabel.setText(UIResources.resources.getMessage("FOR_EACH_MATCHED_FILES_OR_FOLDERS"));
            includeRadio.setText(UIResources.resources.getMessage("INCLUDE_THEM"));
            excludeRadio.setText(UIResources.resources.getMessage("EXCLUDE_THEM"));
            matchByLabel.setText(UIResources.resources.getMessage("MATCH_FILE_OR_FOLDER_NAMES_BY"));
            simpleComparisonRadio.setText(UIResources.resources.getMessage("SIMPLE_COMPARISON"));
            regexRadio.setText(UIResources.resources.getMessage("REGULAR_EXPRESSION_UNIX_STYLE"));
            existingPatternsLabel.setText(UIResources.resources.getMessage("EXISTING_PATTERNS_TO_MATCH"));
            topDirLabel.setText(UIResources.resources.getMessage("APPLY_THIS_FILTER_TO_ALL_FILES_OR_FOLDER_IN"));
            thisFolderRadio.setText(UIResources.resources.getMessage("THIS_FOLDER_ONLY"));
            applyToLabel.setText(UIResources.resources.getMessage("APPLY_TO"));
            fileCheckBox.setText(UIResources.resources.getMessage("FILE"));
            folderCheckBox.setText(UIResources.resources.getMessage("FOLDER"));
            pathItem.setTitle(UIResources.resources.getMessage("FILE_CHOOSER_TITLE", UIResources.resources.getMessage("TOP_DIRECTORY")));
            pathItem.setBrowseText(UIResources.resources.getMessage("CHANGE"));

            patternListPanel.init();
            // Replaces the built-in English checkbox text with the message that matches the
            // Include radio, which is selected by default.
            updateExcludeUnmatchedText();

            patternListPanel.setAddPatternListener(new JBSetFilterItemPanel$1(this));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A new filter gets the first default name that no filter in filterList uses.
        if (_filter == null)
        {
            nameField.setText(generateNewName());
        }
        else
        {
            nameField.setText(_filter.getName());
            String topDir = _filter != null ? _filter.getTopDir() : "";

            // An empty top directory means all drives. Selecting thisFolderRadio fires its item
            // listener, which enables the path field. allDrivesRadio is already selected, so
            // selecting it again fires nothing.
            if (topDir.equals(""))
            {
                allDrivesRadio.setSelected(true);
            }
            else
            {
                thisFolderRadio.setSelected(true);
                pathItem.setPath(topDir);
            }

            // Each checkbox listener re-checks the other one when it is cleared, so a filter
            // stored with both flags false loads with File checked and Folder unchecked. Clearing
            // File checks Folder, and then clearing Folder checks File again.
            fileCheckBox.setSelected(_filter != null ? _filter.getApplyToFile() : true);
            folderCheckBox.setSelected(_filter != null ? _filter.getApplyToDir() : false);

            String type = _filter != null ? _filter.getType() : "END_WITH";
            // CUSTOM marks a regular-expression filter. Selecting regexRadio fires its listener,
            // which disables the combo box.
            if ("CUSTOM".equals(type))
            {
                regexRadio.setSelected(true);
            }
            else
            {
                simpleComparisonRadio.setSelected(true);
                int index = NamePair.findByName(patternTypes, type);

				// An unlisted type falls back to END_WITH, which the second lookup finds at index
				// 2.
				if (index == -1)
				{
					index = NamePair.findByName(patternTypes, "END_WITH");
				}
				
                if (index != -1)
                {
                    patternTypeCombo.setSelectedIndex(index);
                }
            }

            loadPatterns(_filter);
            boolean include = _filter != null ? _filter.getInclude() : true;
            boolean excludeUnmatch = _filter != null ? _filter.getOnly() : false;
            if (include)
            {
                includeRadio.setSelected(true);
            }
            else
            {
                excludeRadio.setSelected(true);
            }
            // setSelected fires no action events, so the include/exclude listeners did not run.
            // The checkbox text is therefore refreshed here, before the stored unmatched flag is
            // applied.
            updateExcludeUnmatchedText();
            excludeUnmatchedCheckBox.setSelected(excludeUnmatch);
        }
    }

    /**
     * Creates and lays out every control once. The constructor replaces the English texts set here
     * with resource messages. Each default selection is made before its listener is attached, so
     * the defaults fire no events.
     */
    private void jbInit()
    {
        patternTypeButtonGroup = new ButtonGroup();
        topDirButtonGroup = new ButtonGroup();
        filterModeButtonGroup = new ButtonGroup();
        scrollPane = new JIxdariaScrollPane();
        scrollablePanel = new JIxdariaScrollablePanel();
        fixedWidthPanel = new JFixedWidthPanel();
        jFilterPanel = new JPanel();
        jSubTitleNamePanel = new JPanel();
        jNamePanel = new JPanel();
        nameLabel = new JIxdariaTextLabel();
        nameField = new JIxdariaTextField();
        titleLabel = new JSubTitleLabel();
        jBackupFilterContentPanel = new JPanel();
        jFilterModePanel = new JPanel();
        forEachLabel = new JIxdariaTextLabel();
        includeRadio = new JIxdariaRadioButton();
        excludeRadio = new JIxdariaRadioButton();
        excludeUnmatchedCheckBox = new JIxdariaCheckBox();
        jPatternMatchingPanel = new JPanel();
        matchByLabel = new JIxdariaTextLabel();
        jTypeTextPanel = new JPanel();
        jTypeTextInnerPanel = new JPanel();
        patternTypeCombo = new JIxdariaComboBox();
        simpleComparisonRadio = new JIxdariaRadioButton();
        jTypeRegExpPanel = new JPanel();
        regexRadio = new JIxdariaRadioButton();
        jFilterPatternPanel = new JPanel();
        existingPatternsLabel = new JIxdariaTextLabel();
        patternListPanel = new JBSetFilterPatternListPanel();
        jTopDirApplyToPanel = new JPanel();
        jTopDirPanel = new JPanel();
        allDrivesRadio = new JIxdariaRadioButton();
        topDirLabel = new JIxdariaTextLabel();
        jOtherDriveOptionPanel = new JPanel();
        thisFolderRadio = new JIxdariaRadioButton();
        pathItem = new JFilePathItem();
        jApplyToPanel = new JPanel();
        applyToLabel = new JIxdariaTextLabel();
        fileCheckBox = new JIxdariaCheckBox();
        folderCheckBox = new JIxdariaCheckBox();

        setOpaque(false);
        setLayout(new BorderLayout());

        // The content scrolls only vertically, and the mouse wheel does not scroll it.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled(false);

        scrollablePanel.setLayout(new GridBagLayout());

        fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 50, 0));
        fixedWidthPanel.setLayout(new BorderLayout());

        jFilterPanel.setOpaque(false);
        jFilterPanel.setLayout(new BorderLayout());

        jSubTitleNamePanel.setOpaque(false);
        jSubTitleNamePanel.setLayout(new BorderLayout(0, 14));

        jNamePanel.setOpaque(false);
        jNamePanel.setLayout(new BorderLayout(0, 4));

        nameLabel.setText("Name");
        jNamePanel.add(nameLabel, BorderLayout.NORTH);
        jNamePanel.add(nameField, BorderLayout.CENTER);

        jSubTitleNamePanel.add(jNamePanel, BorderLayout.CENTER);

        titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        titleLabel.setText("Backup Filter");
        jSubTitleNamePanel.add(titleLabel, BorderLayout.NORTH);

        jFilterPanel.add(jSubTitleNamePanel, BorderLayout.NORTH);

        jBackupFilterContentPanel.setOpaque(false);
        jBackupFilterContentPanel.setLayout(new BorderLayout());

        jFilterModePanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        jFilterModePanel.setOpaque(false);
        GridBagLayout filterModeLayout = new GridBagLayout();
        filterModeLayout.columnWidths = new int[] {0};
        // Rows 1, 3 and 5 are 3-pixel spacers, so the controls go in rows 0, 2, 4 and 6.
        filterModeLayout.rowHeights = new int[] {0, 3, 0, 3, 0, 3, 0};
        jFilterModePanel.setLayout(filterModeLayout);

        forEachLabel.setText("For each of the matched files/folders under top directory");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        jFilterModePanel.add(forEachLabel, gridBagConstraints);

        // Each button group makes its radio buttons mutually exclusive. Include is the initial
        // choice.
        filterModeButtonGroup.add(includeRadio);
        includeRadio.setSelected(true);
        includeRadio.setText("Include them");
        // Include and Exclude use action listeners, which fire on user clicks but not on
        // setSelected.
        includeRadio.addActionListener(new JBSetFilterItemPanel$2(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jFilterModePanel.add(includeRadio, gridBagConstraints);

        filterModeButtonGroup.add(excludeRadio);
        excludeRadio.setText("Exclude them");
        excludeRadio.addActionListener(new JBSetFilterItemPanel$3(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jFilterModePanel.add(excludeRadio, gridBagConstraints);

        excludeUnmatchedCheckBox.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        excludeUnmatchedCheckBox.setText("Exclude all unmatched files/folders");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jFilterModePanel.add(excludeUnmatchedCheckBox, gridBagConstraints);

        jBackupFilterContentPanel.add(jFilterModePanel, BorderLayout.NORTH);

        jPatternMatchingPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        jPatternMatchingPanel.setOpaque(false);
        jPatternMatchingPanel.setLayout(new BorderLayout(0, 3));

        matchByLabel.setText("Match file/folder names by");
        jPatternMatchingPanel.add(matchByLabel, BorderLayout.NORTH);

        jTypeTextPanel.setOpaque(false);
        GridBagLayout typeTextLayout = new GridBagLayout();
        // Columns 1 and 3 are 5-pixel spacers, and only column 0 is filled here.
        typeTextLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        typeTextLayout.rowHeights = new int[] {0};
        jTypeTextPanel.setLayout(typeTextLayout);

        jTypeTextInnerPanel.setOpaque(false);
        jTypeTextInnerPanel.setLayout(new BorderLayout(4, 0));
        jTypeTextInnerPanel.add(patternTypeCombo, BorderLayout.EAST);

        patternTypeButtonGroup.add(simpleComparisonRadio);
        simpleComparisonRadio.setSelected(true);
        simpleComparisonRadio.setText("Simple comparison");
        simpleComparisonRadio.addItemListener(new JBSetFilterItemPanel$4(this));
        jTypeTextInnerPanel.add(simpleComparisonRadio, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        jTypeTextPanel.add(jTypeTextInnerPanel, gridBagConstraints);

        jPatternMatchingPanel.add(jTypeTextPanel, BorderLayout.CENTER);

        jTypeRegExpPanel.setOpaque(false);
        jTypeRegExpPanel.setLayout(new BorderLayout(0, 15));

        patternTypeButtonGroup.add(regexRadio);
        regexRadio.setText("Regular expression (UNIX-style)");
        regexRadio.addItemListener(new JBSetFilterItemPanel$5(this));
        jTypeRegExpPanel.add(regexRadio, BorderLayout.NORTH);

        jFilterPatternPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        jFilterPatternPanel.setOpaque(false);
        jFilterPatternPanel.setLayout(new BorderLayout());

        existingPatternsLabel.setText("Existing patterns to match");
        jFilterPatternPanel.add(existingPatternsLabel, BorderLayout.NORTH);
        jFilterPatternPanel.add(patternListPanel, BorderLayout.CENTER);

        jTypeRegExpPanel.add(jFilterPatternPanel, BorderLayout.CENTER);

        jPatternMatchingPanel.add(jTypeRegExpPanel, BorderLayout.SOUTH);

        jBackupFilterContentPanel.add(jPatternMatchingPanel, BorderLayout.CENTER);

        jTopDirApplyToPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        jTopDirApplyToPanel.setOpaque(false);
        jTopDirApplyToPanel.setLayout(new BorderLayout(0, 15));

        jTopDirPanel.setOpaque(false);
        GridBagLayout topDirLayout = new GridBagLayout();
        topDirLayout.columnWidths = new int[] {0};
        // Spacer rows 1 and 3 separate the label in row 0, All drives in row 2 and the this-folder
        // option in row 4.
        topDirLayout.rowHeights = new int[] {0, 3, 0, 3, 0};
        jTopDirPanel.setLayout(topDirLayout);

        topDirButtonGroup.add(allDrivesRadio);
        allDrivesRadio.setSelected(true);
        allDrivesRadio.setText("All hard disk drives");
        allDrivesRadio.addItemListener(new JBSetFilterItemPanel$6(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jTopDirPanel.add(allDrivesRadio, gridBagConstraints);

        topDirLabel.setText("Apply this filter to all files/folders in");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jTopDirPanel.add(topDirLabel, gridBagConstraints);

        jOtherDriveOptionPanel.setOpaque(false);
        jOtherDriveOptionPanel.setLayout(new BorderLayout(0, 3));

        topDirButtonGroup.add(thisFolderRadio);
        thisFolderRadio.setText("This folder only");
        thisFolderRadio.addItemListener(new JBSetFilterItemPanel$7(this));
        jOtherDriveOptionPanel.add(thisFolderRadio, BorderLayout.NORTH);

        // Indents the path field 23 pixels under the this-folder radio.
        pathItem.setBorder(BorderFactory.createEmptyBorder(0, 23, 0, 0));
        jOtherDriveOptionPanel.add(pathItem, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jTopDirPanel.add(jOtherDriveOptionPanel, gridBagConstraints);

        jTopDirApplyToPanel.add(jTopDirPanel, BorderLayout.NORTH);

        jApplyToPanel.setOpaque(false);
        GridBagLayout applyToLayout = new GridBagLayout();
        // Columns 1 and 3 are 15-pixel spacers. The label spans all five columns in row 0, with
        // File in column 0 and Folder in column 2 of row 2.
        applyToLayout.columnWidths = new int[] {0, 15, 0, 15, 0};
        applyToLayout.rowHeights = new int[] {0, 4, 0};
        jApplyToPanel.setLayout(applyToLayout);

        applyToLabel.setText("Apply to");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jApplyToPanel.add(applyToLabel, gridBagConstraints);

        // File starts checked so that one of File and Folder is set before the listeners that keep
        // one checked are attached.
        fileCheckBox.setSelected(true);
        fileCheckBox.setText("File");
        fileCheckBox.addItemListener(new JBSetFilterItemPanel$8(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jApplyToPanel.add(fileCheckBox, gridBagConstraints);

        folderCheckBox.setText("Folder");
        folderCheckBox.addItemListener(new JBSetFilterItemPanel$9(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jApplyToPanel.add(folderCheckBox, gridBagConstraints);

        jTopDirApplyToPanel.add(jApplyToPanel, BorderLayout.CENTER);

        jBackupFilterContentPanel.add(jTopDirApplyToPanel, BorderLayout.SOUTH);

        jFilterPanel.add(jBackupFilterContentPanel, BorderLayout.CENTER);

        fixedWidthPanel.add(jFilterPanel, BorderLayout.NORTH);

        // Filling only vertically lets the fixed-width panel keep its own width, and it is centred
        // horizontally in the scrollable panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        scrollablePanel.add(fixedWidthPanel, gridBagConstraints);

        scrollPane.setViewportView(scrollablePanel);

        add(scrollPane, BorderLayout.CENTER);
    }
	
	private void setPathItemEnabled(boolean enabled)
    {
        pathItem.setEnabled(enabled);
    }

    private void setComboEnabled(boolean enabled)
    {
        patternTypeCombo.setEnabled(enabled);
    }

    /**
     * The checkbox applies the opposite action to unmatched items, so its text follows the mode.
     * With Include selected it offers excluding all unmatched items, and with Exclude selected it
     * offers including them.
     */
    private void updateExcludeUnmatchedText()
    {
        if (includeRadio.isSelected())
        {
            excludeUnmatchedCheckBox.setText(UIResources.resources.getMessage("EXCLUDE_ALL_UNMATCHED_FILES_OR_FOLDERS"));
        }
        else
        {
            excludeUnmatchedCheckBox.setText(UIResources.resources.getMessage("INCLUDE_ALL_UNMATCHED_FILES_OR_FOLDERS"));
        }
    }

    /**
     * The delete confirmation calls this hook before the popup notifies its listener. It does
     * nothing here, and a subclass may override it.
     */
    protected void onFilterSaved()
    {
    }

    private boolean isContinuousBackup()
    {
        if (mode == FilterType.EXCLUDE_FILTER)
        {
            return true;
        }

        return false;
    }

    private void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    /**
     * Replaces the list contents with the filter's patterns, iterating a shallow copy of its list.
     * A null filter just clears the list.
     */
    private void loadPatterns(Filter _filter)
    {
        ArrayList patterns = _filter != null ? (ArrayList)_filter.getPatterns().clone() : new ArrayList();
        patternListPanel.clearPatterns();

        for (Iterator it = patterns.iterator(); it.hasNext(); )
        {
            addPattern((Pattern)it.next());
        }
    }

    /**
     * Called from the popup's save thread. Every check runs before any setter, so a thrown
     * exception or a false return leaves the edited filter unchanged. The exception message is
     * what the popup shows. Returns true once the filter is written and the callback, if any, is
     * notified.
     */
    protected final boolean saveFilter()
        throws Exception
    {
        Filter _filter = filter;
        if (filter == null)
        {
            // A new filter object is created only at save time, as a FileCDPFilter in continuous
            // mode.
            _filter = isContinuousBackup() ? new FileCDPFilter() : new Filter();
        }
        String name = nameField.getText().trim();
        if (name == null || "".equals(name))
        {
            throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
        }
        else if (isNameTaken(_filter.getId(), name))
        {
            // Passing the filter's own id lets an edited filter keep its current name. Reaching
            // this line means another filter already uses the name.
            throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE"));
        }
        else
        {
            // An empty string stores all drives, which is how the constructor reads an empty top
            // directory back.
            String topPath = allDrivesRadio.isSelected() ? "" : pathItem.getPath();

            // A blank path is rejected when This folder is chosen, because it would be saved as
            // all drives.
            if ("".equals(topPath.trim()) && thisFolderRadio.isSelected())
            {
                throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", UIResources.resources.getMessage("TOP_DIRECTORY")));
            }
            String type;
            if (regexRadio.isSelected())
            {
                type = "CUSTOM";
            }
            else
            {
                Object value = patternTypeCombo.getSelectedItem();
                // Anything in the combo that is not a NamePair falls back to END_WITH.
                type = value instanceof NamePair ? ((NamePair) value).getName() : "END_WITH";
            }

            boolean include = includeRadio.isSelected();
            boolean excludeUnmatch = excludeUnmatchedCheckBox.isSelected();
            boolean applyToFolder = folderCheckBox.isSelected();
            boolean applyToFile = fileCheckBox.isSelected();

            ArrayList patterns = patternListPanel.getPatterns();
            // A filter must have at least one pattern.
            if (patterns == null || patterns.size() <= 0)
            {
                throw new Exception(UIResources.resources.getMessage("NO_PATTERN_DEFINED"));
            }

            // For a UNC top directory without network access ready, the user is asked for access.
            // A refusal returns false, so the popup stays open and nothing is written.
            if (!BackupSetActions.isNetworkAccessReady(backupSet) && BackupSet.isUNCPath(topPath))
            {
                if (!BackupSetActions.requestNetworkAccess(parentFrame, backupSet))
                {
                    return false;
                }
            }

            _filter.setName(name);
            _filter.setTopDir(topPath);
            _filter.setType(type);
            _filter.setInclude(include);
            _filter.setOnly(excludeUnmatch);

            _filter.setApplyToDir(applyToFolder);
            _filter.setApplyToFile(applyToFile);
            _filter.getPatterns().clear();
            _filter.getPatterns().addAll(patterns);

            // A new filter is handed over with fireValueChanged. An edited one was changed in
            // place and only triggers fireStarted.
            if (callback != null)
            {
                if (filter == null)
                {
                    callback.fireValueChanged(_filter);
                }
                else
                {
                    callback.fireStarted();
                }
            }

            return true;
        }
    }

    /**
     * Called on Cancel. It sends fireStarted for an edited filter, the same signal a successful
     * save of an edited filter sends, and sends nothing for a new one.
     */
    protected final void notifyFilterChanged()
    {
        if (callback != null)
        {
            if (filter != null)
            {
                callback.fireStarted();
            }
        }
    }

    /**
     * Tries default names 1, 2, 3 and so on. For example, if the names for 1 and 2 are both in
     * filterList, the name for 3 is returned. The null id means any match counts as taken.
     */
    private String generateNewName()
    {
        int i = 1;
        String name = BackupSetActions.getDefaultFilterName(i++);
        while (isNameTaken(null, name))
        {
            name = BackupSetActions.getDefaultFilterName(i++);
        }
        return name;
    }

    /**
     * Finds the first filter in filterList whose name equals _name exactly, case included. A null
     * list, or a null or empty name, finds nothing and so is never taken. A match whose id equals
     * _id is the filter itself and doesn't count.
     */
    private boolean isNameTaken(String _id, String _name)
    {
        ArrayList<Filter> _filterList = filterList;
        String target = _name;

        Filter match = null;
        if (_filterList != null && target != null && !"".equals(target))
        {
        	for (Filter _filter : _filterList)
        	{
                if (target.equals(_filter.getName()))
                {
                    match = _filter;
                    break;
                }
            }
        }

        if (match == null)
        {
            return false;
        }

        if (_id != null && _id.equals(match.getId()))
        {
            return false;
        }

        return true;
    }
	
	/**
	 * The popup gets this panel both as its owner and as its content, so its OK, Cancel and Delete
	 * act on this form.
	 */
	public final void showFilterPopup()
    {
		JBSetFilterItemPanel$JBSetFilterItemPopupPanel popupPanel = new JBSetFilterItemPanel$JBSetFilterItemPopupPanel(this, parentFrame, this);
        popupPanel.showPopup();
    }
	
	/**
	 * Reached through the pattern list's add-pattern listener. The new entry starts with a null
	 * pattern.
	 */
	public final void addNewPattern()
    {
        addPattern((Pattern)null);
    }

    private void addPattern(Pattern pattern)
    {
        patternListPanel.addPattern(pattern);
    }

    /**
     * These static methods let the listener classes and the popup, which are separate classes,
     * reach this panel's private members.
     */
    static void onIncludeSelected(JBSetFilterItemPanel panel, ActionEvent e)
    {
        panel.updateExcludeUnmatchedText();
    }

    static void onExcludeSelected(JBSetFilterItemPanel panel, ActionEvent e)
    {
        panel.updateExcludeUnmatchedText();
    }

    /**
     * Only SELECTED events act here. The paired radio's own SELECTED event handles the opposite
     * state.
     */
    static void onSimpleComparisonToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            panel.setComboEnabled(true);
        }
    }

    static void onRegexToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            panel.setComboEnabled(false);
        }
    }

    static void onAllDrivesToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            panel.setPathItemEnabled(false);
        }
    }

    static void onThisFolderToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            panel.setPathItemEnabled(true);
        }
    }

    // Keeps at least one of "File" and "Folder" selected
    static void onFileToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.DESELECTED)
        {
            panel.folderCheckBox.setSelected(true);
        }
    }

    /**
     * Mirrors onFileToggled: clearing Folder re-checks File.
     */
    static void onFolderToggled(JBSetFilterItemPanel panel, ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.DESELECTED)
        {
            panel.fileCheckBox.setSelected(true);
        }
    }

    /**
     * A null result means the popup is creating a new filter, and the popup then hides its delete
     * link.
     */
    static Filter getFilter(JBSetFilterItemPanel panel)
    {
        return panel.filter;
    }

    /**
     * Used by the popup to choose between the continuous-backup and ordinary filter help pages.
     */
    static boolean isContinuousFilterMode(JBSetFilterItemPanel panel)
    {
        return panel.isContinuousBackup();
    }
}
