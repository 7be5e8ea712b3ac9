/*
 * Builds and drives the general-settings form of one backup set: a name field, a type selector and
 * one block of type-specific fields for each backup set type. A SELECTED event on
 * backupSetTypeComboBox reaches handleItemStateChanged, which shows only the block for the type,
 * fills it from the set's application settings (or from defaults for a set created through the
 * UI), and fires a data event. save() picks its branch by which block is visible, validates it,
 * and stores new settings only when they differ from the current ones. jbInit must build the
 * components before anything else touches them.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JIconComboBox;
import com.ixdaria.AlreRo.uicomponent.JMySQLDumpPathItem;
import com.ixdaria.AlreRo.uicomponent.JNotesIniPathItem;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.LotusDominoSettings;
import com.ixdaria.obx.cxp.cloud.LotusNotesSettings;
import com.ixdaria.obx.cxp.cloud.MSExMailboxSettings;
import com.ixdaria.obx.cxp.cloud.MSExchangeSettings;
import com.ixdaria.obx.cxp.cloud.MSHypervSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings;
import com.ixdaria.obx.cxp.cloud.MySQLSettings;
import com.ixdaria.obx.cxp.cloud.OracleSettings;
import com.ixdaria.obx.cxp.cloud.ShadowProtectSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.HyperVBackupMgr;
import com.alrero.backup.Keyed;
import com.alrero.backup.MySQLBackupMgr;
import com.alrero.backup.NamePair;
import com.alrero.backup.OracleDbBackupSet;
import com.alrero.backup.SetupStep;
import com.alrero.backup.SystemStateBackupHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * This panel shows the general settings of a backup set.
 * Including: <BR>
 * - Name of backup set <BR>
 * - select a specific type as the backup set type <BR>
 * - set login ID, password, host, port and SID for Oracle Database <BR>
 * - set login ID, password, host and port for MySQL <BR>
 * - set the path to mysqldump utility <BR>
 * - set the notes.ini path for IBM Lotus <BR>
 * - show the version of Microsoft Exchange Server and Microsoft Hyper-V <BR>
 * - set the ShadowProtect path, the VMware settings and the Windows system backup location <BR>
 */
 
public class JBSetGeneralPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Listeners are registered through addListener; handleItemStateChanged fires it with the
	 * current backup set at the end of every SELECTED event, including when backupSet is null.
	 */
	private WrappedEventDispatcher eventDispatcher = new WrappedEventDispatcher();
	/**
	 * Dereferenced without a null check both by isBackupSetNameInUse during save and by
	 * handleItemStateChanged when it creates a fresh UI backup set, so it must be non-null before
	 * either runs.
	 */
	private QuickStartCallback quickStartCallback = null;
	
	/**
	 * Assigned in the constructor before jbInit, because jbInit passes it to the
	 * JBSetWindowsUserAuthenticationPanel constructor; save also hands it to
	 * BackupSetHandler.showItems.
	 */
	private ComponentController componentController = null;
    
	/**
	 * Static cache shared by every instance, filled on the first populateBackupLocations call that
	 * reads at least one root drive. If no root can be read it stays null, so the next call tries
	 * again.
	 */
	private static NamePair[] rootDriveItems = null;
	
    /**
     * Fetched once in the constructor. Its order is the order of backupSetTypeComboBox's model,
     * which lets reloadSettings use an index found in this array directly as a combo index.
     */
    private NamePair[] backupSetTypes = null;
    /**
     * Hidden by populateComboBoxes; reloadSettings shows it again only for a UI backup set, so an
     * existing set's type cannot be changed here.
     */
    private JPanel backupSetTypeComboBoxPanel;
    private JIxdariaTextLabel backupSetTypeLabel;
    private JPanel backupSetTypePanel;
    private JIxdariaTextLabel nameLabel;
    private JPanel generalPanel;
    private JIxdariaTextField nameField;
    private JIconComboBox backupSetTypeComboBox;
    private JPanel ibmLotusPanel;
    private JPanel lotusExchangePanel;
    private JNotesIniPathItem notesIniPathItem;
    private JIxdariaTextLabel lotusPathLabel;
    private JPanel lotusPathPanel;
    private JSubTitleLabel ibmLotusTitleLabel;
    private JPanel msExchangeServerPanel;
    private JPanel msHyperVPanel;
    private JSubTitleLabel msExchangeServerTitleLabel;
    /**
     * Starts disabled and is enabled by setControlsEnabled only for a UI backup set. Its model is
     * swapped between two version tables by handleItemStateChanged depending on the selected type.
     */
    private JIxdariaComboBox msExchangeVersionComboBox;
    private JIxdariaTextLabel msExchangeVersionLabel;
    private JPanel msExchangeVersionPanel;
    private JSubTitleLabel msHyperVTitleLabel;
    /**
     * Like the other version combo it is enabled only for a UI backup set, but its model is set
     * once in populateComboBoxes and never replaced, so indexes from MSVMManager.versionTable stay
     * valid.
     */
    private JIxdariaComboBox msHyperVVersionComboBox;
    private JIxdariaTextLabel msHyperVVersionLabel;
    private JPanel msHyperVVersionPanel;
    private JPanel mySqlContentPanel;
    private JMySQLDumpPathItem mySqlDumpPathItem;
    private JIxdariaTextLabel mySqlHostLabel;
    private JPanel mySqlHostPanel;
    private JPanel mySqlHostPortPanel;
    private JPanel mySqlHostPortSidPanel;
    private JPanel mySqlHostPortAlignPanel;
    private JIxdariaTextField mySqlHostField;
    private JSubTitleLabel mySqlTitleLabel;
    private JPanel mySqlPanel;
    private JIxdariaPasswordField mySqlPasswordField;
    private JIxdariaTextLabel mySqlPasswordLabel;
    private JPanel mySqlPasswordPanel;
    private JIxdariaTextLabel mySqlDumpPathLabel;
    private JPanel mySqlPathPanel;
    private JIxdariaTextLabel mySqlPortLabel;
    private JPanel mySqlPortPanel;
    private JIxdariaTextField mySqlPortField;
    private JIxdariaTextLabel mySqlLoginIdLabel;
    private JPanel mySqlUsernamePanel;
    private JPanel mySqlUsernamePasswordPanel;
    private JIxdariaTextField mySqlUsernameField;
    private JPanel namePanel;
    private JSubTitleLabel nameTitleLabel;
    private JPanel nameTextPanel;
    private JPanel oracleContentPanel;
    private JSubTitleLabel oracleTitleLabel;
    private JPanel oracleDatabasePanel;
    private JIxdariaTextLabel oracleHostLabel;
    private JPanel oracleHostPanel;
    private JPanel oracleHostPortAlignPanel;
    private JPanel oracleHostPortPanel;
    private JPanel oracleHostPortSidPanel;
    private JIxdariaTextField oracleHostField;
    private JIxdariaTextLabel oracleLoginIdLabel;
    private JPanel oracleLoginIdPanel;
    private JIxdariaTextField oracleLoginIdField;
    private JPanel oracleLoginPasswordPanel;
    private JPanel oracleMsSqlMySqlPanel;
    private JIxdariaPasswordField oraclePasswordField;
    private JIxdariaTextLabel oraclePasswordLabel;
    private JPanel oraclePasswordPanel;
    private JIxdariaTextLabel oraclePortLabel;
    private JPanel oraclePortPanel;
    private JIxdariaTextField oraclePortField;
    private JIxdariaTextLabel oracleSidLabel;
    private JPanel oracleSidPanel;
    private JIxdariaTextField oracleSidField;
    private JFilePathItem shadowProtectPathItem;
    private JIxdariaTextLabel shadowProtectPathLabel;
    private JSubTitleLabel shadowProtectTitleLabel;
    private JPanel shadowProtectPanel;
    private JPanel vmwareMsVmShadowProtectPanel;
    private JBSetVMwarePanel vmwarePanel;
    /**
     * Editable combo listing root drives plus, when needed, one custom entry. save reads the
     * editor text rather than only the selected item, so typed paths are kept.
     */
    private JIxdariaComboBox windowsSystemBackupLocationComboBox;
    private JIxdariaTextLabel windowsSystemBackupLabel;
    private JPanel windowsSystemBackupPanel;
    private JSubTitleLabel windowsSystemBackupTitleLabel;    
    private JPanel backupSetTypeInfoPanel;
    /**
     * Sub-panel that loads and builds its own settings; this class only toggles its visibility and
     * calls loadBackupSet, getOrCreateSettings and buildSettings.
     */
    private JBSetMSSQLPanel msSqlPanel;
    private JBSetWindowsUserAuthenticationPanel windowsUserAuthPanel;
    /**
     * Holds scrollablePanel as its viewport view; buildLayout later rebuilds the viewport's
     * contents but keeps this pane.
     */
    private JIxdariaScrollPane scrollPane;
    private JIxdariaScrollablePanel scrollablePanel;

    public JBSetGeneralPanel(ComponentController componentController, QuickStartCallback quickStartCallback)
	{
        ProjectInfo.getResource();
        this.quickStartCallback = quickStartCallback;
        this.componentController = componentController;
        
        // Read before jbInit and populateComboBoxes, since populateComboBoxes fills the type combo
        // from this array.
        backupSetTypes = BackupSetActions.getBackupSetTypes();

        // Any exception from building, populating or localizing is printed and swallowed, so
        // construction completes even when a step fails part way.
        try
		{
            // Order matters: populateComboBoxes and applyLocalizedText set models and texts on
            // components that exist only after jbInit has created them.
            jbInit();
            populateComboBoxes();
            applyLocalizedText();
        } catch (Exception e)
		{
            e.printStackTrace();
        }
    }

    /**
     * Creates every component first and then nests them: scrollPane holds scrollablePanel, which
     * holds generalPanel with the name section on top, backupSetTypePanel in the middle and
     * windowsUserAuthPanel at the bottom. backupSetTypeInfoPanel stacks three groups
     * (Oracle/MySQL/SQL Server, Lotus/Exchange/Windows system, Hyper-V/VMware/ShadowProtect), and
     * handleItemStateChanged later shows only the block for the chosen type.
     */
    private void jbInit() throws Exception {
        scrollPane = new JIxdariaScrollPane();
        scrollablePanel = new JIxdariaScrollablePanel();
        generalPanel = new JPanel();
        namePanel = new JPanel();
        nameTitleLabel = new JSubTitleLabel();
        nameTextPanel = new JPanel();
        nameLabel = new JIxdariaTextLabel();
        nameField = new JIxdariaTextField();
        backupSetTypePanel = new JPanel();
        backupSetTypeComboBoxPanel = new JPanel();
        backupSetTypeLabel = new JIxdariaTextLabel();
        backupSetTypeComboBox = new JIconComboBox();
        backupSetTypeInfoPanel = new JPanel();
        oracleMsSqlMySqlPanel = new JPanel();
        oracleDatabasePanel = new JPanel();
        oracleTitleLabel = new JSubTitleLabel();
        oracleContentPanel = new JPanel();
        oracleLoginPasswordPanel = new JPanel();
        oracleLoginIdPanel = new JPanel();
        oracleLoginIdLabel = new JIxdariaTextLabel();
        oracleLoginIdField = new JIxdariaTextField();
        oraclePasswordPanel = new JPanel();
        oraclePasswordLabel = new JIxdariaTextLabel();
        oraclePasswordField = new JIxdariaPasswordField();
        oracleHostPortSidPanel = new JPanel();
        oracleHostPortPanel = new JPanel();
        oracleHostPortAlignPanel = new JPanel();
        oracleHostPanel = new JPanel();
        oracleHostLabel = new JIxdariaTextLabel();
        oracleHostField = new JIxdariaTextField();
        oraclePortPanel = new JPanel();
        oraclePortLabel = new JIxdariaTextLabel();
        oraclePortField = new JIxdariaTextField();
        oracleSidPanel = new JPanel();
        oracleSidLabel = new JIxdariaTextLabel();
        oracleSidField = new JIxdariaTextField();
        mySqlPanel = new JPanel();
        mySqlTitleLabel = new JSubTitleLabel();
        mySqlContentPanel = new JPanel();
        mySqlUsernamePasswordPanel = new JPanel();
        mySqlUsernamePanel = new JPanel();
        mySqlLoginIdLabel = new JIxdariaTextLabel();
        mySqlUsernameField = new JIxdariaTextField();
        mySqlPasswordPanel = new JPanel();
        mySqlPasswordLabel = new JIxdariaTextLabel();
        mySqlPasswordField = new JIxdariaPasswordField();
        mySqlHostPortSidPanel = new JPanel();
        mySqlHostPortPanel = new JPanel();
        mySqlHostPortAlignPanel = new JPanel();
        mySqlPortPanel = new JPanel();
        mySqlPortLabel = new JIxdariaTextLabel();
        mySqlPortField = new JIxdariaTextField();
        mySqlHostPanel = new JPanel();
        mySqlHostLabel = new JIxdariaTextLabel();
        mySqlHostField = new JIxdariaTextField();
        mySqlPathPanel = new JPanel();
        mySqlDumpPathLabel = new JIxdariaTextLabel();
        mySqlDumpPathItem = new JMySQLDumpPathItem();
        msSqlPanel = new JBSetMSSQLPanel();
        lotusExchangePanel = new JPanel();
        ibmLotusPanel = new JPanel();
        ibmLotusTitleLabel = new JSubTitleLabel();
        lotusPathPanel = new JPanel();
        lotusPathLabel = new JIxdariaTextLabel();
        notesIniPathItem = new JNotesIniPathItem();
        msExchangeServerPanel = new JPanel();
        msExchangeServerTitleLabel = new JSubTitleLabel();
        msExchangeVersionPanel = new JPanel();
        msExchangeVersionLabel = new JIxdariaTextLabel();
        msExchangeVersionComboBox = new JIxdariaComboBox();
        windowsSystemBackupPanel = new JPanel();
        windowsSystemBackupTitleLabel = new JSubTitleLabel();
        windowsSystemBackupLabel = new JIxdariaTextLabel();
        windowsSystemBackupLocationComboBox = new JIxdariaComboBox();
        vmwareMsVmShadowProtectPanel = new JPanel();
        msHyperVPanel = new JPanel();
        msHyperVTitleLabel = new JSubTitleLabel();
        msHyperVVersionPanel = new JPanel();
        msHyperVVersionLabel = new JIxdariaTextLabel();
        msHyperVVersionComboBox = new JIxdariaComboBox();
        vmwarePanel = new JBSetVMwarePanel();
        shadowProtectPanel = new JPanel();
        shadowProtectTitleLabel = new JSubTitleLabel();
        shadowProtectPathLabel = new JIxdariaTextLabel();
        shadowProtectPathItem = new JFilePathItem();
        // Needs componentController, which the constructor assigns before calling jbInit.
        windowsUserAuthPanel = new JBSetWindowsUserAuthenticationPanel(componentController);

        setOpaque(false);
        setLayout(new BorderLayout());

        // Only vertical scrolling is allowed, and wheel scrolling is switched off on this pane.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled(false);

        // 50 px side margins and 40 px at the bottom; buildLayout replaces this with an empty
        // border when it switches to the centered fixed-width layout.
        scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
        scrollablePanel.setLayout(new BorderLayout());

        generalPanel.setOpaque(false);
        generalPanel.setLayout(new BorderLayout());

        // name
        namePanel.setOpaque(false);
        namePanel.setLayout(new BorderLayout());

        nameTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        nameTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        // These English texts are placeholders; applyLocalizedText overwrites each of them right
        // after jbInit, so edits here do not show.
        nameTitleLabel.setText("Name");
        namePanel.add(nameTitleLabel, BorderLayout.NORTH);

        nameTextPanel.setOpaque(false);
        nameTextPanel.setLayout(new BorderLayout(0, 4));

        nameLabel.setText("Name");
        nameTextPanel.add(nameLabel, BorderLayout.NORTH);
        nameTextPanel.add(nameField, BorderLayout.CENTER);

        namePanel.add(nameTextPanel, BorderLayout.CENTER);

        generalPanel.add(namePanel, BorderLayout.NORTH);

        // backup set type
        backupSetTypePanel.setOpaque(false);
        backupSetTypePanel.setLayout(new BorderLayout());

        backupSetTypeComboBoxPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        backupSetTypeComboBoxPanel.setOpaque(false);
        // Rows of 0, 4 and 0 px: the label sits in row 0 and the combo in row 2, leaving row 1 as
        // a 4 px spacer that matches the BorderLayout(0, 4) gap used by the other label/field
        // pairs.
        GridBagLayout typeComboBoxLayout = new GridBagLayout();
        typeComboBoxLayout.columnWidths = new int[] {0};
        typeComboBoxLayout.rowHeights = new int[] {0, 4, 0};
        backupSetTypeComboBoxPanel.setLayout(typeComboBoxLayout);

        backupSetTypeLabel.setText("Backup set type");
        GridBagConstraints typeLabelConstraints = new GridBagConstraints();
        typeLabelConstraints.gridx = 0;
        typeLabelConstraints.gridy = 0;
        typeLabelConstraints.fill = GridBagConstraints.VERTICAL;
        typeLabelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        typeLabelConstraints.weightx = 1.0;
        typeLabelConstraints.weighty = 1.0;
        backupSetTypeComboBoxPanel.add(backupSetTypeLabel, typeLabelConstraints);

        // The combo fires both DESELECTED and SELECTED item events on a change;
        // handleItemStateChanged acts only on SELECTED.
        backupSetTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                handleItemStateChanged(JBSetGeneralPanel.this, event);
            }
        });
        GridBagConstraints typeComboBoxConstraints = new GridBagConstraints();
        typeComboBoxConstraints.gridx = 0;
        typeComboBoxConstraints.gridy = 2;
        typeComboBoxConstraints.fill = GridBagConstraints.VERTICAL;
        typeComboBoxConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        typeComboBoxConstraints.weightx = 1.0;
        typeComboBoxConstraints.weighty = 1.0;
        backupSetTypeComboBoxPanel.add(backupSetTypeComboBox, typeComboBoxConstraints);

        backupSetTypePanel.add(backupSetTypeComboBoxPanel, BorderLayout.PAGE_START);

        backupSetTypeInfoPanel.setOpaque(false);
        backupSetTypeInfoPanel.setLayout(new BorderLayout());

        oracleMsSqlMySqlPanel.setOpaque(false);
        oracleMsSqlMySqlPanel.setLayout(new BorderLayout());

        // Oracle
        oracleDatabasePanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        oracleDatabasePanel.setOpaque(false);
        oracleDatabasePanel.setLayout(new BorderLayout());

        oracleTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        oracleTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        oracleTitleLabel.setText("Oracle Database");
        oracleDatabasePanel.add(oracleTitleLabel, BorderLayout.NORTH);

        oracleContentPanel.setOpaque(false);
        // Vertical gaps are 9 px between field groups and 4 px between a label and its field, the
        // same in every section.
        oracleContentPanel.setLayout(new BorderLayout(0, 9));

        oracleLoginPasswordPanel.setOpaque(false);
        oracleLoginPasswordPanel.setLayout(new BorderLayout(0, 9));

        oracleLoginIdPanel.setOpaque(false);
        oracleLoginIdPanel.setLayout(new BorderLayout(0, 4));

        oracleLoginIdLabel.setText("Login ID");
        oracleLoginIdPanel.add(oracleLoginIdLabel, BorderLayout.NORTH);
        oracleLoginIdPanel.add(oracleLoginIdField, BorderLayout.CENTER);

        oracleLoginPasswordPanel.add(oracleLoginIdPanel, BorderLayout.NORTH);

        oraclePasswordPanel.setOpaque(false);
        oraclePasswordPanel.setLayout(new BorderLayout(0, 4));

        oraclePasswordLabel.setText("Password");
        oraclePasswordPanel.add(oraclePasswordLabel, BorderLayout.NORTH);
        oraclePasswordPanel.add(oraclePasswordField, BorderLayout.CENTER);

        oracleLoginPasswordPanel.add(oraclePasswordPanel, BorderLayout.CENTER);

        oracleContentPanel.add(oracleLoginPasswordPanel, BorderLayout.NORTH);

        oracleHostPortSidPanel.setOpaque(false);
        oracleHostPortSidPanel.setLayout(new BorderLayout(0, 9));

        oracleHostPortPanel.setOpaque(false);
        oracleHostPortPanel.setLayout(new GridBagLayout());

        oracleHostPortAlignPanel.setOpaque(false);
        oracleHostPortAlignPanel.setLayout(new BorderLayout());

        oracleHostPanel.setOpaque(false);
        oracleHostPanel.setLayout(new BorderLayout(0, 4));

        oracleHostLabel.setText("Host");
        oracleHostPanel.add(oracleHostLabel, BorderLayout.NORTH);

        // The host field takes CENTER and the port field EAST of oracleHostPortAlignPanel, so any
        // extra width of that panel goes to the host.
        oracleHostField.setColumns(340);
        oracleHostPanel.add(oracleHostField, BorderLayout.CENTER);

        oracleHostPortAlignPanel.add(oracleHostPanel, BorderLayout.CENTER);

        oraclePortPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        oraclePortPanel.setOpaque(false);
        oraclePortPanel.setLayout(new BorderLayout(0, 4));

        oraclePortLabel.setText("Port");
        oraclePortPanel.add(oraclePortLabel, BorderLayout.NORTH);

        oraclePortField.setColumns(55);
        oraclePortPanel.add(oraclePortField, BorderLayout.CENTER);

        oracleHostPortAlignPanel.add(oraclePortPanel, BorderLayout.EAST);

        // The align panel sits in a single GridBag cell anchored at LINE_START with no fill, so it
        // keeps its preferred width instead of stretching across the form.
        GridBagConstraints oracleHostPortConstraints = new GridBagConstraints();
        oracleHostPortConstraints.gridx = 0;
        oracleHostPortConstraints.gridy = 0;
        oracleHostPortConstraints.anchor = GridBagConstraints.LINE_START;
        oracleHostPortConstraints.weightx = 1.0;
        oracleHostPortPanel.add(oracleHostPortAlignPanel, oracleHostPortConstraints);

        oracleHostPortSidPanel.add(oracleHostPortPanel, BorderLayout.NORTH);

        oracleSidPanel.setOpaque(false);
        oracleSidPanel.setLayout(new BorderLayout(0, 4));

        oracleSidLabel.setText("SID");
        oracleSidPanel.add(oracleSidLabel, BorderLayout.NORTH);
        oracleSidPanel.add(oracleSidField, BorderLayout.CENTER);

        oracleHostPortSidPanel.add(oracleSidPanel, BorderLayout.CENTER);

        oracleContentPanel.add(oracleHostPortSidPanel, BorderLayout.CENTER);

        oracleDatabasePanel.add(oracleContentPanel, BorderLayout.CENTER);

        // oracleMsSqlMySqlPanel stacks the Oracle block on top, MySQL in the middle and the SQL
        // Server sub-panel at the bottom; only the block for the selected type is made visible.
        oracleMsSqlMySqlPanel.add(oracleDatabasePanel, BorderLayout.NORTH);

        // MySQL
        mySqlPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        mySqlPanel.setOpaque(false);
        mySqlPanel.setLayout(new BorderLayout());

        mySqlTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        mySqlTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        mySqlTitleLabel.setText("MySQL");
        mySqlPanel.add(mySqlTitleLabel, BorderLayout.NORTH);

        mySqlContentPanel.setOpaque(false);
        mySqlContentPanel.setLayout(new BorderLayout(0, 9));

        mySqlUsernamePasswordPanel.setOpaque(false);
        mySqlUsernamePasswordPanel.setLayout(new BorderLayout(0, 9));

        mySqlUsernamePanel.setOpaque(false);
        mySqlUsernamePanel.setLayout(new BorderLayout(0, 4));

        mySqlLoginIdLabel.setText("Login ID");
        mySqlUsernamePanel.add(mySqlLoginIdLabel, BorderLayout.NORTH);
        mySqlUsernamePanel.add(mySqlUsernameField, BorderLayout.CENTER);

        mySqlUsernamePasswordPanel.add(mySqlUsernamePanel, BorderLayout.NORTH);

        mySqlPasswordPanel.setOpaque(false);
        mySqlPasswordPanel.setLayout(new BorderLayout(0, 4));

        mySqlPasswordLabel.setText("Password");
        mySqlPasswordPanel.add(mySqlPasswordLabel, BorderLayout.NORTH);
        mySqlPasswordPanel.add(mySqlPasswordField, BorderLayout.CENTER);

        mySqlUsernamePasswordPanel.add(mySqlPasswordPanel, BorderLayout.CENTER);

        mySqlContentPanel.add(mySqlUsernamePasswordPanel, BorderLayout.NORTH);

        mySqlHostPortSidPanel.setOpaque(false);
        mySqlHostPortSidPanel.setLayout(new BorderLayout(0, 9));

        mySqlHostPortPanel.setOpaque(false);
        GridBagLayout mySqlHostPortLayout = new GridBagLayout();
        mySqlHostPortLayout.columnWidths = new int[] {0};
        mySqlHostPortLayout.rowHeights = new int[] {0};
        mySqlHostPortPanel.setLayout(mySqlHostPortLayout);

        mySqlHostPortAlignPanel.setOpaque(false);
        mySqlHostPortAlignPanel.setLayout(new BorderLayout());

        mySqlPortPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        mySqlPortPanel.setOpaque(false);
        mySqlPortPanel.setLayout(new BorderLayout(0, 4));

        mySqlPortLabel.setText("Port");
        mySqlPortPanel.add(mySqlPortLabel, BorderLayout.NORTH);

        mySqlPortField.setColumns(55);
        mySqlPortPanel.add(mySqlPortField, BorderLayout.CENTER);

        mySqlHostPortAlignPanel.add(mySqlPortPanel, BorderLayout.EAST);

        mySqlHostPanel.setOpaque(false);
        mySqlHostPanel.setLayout(new BorderLayout(0, 4));

        mySqlHostLabel.setText("Host");
        mySqlHostPanel.add(mySqlHostLabel, BorderLayout.NORTH);

        mySqlHostField.setColumns(340);
        mySqlHostPanel.add(mySqlHostField, BorderLayout.CENTER);

        mySqlHostPortAlignPanel.add(mySqlHostPanel, BorderLayout.CENTER);

        // Same single-cell, no-fill arrangement as the Oracle host/port row, so the MySQL row
        // keeps its preferred width.
        GridBagConstraints mySqlHostPortConstraints = new GridBagConstraints();
        mySqlHostPortConstraints.gridx = 0;
        mySqlHostPortConstraints.gridy = 0;
        mySqlHostPortConstraints.anchor = GridBagConstraints.LINE_START;
        mySqlHostPortConstraints.weightx = 1.0;
        mySqlHostPortPanel.add(mySqlHostPortAlignPanel, mySqlHostPortConstraints);

        mySqlHostPortSidPanel.add(mySqlHostPortPanel, BorderLayout.NORTH);

        mySqlPathPanel.setOpaque(false);
        // Same 0/4/0 row layout as the type selector: label in row 0, path item in row 2.
        GridBagLayout mySqlPathLayout = new GridBagLayout();
        mySqlPathLayout.columnWidths = new int[] {0};
        mySqlPathLayout.rowHeights = new int[] {0, 4, 0};
        mySqlPathPanel.setLayout(mySqlPathLayout);

        mySqlDumpPathLabel.setText("Path to mysqldump");
        GridBagConstraints mySqlPathLabelConstraints = new GridBagConstraints();
        mySqlPathLabelConstraints.gridx = 0;
        mySqlPathLabelConstraints.gridy = 0;
        mySqlPathLabelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        mySqlPathLabelConstraints.weightx = 1.0;
        mySqlPathPanel.add(mySqlDumpPathLabel, mySqlPathLabelConstraints);

        mySqlDumpPathItem.setColumns(400);
        GridBagConstraints mySqlPathItemConstraints = new GridBagConstraints();
        mySqlPathItemConstraints.gridx = 0;
        mySqlPathItemConstraints.gridy = 2;
        mySqlPathItemConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        mySqlPathItemConstraints.weightx = 1.0;
        mySqlPathPanel.add(mySqlDumpPathItem, mySqlPathItemConstraints);

        mySqlHostPortSidPanel.add(mySqlPathPanel, BorderLayout.CENTER);

        mySqlContentPanel.add(mySqlHostPortSidPanel, BorderLayout.CENTER);

        mySqlPanel.add(mySqlContentPanel, BorderLayout.CENTER);

        oracleMsSqlMySqlPanel.add(mySqlPanel, BorderLayout.CENTER);
        oracleMsSqlMySqlPanel.add(msSqlPanel, BorderLayout.SOUTH);

        backupSetTypeInfoPanel.add(oracleMsSqlMySqlPanel, BorderLayout.NORTH);

        lotusExchangePanel.setOpaque(false);
        lotusExchangePanel.setLayout(new BorderLayout());

        // IBM Lotus
        ibmLotusPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        ibmLotusPanel.setOpaque(false);
        ibmLotusPanel.setLayout(new BorderLayout());

        ibmLotusTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        ibmLotusTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        ibmLotusTitleLabel.setText("IBM Lotus");
        ibmLotusPanel.add(ibmLotusTitleLabel, BorderLayout.NORTH);

        lotusPathPanel.setOpaque(false);
        lotusPathPanel.setLayout(new BorderLayout(0, 4));

        lotusPathLabel.setText("Path to notes.ini");
        lotusPathPanel.add(lotusPathLabel, BorderLayout.NORTH);
        lotusPathPanel.add(notesIniPathItem, BorderLayout.CENTER);

        ibmLotusPanel.add(lotusPathPanel, BorderLayout.CENTER);

        // lotusExchangePanel stacks the notes.ini block, the Exchange version block and the
        // Windows system backup block.
        lotusExchangePanel.add(ibmLotusPanel, BorderLayout.PAGE_START);

        // Microsoft Exchange Server
        msExchangeServerPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        msExchangeServerPanel.setOpaque(false);
        msExchangeServerPanel.setLayout(new BorderLayout());

        msExchangeServerTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        msExchangeServerTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        msExchangeServerTitleLabel.setText("Microsoft Exchange Server");
        msExchangeServerPanel.add(msExchangeServerTitleLabel, BorderLayout.NORTH);

        msExchangeVersionPanel.setOpaque(false);
        GridBagLayout msExchangeVersionLayout = new GridBagLayout();
        msExchangeVersionLayout.columnWidths = new int[] {0};
        msExchangeVersionLayout.rowHeights = new int[] {0, 4, 0};
        msExchangeVersionPanel.setLayout(msExchangeVersionLayout);

        msExchangeVersionLabel.setText("Version");
        GridBagConstraints msExchangeVersionLabelConstraints = new GridBagConstraints();
        msExchangeVersionLabelConstraints.gridx = 0;
        msExchangeVersionLabelConstraints.gridy = 0;
        msExchangeVersionLabelConstraints.fill = GridBagConstraints.BOTH;
        msExchangeVersionLabelConstraints.anchor = GridBagConstraints.LINE_START;
        msExchangeVersionLabelConstraints.weightx = 1.0;
        msExchangeVersionLabelConstraints.weighty = 1.0;
        msExchangeVersionPanel.add(msExchangeVersionLabel, msExchangeVersionLabelConstraints);

        // Disabled until setControlsEnabled enables it for a UI backup set; for an existing set
        // the version is shown but not editable.
        msExchangeVersionComboBox.setEnabled(false);
        GridBagConstraints msExchangeVersionComboBoxConstraints = new GridBagConstraints();
        msExchangeVersionComboBoxConstraints.gridx = 0;
        msExchangeVersionComboBoxConstraints.gridy = 2;
        msExchangeVersionComboBoxConstraints.fill = GridBagConstraints.VERTICAL;
        msExchangeVersionComboBoxConstraints.anchor = GridBagConstraints.LINE_START;
        msExchangeVersionComboBoxConstraints.weightx = 1.0;
        msExchangeVersionComboBoxConstraints.weighty = 1.0;
        msExchangeVersionPanel.add(msExchangeVersionComboBox, msExchangeVersionComboBoxConstraints);

        msExchangeServerPanel.add(msExchangeVersionPanel, BorderLayout.CENTER);

        lotusExchangePanel.add(msExchangeServerPanel, BorderLayout.CENTER);

        // Windows System Backup
        windowsSystemBackupPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        windowsSystemBackupPanel.setOpaque(false);
        // GridBag with WEST anchors and no fill keeps the title, the hint label and the location
        // combo at their preferred widths, aligned to the left.
        windowsSystemBackupPanel.setLayout(new GridBagLayout());

        windowsSystemBackupTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        windowsSystemBackupTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        // applyLocalizedText does not replace this title; handleItemStateChanged sets it when a
        // Windows system or system state type is selected, so this text shows until then.
        windowsSystemBackupTitleLabel.setText("Windows System Backup");
        GridBagConstraints windowsTitleConstraints = new GridBagConstraints();
        windowsTitleConstraints.gridx = 0;
        windowsTitleConstraints.gridy = 0;
        windowsTitleConstraints.anchor = GridBagConstraints.WEST;
        windowsSystemBackupPanel.add(windowsSystemBackupTitleLabel, windowsTitleConstraints);

        windowsSystemBackupLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        windowsSystemBackupLabel.setText("Specify the location where you want to store the system backup");
        GridBagConstraints windowsLabelConstraints = new GridBagConstraints();
        windowsLabelConstraints.gridx = 0;
        windowsLabelConstraints.gridy = 1;
        windowsLabelConstraints.anchor = GridBagConstraints.WEST;
        windowsLabelConstraints.weightx = 1.0;
        windowsLabelConstraints.weighty = 1.0;
        windowsSystemBackupPanel.add(windowsSystemBackupLabel, windowsLabelConstraints);

        GridBagConstraints windowsLocationConstraints = new GridBagConstraints();
        windowsLocationConstraints.gridx = 0;
        windowsLocationConstraints.gridy = 2;
        windowsLocationConstraints.anchor = GridBagConstraints.WEST;
        windowsLocationConstraints.weightx = 1.0;
        windowsLocationConstraints.weighty = 1.0;
        windowsSystemBackupPanel.add(windowsSystemBackupLocationComboBox, windowsLocationConstraints);

        lotusExchangePanel.add(windowsSystemBackupPanel, BorderLayout.PAGE_END);

        backupSetTypeInfoPanel.add(lotusExchangePanel, BorderLayout.CENTER);

        vmwareMsVmShadowProtectPanel.setOpaque(false);
        vmwareMsVmShadowProtectPanel.setLayout(new BorderLayout());

        // Microsoft Hyper-V
        msHyperVPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        msHyperVPanel.setOpaque(false);
        msHyperVPanel.setLayout(new BorderLayout());

        msHyperVTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        msHyperVTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        msHyperVTitleLabel.setText("Microsoft Hyper-V");
        msHyperVPanel.add(msHyperVTitleLabel, BorderLayout.NORTH);

        msHyperVVersionPanel.setOpaque(false);
        GridBagLayout msHyperVVersionLayout = new GridBagLayout();
        msHyperVVersionLayout.columnWidths = new int[] {0};
        msHyperVVersionLayout.rowHeights = new int[] {0, 4, 0};
        msHyperVVersionPanel.setLayout(msHyperVVersionLayout);

        msHyperVVersionLabel.setText("Version");
        GridBagConstraints msHyperVVersionLabelConstraints = new GridBagConstraints();
        msHyperVVersionLabelConstraints.gridx = 0;
        msHyperVVersionLabelConstraints.gridy = 0;
        msHyperVVersionLabelConstraints.fill = GridBagConstraints.BOTH;
        msHyperVVersionLabelConstraints.anchor = GridBagConstraints.LINE_START;
        msHyperVVersionLabelConstraints.weightx = 1.0;
        msHyperVVersionLabelConstraints.weighty = 1.0;
        msHyperVVersionPanel.add(msHyperVVersionLabel, msHyperVVersionLabelConstraints);

        msHyperVVersionComboBox.setEnabled(false);
        GridBagConstraints msHyperVVersionComboBoxConstraints = new GridBagConstraints();
        msHyperVVersionComboBoxConstraints.gridx = 0;
        msHyperVVersionComboBoxConstraints.gridy = 2;
        msHyperVVersionComboBoxConstraints.fill = GridBagConstraints.VERTICAL;
        msHyperVVersionComboBoxConstraints.anchor = GridBagConstraints.LINE_START;
        msHyperVVersionComboBoxConstraints.weightx = 1.0;
        msHyperVVersionComboBoxConstraints.weighty = 1.0;
        msHyperVVersionPanel.add(msHyperVVersionComboBox, msHyperVVersionComboBoxConstraints);

        msHyperVPanel.add(msHyperVVersionPanel, BorderLayout.CENTER);

        // vmwareMsVmShadowProtectPanel stacks the Hyper-V version block on top, the VMware
        // sub-panel in the middle and the ShadowProtect path block at the bottom.
        vmwareMsVmShadowProtectPanel.add(msHyperVPanel, BorderLayout.NORTH);
        vmwareMsVmShadowProtectPanel.add(vmwarePanel, BorderLayout.CENTER);

        // StorageCraft ShadowProtect
        shadowProtectPanel.setOpaque(false);
        // Unlike the other type blocks this one has no 9 px top border, and reloadSettings does
        // not hide its title label for UI backup sets.
        shadowProtectPanel.setLayout(new BorderLayout(0, 4));

        shadowProtectTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        shadowProtectTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        shadowProtectTitleLabel.setText("StorageCraft ShadowProtect");
        shadowProtectPanel.add(shadowProtectTitleLabel, BorderLayout.NORTH);

        shadowProtectPathLabel.setText("Path to StorageCraft ShadowProtect");
        shadowProtectPanel.add(shadowProtectPathLabel, BorderLayout.CENTER);
        shadowProtectPanel.add(shadowProtectPathItem, BorderLayout.SOUTH);

        vmwareMsVmShadowProtectPanel.add(shadowProtectPanel, BorderLayout.SOUTH);

        backupSetTypeInfoPanel.add(vmwareMsVmShadowProtectPanel, BorderLayout.SOUTH);

        backupSetTypePanel.add(backupSetTypeInfoPanel, BorderLayout.CENTER);

        generalPanel.add(backupSetTypePanel, BorderLayout.CENTER);

        windowsUserAuthPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
        generalPanel.add(windowsUserAuthPanel, BorderLayout.PAGE_END);

        // Added at NORTH so generalPanel keeps its preferred height at the top of the scrollable
        // area instead of being stretched.
        scrollablePanel.add(generalPanel, BorderLayout.NORTH);

        scrollPane.setViewportView(scrollablePanel);

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Replaces the placeholder texts from jbInit with messages from UIResources, then asks the
     * child components to refresh their own texts. Both version labels share BSET_VERSION, and the
     * ShadowProtect file-chooser title is FILE_CHOOSER_TITLE filled with the SHADOW_PROTECT
     * message as its argument.
     */
    private void applyLocalizedText() {
        nameTitleLabel.setText(UIResources.resources.getMessage("NAME"));
        nameLabel.setText(UIResources.resources.getMessage("NAME"));
        backupSetTypeLabel.setText(UIResources.resources.getMessage("BACKUP_SET_TYPE"));
        oracleTitleLabel.setText(UIResources.resources.getMessage("ORACLE_DATABASE_SERVER"));
        oracleLoginIdLabel.setText(UIResources.resources.getMessage("LOGIN_ID"));
        oraclePasswordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
        oracleHostLabel.setText(UIResources.resources.getMessage("HOST"));
        oraclePortLabel.setText(UIResources.resources.getMessage("PORT"));
        oracleSidLabel.setText(UIResources.resources.getMessage("SID"));
        mySqlTitleLabel.setText(UIResources.resources.getMessage("MYSQL_SERVER"));
        mySqlLoginIdLabel.setText(UIResources.resources.getMessage("LOGIN_ID"));
        mySqlPasswordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
        mySqlPortLabel.setText(UIResources.resources.getMessage("PORT"));
        mySqlHostLabel.setText(UIResources.resources.getMessage("HOST"));
        mySqlDumpPathLabel.setText(UIResources.resources.getMessage("PATH_TO_MYSQLDUMP"));
        ibmLotusTitleLabel.setText(UIResources.resources.getMessage("IBM_LOTUS"));
        lotusPathLabel.setText(UIResources.resources.getMessage("PATH_TO_NOTES_INI"));
        msExchangeServerTitleLabel.setText(UIResources.resources.getMessage("MICROSOFT_EXCHANGE_SERVER"));
        msExchangeVersionLabel.setText(UIResources.resources.getMessage("BSET_VERSION"));
        windowsSystemBackupLabel.setText(UIResources.resources.getMessage("SPECIFY_SYSTEM_BACKUP_STORE_LOCATION"));
        msHyperVTitleLabel.setText(UIResources.resources.getMessage("MICROSOFT_HYPER_V"));
        msHyperVVersionLabel.setText(UIResources.resources.getMessage("BSET_VERSION"));
        shadowProtectTitleLabel.setText(UIResources.resources.getMessage("SHADOW_PROTECT"));
        shadowProtectPathLabel.setText(UIResources.resources.getMessage("PATH_TO_SHADOW_PROTECT"));

        mySqlDumpPathItem.updateLocale();
        notesIniPathItem.updateLocale();
        shadowProtectPathItem.resetTitle();
        shadowProtectPathItem.setTitle(UIResources.resources.getMessage("FILE_CHOOSER_TITLE",
                UIResources.resources.getMessage("SHADOW_PROTECT")));
        shadowProtectPathItem.setBrowseText(UIResources.resources.getMessage("CHANGE"));
        msSqlPanel.updateLabels();
        vmwarePanel.updateLabels();
        windowsUserAuthPanel.updateTexts();
    }
	 
	/**
	 * Fills the type combo with one BackupSetListItem per entry of backupSetTypes, in the same
	 * order, then clears its selection and hides the type row until reloadSettings decides whether
	 * it applies. An empty or null type list leaves an empty model.
	 */
	private void populateComboBoxes()
	{
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        if (backupSetTypes != null && backupSetTypes.length > 0)
		{
            for (NamePair pair : backupSetTypes)
			{
                // handleItemStateChanged reads the type back through BackupSetListItem.getType(),
                // and reloadSettings locates the current type with NamePair.findByName, so each
                // pair's name is the type string matched against backupSet.getType().
                comboBoxModel.addElement(new BackupSetListItem(pair.getValue(), pair.getName()));
            }
        }
        backupSetTypeComboBox.setModel(comboBoxModel);
        // Clears the selection so no type block is loaded before reloadSettings selects the set's
        // type.
        backupSetTypeComboBox.setSelectedIndex(-1);
        backupSetTypeComboBoxPanel.setVisible(false);

        // Default model only: handleItemStateChanged replaces it for the two Exchange types, whose
        // version tables differ.
        msExchangeVersionComboBox.setModel(new DefaultComboBoxModel(MSExchangeBackupManager.exchangeVersions));
        msHyperVVersionComboBox.setModel(new DefaultComboBoxModel(MSVMManager.versionTable));
        // Editable so a user can type a custom location; save reads the editor component's text
        // for this reason.
        windowsSystemBackupLocationComboBox.setEditable(true);
    }
	 
	/**
	 * Maps the trimmed backup set type to a help page key: for example a type of " MySQL " is
	 * trimmed and yields "BS_General_MySQL.html". Both mail types share one page. A null set, a
	 * null or blank type, the ShadowProtect type and any type not listed all give null.
	 */
	public final String getKey() {
        String thisKey = null;
        String backupSetType = backupSet != null ? backupSet.getType() : null;
        if (backupSetType != null && !"".equals(backupSetType.trim())) {
            backupSetType = backupSetType.trim();
            if ("FILE".equals(backupSetType)) {
                thisKey = "BS_General_File.html";
            } else if ("Lotus Domino".equals(backupSetType)) {
                thisKey = "BS_General_IBMDomino.html";
            } else if ("Lotus Notes".equals(backupSetType)) {
                thisKey = "BS_General_IBMNotes.html";
            } else if ("Microsoft Exchange Server".equals(backupSetType)) {
                thisKey = "BS_General_MSExchange.html";
            } else if ("Microsoft Exchange Mail".equals(backupSetType) || "Microsoft Exchange Mail (MAPI)".equals(backupSetType)) {
                thisKey = "BS_General_MSExchangeMail.html";
            } else if ("Microsoft SQL Server".equals(backupSetType)) {
                thisKey = "BS_General_MSSQL.html";
            } else if ("MySQL".equals(backupSetType)) {
                thisKey = "BS_General_MySQL.html";
            } else if ("Microsoft Windows Virtualization".equals(backupSetType)) {
                thisKey = "BS_General_MSHyper-V.html";
            } else if ("Microsoft Windows System Backup".equals(backupSetType)) {
        		thisKey = "BS_General_MSWinSystem.html";
        	} else if ("Oracle Database Server".equals(backupSetType)) {
                thisKey = "BS_General_Oracle.html";
        	} else if ("System State".equals(backupSetType)) {
        		thisKey = "BS_General_MSWinSystemState.html";
        	} else if ("ShadowProtect Bare Metal".equals(backupSetType)) {
        		thisKey = null;
        	} else if ("VMware Virtualization".equals(backupSetType)) {
        		thisKey = "BS_General_VMware.html";
        	}
        }
        
        return thisKey;
    }
    
    /**
     * Returns the set's settings when they are already LotusDominoSettings; otherwise (including
     * when they are null, since instanceof is false for null) installs a fresh object on backupSet
     * and returns it. Calling it therefore discards settings of any other type. The other
     * getOrCreate methods below follow the same rule for their own classes, and all need a
     * non-null backupSet.
     */
    private LotusDominoSettings getOrCreateLotusDominoSettings() {
        LotusDominoSettings setting;
        AbstractApplicationSettings appSetting = backupSet.getApplicationSettings(); 
        if (!(appSetting instanceof LotusDominoSettings)) {
            setting = new LotusDominoSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (LotusDominoSettings) appSetting;
        }
        
        return setting;
    }
    
    private LotusNotesSettings getOrCreateLotusNotesSettings() {
        LotusNotesSettings setting;
        AbstractApplicationSettings appSetting = backupSet.getApplicationSettings();
        if (!(appSetting instanceof LotusNotesSettings)) {
            setting = new LotusNotesSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (LotusNotesSettings) appSetting;
        }
        
        return setting;
    }
    
    private MSExchangeSettings getOrCreateMSExchangeSettings() {
        MSExchangeSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (!(appSettings instanceof MSExchangeSettings)) {
            setting = new MSExchangeSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (MSExchangeSettings)appSettings;
        }
        
        return setting;
    }
    
    private MSExMailboxSettings getOrCreateMSExMailboxSettings() {
        MSExMailboxSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (!(appSettings instanceof MSExMailboxSettings)) {
            setting = new MSExMailboxSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (MSExMailboxSettings)appSettings;
        }
        
        return setting;
    }

    private MSHypervSettings getOrCreateMSHypervSettings() {
        MSHypervSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (!(appSettings instanceof MSHypervSettings)) {
            setting = new MSHypervSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (MSHypervSettings)appSettings;
        }
        
        return setting;
    }

    private MySQLSettings getOrCreateMySQLSettings() {
        MySQLSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (!(appSettings instanceof MySQLSettings)) {
            setting = new MySQLSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (MySQLSettings)appSettings;
        }
        
        return setting;
    }
    
    private OracleSettings getOrCreateOracleSettings() {
        OracleSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (!(appSettings instanceof OracleSettings)) {
            setting = new OracleSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (OracleSettings)appSettings;
        }
        
        return setting;
    }

    /**
     * The same get-or-install rule as the other getOrCreate methods, here for
     * ShadowProtectSettings.
     */
    private ShadowProtectSettings getOrCreateShadowProtectSettings() {
        ShadowProtectSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (appSettings == null || !(appSettings instanceof ShadowProtectSettings)) {
            setting = new ShadowProtectSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (ShadowProtectSettings)appSettings;
        }
        
        return setting;
    }
    
    /**
     * Joins the product name and version with " version " between them: a name "Backup" and
     * version "7.1" give "Backup version 7.1".
     */
    private static String getProductVersionText() {
    	StringBuffer text = new StringBuffer();
    	text.append(Environment.productName)
    		.append(" version ")
    		.append(Environment.productVersion);
    	
    	return text.toString();
    }
    
    /**
     * Besides the get-or-install rule, every call for a UI backup set stamps the current product
     * version onto the settings, replacing any version they held. MSWindowsSystemSettings must be
     * a subtype of MSWindowsSystemStateSettings, since save and handleItemStateChanged assign its
     * result to that type.
     */
    private MSWindowsSystemSettings getOrCreateMSWindowsSystemSettings() {
        MSWindowsSystemSettings setting;
        AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
        if (appSettings == null || !(appSettings instanceof MSWindowsSystemSettings)) {
            setting = new MSWindowsSystemSettings();
            backupSet.setApplicationSettings(setting);
        } else {
            setting = (MSWindowsSystemSettings)appSettings;
        }
        if (BackupSetActions.isUiBackupSet(backupSet)) {
        	setting.setVersion(getProductVersionText());
        }
        
        return setting;
    }

    /**
     * Same as getOrCreateMSWindowsSystemSettings, including the version stamp for UI backup sets,
     * but for the system state settings class.
     */
    private MSWindowsSystemStateSettings getOrCreateMSWindowsSystemStateSettings() {
    	MSWindowsSystemStateSettings setting;
    	AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
    	if (appSettings == null || !(appSettings instanceof MSWindowsSystemStateSettings)) {
    		setting = new MSWindowsSystemStateSettings();
    		backupSet.setApplicationSettings(setting);
    	} else {
    		setting = (MSWindowsSystemStateSettings)appSettings;
    	}
    	if (BackupSetActions.isUiBackupSet(backupSet)) {
    		setting.setVersion(getProductVersionText());
    	}
    	
    	return setting;
    } 
    
    /**
     * Returns the notes.ini path trimmed; a null, empty or all-blank path throws with the
     * localized PATH_CANNOT_BE_LEFT_BLANK message.
     */
    private String getValidatedNotesIniPath() throws Exception {
        String path = notesIniPathItem.getPath();
        if (path != null) {
            path = path.trim();
        }
        
        if (path == null || "".equals(path)) {
            throw new Exception(UIResources.resources.getMessage("PATH_CANNOT_BE_LEFT_BLANK"));
        }
        
        return path;
    }

    /**
     * Checks the Oracle port field in three steps, each throwing a localized message: blank text
     * gives PORT_CANNOT_BE_LEFT_BLANK, text Integer.parseInt rejects such as "15a1" gives
     * INVALID_PORT, and a number below 0 or above 65535 such as "70000" gives PORT_OUT_OF_RANGE.
     * "0" passes. The trimmed string, not the parsed int, is returned, so " 1521 " is stored as
     * "1521".
     */
    private String getValidatedOraclePort() throws Exception {
        String portString = oraclePortField.getText();
        if (portString != null) {
            portString = portString.trim();
        }
        
        if (portString == null || "".equals(portString)) {
            throw new Exception(UIResources.resources.getMessage("PORT_CANNOT_BE_LEFT_BLANK"));
        }
        
        int port = 0;
        try {
            port = Integer.parseInt(portString);
        } catch (Exception e) {
            throw new Exception(UIResources.resources.getMessage("INVALID_PORT"));
        }
        
        if (port < 0 || port > 65535) {
            throw new Exception(UIResources.resources.getMessage("PORT_OUT_OF_RANGE"));
        }
        
        return portString;
    }
    
    /**
     * Same three checks and messages as getValidatedOraclePort, applied to the MySQL port field;
     * the trimmed text is returned.
     */
    private String getValidatedMySqlPort() throws Exception {
        String portString = mySqlPortField.getText();
        if (portString != null) {
            portString = portString.trim();
        }
        
        if (portString == null || "".equals(portString)) {
            throw new Exception(UIResources.resources.getMessage("PORT_CANNOT_BE_LEFT_BLANK"));
        }
        
        int port = 0;
        try {
            port = Integer.parseInt(portString);
        } catch (Exception e) {
            throw new Exception(UIResources.resources.getMessage("INVALID_PORT"));
        }
        
        if (port < 0 || port > 65535) { 
            throw new Exception(UIResources.resources.getMessage("PORT_OUT_OF_RANGE"));
        }
        
        return portString;
    }
    
    // returns false when no backup set is loaded
    public final boolean save()
	{
        // Any Throwable from the body, including the checked Exceptions raised for validation
        // failures, leaves through rethrow, so callers receive the localized message as an
        // exception even though save declares no throws clause.
        try
        {
        if (backupSet == null)
		{
        	return false;
        }
        
        String name = nameField.getText();
        // Blank names are rejected, but the length limit counts the untrimmed text: 65 characters
        // fail with BACKUP_SET_NAME_TOO_LONG_MSG, and a padded name such as " Daily " is stored
        // with its spaces.
        if ("".equals(name.trim()))
		{
        	throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
        }
        else if (name.length() > 64)
		{
        	throw new Exception(UIResources.resources.getMessage("BACKUP_SET_NAME_TOO_LONG_MSG", new Integer(64)));
        }

        // The name is written to backupSet first because isBackupSetNameInUse reads it from the
        // set; when the check throws, the set keeps the rejected name.
        backupSet.setName(name);
        if (isBackupSetNameInUse(backupSet))
		{
        	throw new Exception(UIResources.resources.getMessage("BSET_NAME_INUSE"));
        }
        
        // save windows user
        if (windowsUserAuthPanel.isVisible())
		{
        	windowsUserAuthPanel.save();
        }

        AbstractApplicationSettings newAppSettings = null;
        AbstractApplicationSettings oldAppSettings = null;

        // Exactly one branch runs, chosen by the first visible block in this chain;
        // handleItemStateChanged shows at most one of these blocks. For the FILE type none is
        // visible, newAppSettings stays null and nothing is stored here, since
        // handleItemStateChanged already installed FileSettings.
        String backupSetType = backupSet.getType();
        if (ibmLotusPanel.isVisible())
		{
            if ("Lotus Domino".equals(backupSetType))
			{
                // Both getOrCreate calls return the same object, so oldAppSettings is the current
                // settings and copyNewDomino works on a separate copy that the form values go
                // into; the comparison near the end of save then decides whether anything changed.
                oldAppSettings = getOrCreateLotusDominoSettings();
                
                LotusDominoSettings setting = getOrCreateLotusDominoSettings().copyNewDomino();
                setting.setNotesIniPath(getValidatedNotesIniPath());
                newAppSettings = setting;
            }
			else // Lotus Notes
			{
                // Reached for any visible notes.ini block whose type is not the Domino type.
                oldAppSettings = getOrCreateLotusNotesSettings();
                
                LotusNotesSettings setting = getOrCreateLotusNotesSettings().copyNew();
                setting.setNotesIniPath(getValidatedNotesIniPath());
                newAppSettings = setting;
            }
        }
		else if (msExchangeServerPanel.isVisible())
		{
            if ("Microsoft Exchange Server".equals(backupSetType))
			{
                oldAppSettings = getOrCreateMSExchangeSettings();
                
                MSExchangeSettings setting = getOrCreateMSExchangeSettings().copyNew();
                // The version stored is the name of the selected NamePair, or "" when nothing is
                // selected.
                setting.setVersion(getSelectedMsExchangeVersion());
                newAppSettings = setting;
            }
			else
			{
            	oldAppSettings = getOrCreateMSExMailboxSettings();
                
                MSExMailboxSettings setting = getOrCreateMSExMailboxSettings().copyNew();
                setting.setVersion(getSelectedMsExchangeVersion());
                newAppSettings = setting;
            }
        }
		else if (msSqlPanel.isVisible())
		{
            // The SQL Server sub-panel supplies both the current and the rebuilt settings; its own
            // validation, if any, runs inside buildSettings.
            oldAppSettings = msSqlPanel.getOrCreateSettings();
            newAppSettings = msSqlPanel.buildSettings();
        }
		else if (msHyperVPanel.isVisible())
		{
            oldAppSettings = getOrCreateMSHypervSettings();
            
            MSHypervSettings setting = getOrCreateMSHypervSettings().copyNew();
            Object version = msHyperVVersionComboBox.getSelectedItem();
            // Same extraction as getSelectedMsExchangeVersion, applied to the Hyper-V combo.
            String versionString = version instanceof NamePair ? ((NamePair)version).getName() : "";
            setting.setVersion(versionString);
            newAppSettings = setting;
        }
		else if (mySqlPanel.isVisible())
		{
            oldAppSettings = getOrCreateMySQLSettings();
                
            // Checks run in order host, port, path, and the first failure throws. The login ID and
            // password are stored as typed, neither trimmed nor required.
            MySQLSettings setting = getOrCreateMySQLSettings().duplicate();
            setting.setUserName(mySqlUsernameField.getText());
            setting.setPassword(mySqlPasswordField.getText());

            String host = mySqlHostField.getText();
            if (host != null)
			{
                host = host.trim();
            }
			if (host == null || "".equals(host))
			{
                throw new Exception(UIResources.resources.getMessage("HOST_CANNOT_BE_LEFT_BLANK"));
            }
            setting.setHost(host);
            
            setting.setPort(getValidatedMySqlPort());
            
            String path = mySqlDumpPathItem.getPath();
            if (path != null) 
            {
                path = path.trim();
            }
            if (path == null || "".equals(path)) 
            {
                throw new Exception(UIResources.resources.getMessage("PATH_CANNOT_BE_LEFT_BLANK"));
            } 
            setting.setMysqldumpPath(path);
            newAppSettings = setting;
                
        } 
        else if (oracleDatabasePanel.isVisible())
		{
            oldAppSettings = getOrCreateOracleSettings();
                
            // Starts from newDefault() of the existing settings rather than a copy as the other
            // branches do; login ID, host, port and SID are required and trimmed, while the
            // password is stored as typed and may be empty.
            OracleSettings setting = getOrCreateOracleSettings().newDefault();
            
            String loginId = oracleLoginIdField.getText();
            if (loginId != null)
			{
                loginId = loginId.trim();
            }
			if (loginId == null || "".equals(loginId))
			{
                throw new Exception(UIResources.resources.getMessage("LOGIN_ID_CANNOT_BE_LEFT_BLANK"));
            }
            setting.setLoginId(loginId);
            
            setting.setPassword(oraclePasswordField.getText());
            
            String host = oracleHostField.getText();
            if (host != null)
			{
                host = host.trim();
            }
			if (host == null || "".equals(host))
			{
                throw new Exception(UIResources.resources.getMessage("HOST_CANNOT_BE_LEFT_BLANK"));
            }
            setting.setHost(host);
            
            setting.setPort(getValidatedOraclePort());
            
            String sid = oracleSidField.getText();
            if (sid != null)
			{
                sid = sid.trim();
            }
			if (sid == null || "".equals(sid))
			{
                throw new Exception(UIResources.resources.getMessage("ORACLE_SID_CANNOT_BE_LEFT_BLANK"));
            }
            setting.setSid(sid);
            
            newAppSettings = setting;
            
        } 
        else if (shadowProtectPanel.isVisible())
		{
            oldAppSettings = getOrCreateShadowProtectSettings();
                
            ShadowProtectSettings setting = getOrCreateShadowProtectSettings().duplicate();
            // The install location is stored as returned by the path item, with no trimming or
            // blank check.
            setting.setInstallLocation(shadowProtectPathItem.getPath());
            newAppSettings = setting;
        } 
        else if (vmwarePanel.isVisible())
		{
        	// The VMware sub-panel supplies both the current and the rebuilt settings.
        	oldAppSettings = vmwarePanel.getVMwareSettings();
            newAppSettings = vmwarePanel.buildSettings();
        }
        else if (windowsSystemBackupPanel.isVisible())
		{
        	MSWindowsSystemStateSettings setting;
        	// Chooses between the two settings classes by type; for a UI backup set both
        	// getOrCreate calls also stamp the product version onto the settings stored on
        	// backupSet.
        	if ("Microsoft Windows System Backup".equals(backupSetType))
        	{
        		// get old policy
        		oldAppSettings = getOrCreateMSWindowsSystemSettings();
        		// create new policy
        		setting = getOrCreateMSWindowsSystemSettings().copyNew();
        	}
        	else
        	{
        		// get old policy
        		oldAppSettings = getOrCreateMSWindowsSystemStateSettings();
        		// create new policy
        		setting = getOrCreateMSWindowsSystemStateSettings().copy();
        	}
            
            // Stays "" when the OS is not supported, so the backup target is saved blank in that
            // case.
            String location = "";
            if (SystemStateBackupHandler.isSupportedOs()) // use the drop down list only on a supported OS
            {
            	// A selected NamePair whose getValue() equals the trimmed editor text means the
            	// user picked a listed entry, and its name is stored; any other text is treated as
            	// typed by the user and normalized. For example, picking a drive and then typing
            	// "E:" stores "E:\".
            	Object backupLocation = windowsSystemBackupLocationComboBox.getSelectedItem();
            	if (backupLocation instanceof NamePair)
            	{
            		NamePair item = (NamePair)backupLocation;
            		String value = item.getValue();
            		String editedLocation = ((JTextField)windowsSystemBackupLocationComboBox.getEditor().getEditorComponent()).getText();
            		if (value.equals(editedLocation.trim()))
            		{
            			location = item.getName();
            		}
            		else
            		{
            			location = normalizeBackupLocation(editedLocation);
            		}
            	}
            	else if (backupLocation instanceof String)
            	{
            		String editedLocation = ((JTextField)windowsSystemBackupLocationComboBox.getEditor().getEditorComponent()).getText();
            		location = normalizeBackupLocation(editedLocation);
            	}
            	else
            	{
            		// Any other kind of selected item is rejected with an exception naming its
            		// class.
            		throw new Exception("Unknown backup location item: " + backupLocation.getClass());
            	}
            }
            
            setting.setBackupTarget(location);
            newAppSettings = setting;
        }
        
        // Nothing happens when no branch built settings or they equal the current ones. Otherwise
        // a clone carrying the new settings is passed to the handler for its type, with
        // CREATE_BACKUP_SET as the step for a UI backup set and GENERAL_SETTING otherwise, and
        // only then are the new settings stored on the real set. With no handler for the clone,
        // the settings are still stored.
        if (newAppSettings != null && !newAppSettings.equals(oldAppSettings)) {
        	BackupSet myBackupSet = backupSet.clone();
        	myBackupSet.setApplicationSettings(newAppSettings);
        	
        	SetupStep step = SetupStep.GENERAL_SETTING;
        	if (BackupSetActions.isUiBackupSet(backupSet)) {
                step = SetupStep.CREATE_BACKUP_SET;
            }
        	
        	BackupSetHandler handler = BackupSetHandler.createHandler(myBackupSet);
        	if (handler != null) {
        		handler.showItems(componentController, BACKUP_SETS_SECTION_COLOR, step, myBackupSet);
        	}
        	
        	backupSet.setApplicationSettings(newAppSettings);
        }
        
        // True is returned whenever a backup set is loaded and validation passed, whether or not
        // the settings changed.
        return true;
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }
    
    /**
     * After the base class stores the set, the Windows auth panel is given it only when that panel
     * is visible, the set is non-null and it is not a UI backup set; visibility here is whatever
     * reloadSettings last set.
     */
    protected final void setBackupSet(BackupSet backupSet) {
        super.setBackupSet(backupSet);
        
        if (windowsUserAuthPanel.isVisible() && this.backupSet != null && !BackupSetActions.isUiBackupSet(this.backupSet)) { 
            windowsUserAuthPanel.setBackupSet(this.backupSet);
        }
    }
    
    /**
     * Does nothing without a backup set. Shows the type row only for a UI set, shows the Windows
     * auth panel only for an existing set when neither flag suppresses it, and hides section
     * headers for a UI set. It then selects the set's type, which triggers handleItemStateChanged
     * to load the matching block, and throws when no types are available.
     */
    protected final void reloadSettings() {
        if (backupSet == null) {
            return;
        }
        
        boolean isUiBackupSet = BackupSetActions.isUiBackupSet(backupSet);
        backupSetTypeComboBoxPanel.setVisible(isUiBackupSet);

        boolean suppressWindowsUserAuth = EnvironmentFlags.windowsAuthDisabled || !Environment.windowsAuthAllowed;
        windowsUserAuthPanel.setVisible(!isUiBackupSet && !suppressWindowsUserAuth);

        boolean hasTitleHeaders = !isUiBackupSet;
        nameTitleLabel.setVisible(hasTitleHeaders);
        ibmLotusTitleLabel.setVisible(hasTitleHeaders);
        msExchangeServerTitleLabel.setVisible(hasTitleHeaders);
        msHyperVTitleLabel.setVisible(hasTitleHeaders);
        mySqlTitleLabel.setVisible(hasTitleHeaders);
        oracleTitleLabel.setVisible(hasTitleHeaders);
        windowsSystemBackupTitleLabel.setVisible(hasTitleHeaders);
        
        nameField.setText(backupSet.getName());
        if (backupSetTypes != null && backupSetTypes.length > 0) {
            String backupSetType = backupSet.getType();
            int index = NamePair.findByName(backupSetTypes, backupSetType);
            // Clearing the selection first makes the next call produce a SELECTED event even when
            // the same index was already selected, so the type block is reloaded every time.
            backupSetTypeComboBox.setSelectedIndex(-1);
            // A type not in the list gives index -1 and falls back to entry 0; for an existing set
            // handleItemStateChanged then uses the set's own type anyway. For a UI set this
            // selection makes handleItemStateChanged replace backupSet with a new set of the
            // selected type and overwrite nameField with its name.
            backupSetTypeComboBox.setSelectedIndex(index >= 0 ? index : 0);
            
            setEnabled(true);
        } else {
            throw new RuntimeException("[JBSetGeneralPanel.showSetting] no available backup set type");
        }
    }
    
    /**
     * Enables or disables every field whether or not its block is visible; the Windows auth panel
     * is touched only when visible, and the two version combos are enabled only for a UI backup
     * set, so they stay read-only for existing sets.
     */
    protected final void setControlsEnabled(boolean isEnabled)
    {
        boolean isUiBackupSet = BackupSetActions.isUiBackupSet(backupSet);
        
        nameField.setEnabled(isEnabled);

        backupSetTypeComboBox.setEnabled(isEnabled);
        if (windowsUserAuthPanel.isVisible()) {
            windowsUserAuthPanel.setEnabled(isEnabled);
        }

        notesIniPathItem.setEnabled(isEnabled);

        msExchangeVersionComboBox.setEnabled(isEnabled && isUiBackupSet);

        msSqlPanel.setEnabled(isEnabled);

        msHyperVVersionComboBox.setEnabled(isEnabled && isUiBackupSet);

        mySqlUsernameField.setEnabled(isEnabled);
        mySqlPasswordField.setEnabled(isEnabled);
        mySqlHostField.setEnabled(isEnabled);
        mySqlPortField.setEnabled(isEnabled);
        mySqlDumpPathItem.setEnabled(isEnabled);

        oracleLoginIdField.setEnabled(isEnabled);
        oraclePasswordField.setEnabled(isEnabled);
        oracleHostField.setEnabled(isEnabled);
        oraclePortField.setEnabled(isEnabled);
        oracleSidField.setEnabled(isEnabled);
        
        shadowProtectPathItem.setEnabled(isEnabled);
        
        vmwarePanel.setEnabled(isEnabled);
        
        windowsSystemBackupLocationComboBox.setEnabled(isEnabled);
    }

    /**
     * Shows the stored notes.ini path; when it is null or empty, asks LotusBackupManager for a
     * default with true as its argument (false in the Notes overload below). If that lookup
     * throws, the exception is printed and the path item is left as it was.
     */
    private void initNotesIniPath(LotusDominoSettings notesSettings) {
        String notesIniPath = notesSettings.getNotesIniPath();
        if (notesIniPath == null || "".equals(notesIniPath)) {
            try {
                notesIniPathItem.setPath(LotusBackupManager.getDefaultNotesIniPath(true));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            notesIniPathItem.setPath(notesSettings.getNotesIniPath());
            return;
        }
    }
    
    /**
     * Same as the Domino overload, but requests the default path with false.
     */
    private void initNotesIniPath(LotusNotesSettings notesSettings) {
        String notesIniPath = notesSettings.getNotesIniPath();
        if (notesIniPath == null || "".equals(notesIniPath)) {
            try {
                notesIniPathItem.setPath(LotusBackupManager.getDefaultNotesIniPath(false));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            notesIniPathItem.setPath(notesSettings.getNotesIniPath());
            return;
        }
    }
    
    /**
     * Lists the root drives, each as a NamePair of its canonical path and display name, skipping
     * any root whose lookup throws, and caches the array in rootDriveItems. The stored backup
     * target is matched against the names ignoring case. A match is selected, a non-blank
     * unmatched target is appended as its own entry and selected, and a blank target selects the
     * first drive. With null settings the list is shown but nothing is selected.
     */
    private void populateBackupLocations(MSWindowsSystemStateSettings settings) {
        if (rootDriveItems == null) {
            File[] roots = SystemFileIcons.getRootDrives();
            if (roots != null && roots.length > 0) {
                ArrayList items = new ArrayList();
                for (File dir: roots) {
                    try {
                        String value = dir.getCanonicalPath();
                        String name = SystemFileIcons.getDisplayName(dir);
                        items.add(new NamePair(value, name));
                    } catch (Throwable e) {
                        // silently ignore
                    }
                }
                
                if (items.size() > 0) {
                    rootDriveItems = (NamePair[])items.toArray(new NamePair[items.size()]);
                }
            }
        }
        
        // A new model is built on each call; DefaultComboBoxModel copies the array, so the custom
        // entry appended below goes into this model only and never into the shared rootDriveItems.
        windowsSystemBackupLocationComboBox.setModel(new DefaultComboBoxModel(rootDriveItems));
        
        if (rootDriveItems != null && rootDriveItems.length > 0 && settings != null) {
            String backupTarget = settings.getBackupTarget();
            int index = NamePair.findByNameIgnoreCase(rootDriveItems, backupTarget);
            // For example a stored target "\\server\share" matches no drive name, so a NamePair
            // with that text as both value and name is added last and selected.
            if (index < 0) { // a customized location
                if (backupTarget != null && !"".equals(backupTarget)) {
                    NamePair item = new NamePair(backupTarget, backupTarget);
                    windowsSystemBackupLocationComboBox.addItem(item);
                    windowsSystemBackupLocationComboBox.setSelectedIndex(windowsSystemBackupLocationComboBox.getItemCount() - 1);
                } else { // blank
                    windowsSystemBackupLocationComboBox.setSelectedIndex(0);
                }
            } else {
                windowsSystemBackupLocationComboBox.setSelectedIndex(index);
            }
        }
    }
    
    private boolean isBackupSetNameInUse(BackupSet thisBackupSet) {
        // check for another backup set with the same name but a different ID
        ArrayList backupSets = quickStartCallback.getBackupSets();
        // With a null list the name counts as free. Entries that are not BackupSet, and the set
        // whose ID equals this one's, are skipped. The match is exact and case-sensitive: with
        // "Daily" held by another ID, "Daily" is in use but "daily" is not.
        if (backupSets != null) {
            String thisBackupSetName = thisBackupSet.getName();
            String thisBackupSetId = thisBackupSet.getID();
            String nextBackupSetName;
            for (int i = 0; i < backupSets.size(); ++i) {
                Object obj = backupSets.get(i);
                if (obj instanceof BackupSet) {
                    if (!((BackupSet)obj).getID().equals(thisBackupSetId)) {
                        nextBackupSetName = ((BackupSet)obj).getName();
                        if (nextBackupSetName.equals(thisBackupSetName)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    public final void addListener(final EventListener eventListener)
    {
        // Registered listeners receive the data events fired at the end of handleItemStateChanged.
        eventDispatcher.addListener(eventListener);
    }
    
    private String getSelectedMsExchangeVersion() {
        // Returns the name of the selected NamePair, or "" when the selection is null or of
        // another type.
        Object version = msExchangeVersionComboBox.getSelectedItem();
        return version instanceof NamePair ? ((NamePair)version).getName() : "";
    }

    /**
     * Trims the location, throws BACKUP_LOCATION_CANNOT_BE_EMPTY when nothing is left, and appends
     * a backslash to any two-character result: " E: " becomes "E:\", while "E:\data" is returned
     * unchanged.
     */
    private static String normalizeBackupLocation(String location) throws Exception {
        String normalized = location.trim();
        if ("".equals(normalized)) {
            throw new Exception(UIResources.resources.getMessage("BACKUP_LOCATION_CANNOT_BE_EMPTY"));
        } else if (normalized.length() == 2) {
            normalized = new StringBuffer().append(normalized).append("\\").toString();
        }
        
        return normalized;
    }

    /**
     * Switches to the creation layout: removeAll detaches generalPanel from scrollablePanel so it
     * can be placed inside a JFixedWidthPanel, centered horizontally by GridBag's default CENTER
     * anchor and stretched vertically by the VERTICAL fill. The fixed-width panel supplies a 50 px
     * bottom margin in place of the old border, and a centered section title is added above the
     * scroll pane.
     */
    protected final void buildLayout() 
    {
        scrollablePanel.removeAll();
        scrollablePanel.setLayout(new GridBagLayout());
        scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        
        JFixedWidthPanel fixWidthPanel = new JFixedWidthPanel();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1;
        c.weighty = 1;
        fixWidthPanel.setLayout(new BorderLayout());
        fixWidthPanel.setBorder(BorderFactory.createEmptyBorder(0,0,50,0));
        
        fixWidthPanel.add(generalPanel, BorderLayout.CENTER);
        scrollablePanel.add(fixWidthPanel, c);

        JSectionTitleLabel titleLabel = new JSectionTitleLabel();
        titleLabel.setText(UIResources.resources.getMessage("CREATE_BACKUP_SET"));
        titleLabel.setForegroundColor(BACKUP_SETS_SECTION_COLOR);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0,0,43,0));
        this.add(titleLabel, BorderLayout.NORTH);
    }
        
 
    /**
     * Throws the given Throwable unchanged. At the call site T is inferred as RuntimeException, so
     * checked exceptions pass without a throws clause, and the RuntimeException return type lets
     * save write "throw rethrow(x)" so the compiler sees the statement end the method; the method
     * never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T{
          throw (T)throwable;
     }
    
    /**
     * Runs for each item event from the type combo and acts only on SELECTED. It works out the
     * type, replaces a UI backup set with a new one of that type, shows only the matching block,
     * loads that block from the set's settings (or from defaults for a UI set), and fires the data
     * event. With a null backupSet only visibility changes before the event fires.
     */
    static void handleItemStateChanged(JBSetGeneralPanel panel, ItemEvent paramItemEvent)
	{
            ItemEvent localItemEvent = paramItemEvent;
            JBSetGeneralPanel localJBSetGeneralPanel = panel;
            // 1 is ItemEvent.SELECTED; DESELECTED events (2) are ignored.
            if (localItemEvent.getStateChange() == 1) 
			{
              Object localObject = localJBSetGeneralPanel.backupSetTypeComboBox.getSelectedItem();
              // A selection that is not a BackupSetListItem, such as null, yields "", which
              // matches no type and hides every block.
              String str = !(localObject instanceof BackupSetListItem) ? "" : 
                ((BackupSetListItem)localObject).getType();
              // For a UI set the set is rebuilt for the chosen type, keeping its ID and passing
              // the list of existing sets, and the name field is refreshed from the new set.
              if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel.backupSet)) 
			  {
                localJBSetGeneralPanel.backupSet = 
                  BackupSetActions.createUiBackupSet(str, localJBSetGeneralPanel.backupSet.getID(), 
                  localJBSetGeneralPanel.quickStartCallback.getBackupSets());
                localJBSetGeneralPanel.nameField.setText(localJBSetGeneralPanel.backupSet.getName());
              }
              else if (localJBSetGeneralPanel.backupSet != null)
              {
                // An existing set is shown as its own type, which the types offered here may lack.
                str = localJBSetGeneralPanel.backupSet.getType();
              }
              // Each flag matches one exact, untrimmed type string; the two mail types share bool4
              // and one block.
              String paramType = str;
              JBSetGeneralPanel localJBSetGeneralPanel1 = localJBSetGeneralPanel;
              boolean bool1 = "FILE".equals(paramType);
              boolean bool2 = "Lotus Domino".equals(paramType);
              boolean bool3 = "Lotus Notes".equals(paramType);

              boolean bool4="Microsoft Exchange Mail (MAPI)".equals(paramType)||"Microsoft Exchange Mail".equals(paramType)?true:false;
              boolean bool5 = "Microsoft Exchange Server".equals(paramType);
              boolean bool6 = "Microsoft SQL Server".equals(paramType);
              boolean bool7 = "Microsoft Windows Virtualization".equals(paramType);
              boolean bool8 = "Microsoft Windows System Backup".equals(paramType);

              // The system state block is offered only on an OS that SystemStateBackupHandler
              // reports as supported; otherwise this type shows no block and save stores no
              // settings for it.
              boolean bool9 = "System State".equals(paramType) && SystemStateBackupHandler.isSupportedOs();

              boolean bool10 = "MySQL".equals(paramType);
              boolean bool11 = "Oracle Database Server".equals(paramType);
              boolean bool12 = "ShadowProtect Bare Metal".equals(paramType);
              boolean bool13 = "VMware Virtualization".equals(paramType);
              
              // At most one block becomes visible, and the FILE type shows none. These visibility
              // flags are what save reads to choose its branch.
              localJBSetGeneralPanel1.ibmLotusPanel.setVisible((bool2) || (bool3));
              localJBSetGeneralPanel1.msExchangeServerPanel.setVisible((bool5) || (bool4));
              localJBSetGeneralPanel1.msSqlPanel.setVisible(bool6);
              localJBSetGeneralPanel1.msHyperVPanel.setVisible(bool7);
              localJBSetGeneralPanel1.mySqlPanel.setVisible(bool10);
              localJBSetGeneralPanel1.oracleDatabasePanel.setVisible(bool11);
              localJBSetGeneralPanel1.shadowProtectPanel.setVisible(bool12);
              localJBSetGeneralPanel1.vmwarePanel.setVisible(bool13);
              localJBSetGeneralPanel1.windowsSystemBackupPanel.setVisible((bool8) || (bool9));
              if (localJBSetGeneralPanel1.backupSet != null)
			  {
                // The FILE type has no block: it only ensures FileSettings are installed, stamping
                // the product version on them for a UI set.
                if (bool1)
				{
                  JBSetGeneralPanel localJBSetGeneralPanel2 = localJBSetGeneralPanel1;
                  AbstractApplicationSettings localAbstractApplicationSettings = 
                    localJBSetGeneralPanel2.backupSet.getApplicationSettings(); 
                  if (!(localAbstractApplicationSettings instanceof FileSettings)) 
				  {
                    localAbstractApplicationSettings = new FileSettings();
                    localJBSetGeneralPanel2.backupSet.setApplicationSettings(localAbstractApplicationSettings);
                  }
                  FileSettings localFileSettings1 = (FileSettings)localAbstractApplicationSettings;
                  if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel2.backupSet)) {
                    localFileSettings1.setVersion(getProductVersionText());
                  }
                  FileSettings localFileSettings2 = (FileSettings)localAbstractApplicationSettings;
                }
				else if (localJBSetGeneralPanel1.ibmLotusPanel.isVisible())
				{
					if (bool2) {
						LotusDominoSettings localLotusDominoSettings1 = localJBSetGeneralPanel1.getOrCreateLotusDominoSettings();
						localJBSetGeneralPanel1.initNotesIniPath(localLotusDominoSettings1);
                  } else {
                    LotusNotesSettings localLotusNotesSettings = localJBSetGeneralPanel1.getOrCreateLotusNotesSettings();
                    localJBSetGeneralPanel1.initNotesIniPath(localLotusNotesSettings);
                  }
                }
				else if (localJBSetGeneralPanel1.msExchangeServerPanel.isVisible())
				{
                  // The detected version is written to a copyNew() copy, not to the settings on
                  // backupSet, so it only decides the combo selection; save stores whatever the
                  // combo shows. If detection throws, the copy keeps the stored version.
                  if (bool5)
				  {
                    MSExchangeSettings localMSExchangeSettings = localJBSetGeneralPanel1.getOrCreateMSExchangeSettings().copyNew();
                    if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel1.backupSet)) {
                      try
					  {
                        String productName = MSExchangeBackupManager.getProductName();
                        localMSExchangeSettings.setVersion(MSExchangeBackupManager.getExchangeVersion(productName));
                      } 
					  catch (Exception localException2)
					  {
                      }
                    }
                    MSExchangeSettings localMSExchangeSettings2 = localMSExchangeSettings;
                    JBSetGeneralPanel localJBSetGeneralPanel3 = localJBSetGeneralPanel1;

                    // Replaced here because the server and mail types use different version
                    // tables; a version missing from the table falls back to entry 0.
                    localJBSetGeneralPanel3.msExchangeVersionComboBox.setModel(
                        new DefaultComboBoxModel(MSExchangeBackupManager.exchangeVersions));
                    
                    String str3 = localMSExchangeSettings2.getVersion();
                    int i3 = NamePair.findByName(MSExchangeBackupManager.exchangeVersions, str3);
                    
                    localJBSetGeneralPanel3.msExchangeVersionComboBox.setSelectedIndex(i3 >= 0 ? i3 : 0);

                  }
				  else 
				  {
                    MSExMailboxSettings localMSExMailboxSettings = localJBSetGeneralPanel1.getOrCreateMSExMailboxSettings().copyNew();
                    if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel1.backupSet)) {
                      try
					  {
                        String productName = MAPIExMessageBackupManager.getProductName();
                        localMSExMailboxSettings.setVersion(MAPIExMessageBackupManager.getExchangeVersion(productName));
                      } 
					  catch (Exception localException3)
					  {
                      }
                    }
                    MSExMailboxSettings localMSExMailboxSettings2 = localMSExMailboxSettings;
                    JBSetGeneralPanel localJBSetGeneralPanel4 = localJBSetGeneralPanel1;
                    localJBSetGeneralPanel4.msExchangeVersionComboBox.setModel(
                        new DefaultComboBoxModel(MAPIExMessageBackupManager.exchangeVersions));
                    
                    String str4 = localMSExMailboxSettings2.getVersion();
                    int i4 = NamePair.findByName(MAPIExMessageBackupManager.exchangeVersions, str4);
                    
                    localJBSetGeneralPanel4.msExchangeVersionComboBox.setSelectedIndex(i4 >= 0 ? i4 : 0);
                  }
                }
				else if (localJBSetGeneralPanel1.msSqlPanel.isVisible())
				{
                  localJBSetGeneralPanel1.msSqlPanel.loadBackupSet(localJBSetGeneralPanel1.backupSet);
                }
				else if (localJBSetGeneralPanel1.msHyperVPanel.isVisible())
				{
                  // Same approach as the Exchange server branch: the detected version goes into a
                  // copy and only chooses the selection, a failed detection keeps the stored
                  // version, and an unknown version selects entry 0. The model is not replaced
                  // here.
                  MSHypervSettings localMSHypervSettings = localJBSetGeneralPanel1.getOrCreateMSHypervSettings().copyNew();
                  if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel1.backupSet)) {
                    try
					{
                      localMSHypervSettings.setVersion(HyperVBackupMgr.getHyperVVersion());
                    } 
					catch (Exception localException7)
					{
                    }
                  }
                  MSHypervSettings localMSHypervSettings2 = localMSHypervSettings;
                  JBSetGeneralPanel localJBSetGeneralPanel5 = localJBSetGeneralPanel1;

                  String str9 = localMSHypervSettings2.getVersion();
                  int i7 = NamePair.findByName(MSVMManager.versionTable, str9);

                  localJBSetGeneralPanel5.msHyperVVersionComboBox.setSelectedIndex(i7 >= 0 ? i7 : 0);
                }
				else if (localJBSetGeneralPanel1.mySqlPanel.isVisible())
				{
                  MySQLSettings localMySQLSettings1 = localJBSetGeneralPanel1.getOrCreateMySQLSettings();
                  
                  JBSetGeneralPanel localJBSetGeneralPanel6 = localJBSetGeneralPanel1; MySQLSettings localMySQLSettings2 = localMySQLSettings1;
                  String str13 = localMySQLSettings2.getUserName();
                  String str14 = localMySQLSettings2.getPassword();
                  String str15 = localMySQLSettings2.getHost();
                  String str16 = localMySQLSettings2.getPort();
                  String str17 = localMySQLSettings2.getMysqldumpPath();
                  // For a UI set the stored values are ignored and all five fields take
                  // MySQLBackupMgr's defaults instead.
                  if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel6.backupSet)) {
                    str13 = MySQLBackupMgr.getDefaultUser();
                    str14 = MySQLBackupMgr.getDefaultPassword();
                    str15 = MySQLBackupMgr.getDefaultHost();
                    str16 = MySQLBackupMgr.getDefaultPort();
                    str17 = MySQLBackupMgr.getDefaultMysqldumpPath();
                  }
                  localJBSetGeneralPanel6.mySqlUsernameField.setText(str13);
                  localJBSetGeneralPanel6.mySqlPasswordField.setText(str14);
                  localJBSetGeneralPanel6.mySqlHostField.setText(str15);
                  localJBSetGeneralPanel6.mySqlPortField.setText(str16);
                  localJBSetGeneralPanel6.mySqlDumpPathItem.setPath(str17);
                }
				else if (localJBSetGeneralPanel1.oracleDatabasePanel.isVisible())
				{
                  OracleSettings localOracleSettings1 = localJBSetGeneralPanel1.getOrCreateOracleSettings();
                  
                  JBSetGeneralPanel localJBSetGeneralPanel7 = localJBSetGeneralPanel1; OracleSettings localOracleSettings2 = localOracleSettings1;
                  String str19 = localOracleSettings2.getLoginId();
                  String str20 = localOracleSettings2.getPassword();
                  String str21 = localOracleSettings2.getHost();
                  String str22 = localOracleSettings2.getPort();
                  String str23 = localOracleSettings2.getSid();
                  // As with MySQL, a UI set shows the OracleDbBackupSet defaults instead of the
                  // stored values.
                  if (BackupSetActions.isUiBackupSet(localJBSetGeneralPanel7.backupSet)) {
                    str19 = OracleDbBackupSet.getDefaultUserName();
                    str20 = OracleDbBackupSet.getDefaultPassword();
                    str21 = OracleDbBackupSet.getDefaultHost();
                    str22 = OracleDbBackupSet.getDefaultPort();
                    str23 = OracleDbBackupSet.getDefaultSid();
                  }
                  localJBSetGeneralPanel7.oracleLoginIdField.setText(str19);
                  localJBSetGeneralPanel7.oraclePasswordField.setText(str20);
                  localJBSetGeneralPanel7.oracleHostField.setText(str21);
                  localJBSetGeneralPanel7.oraclePortField.setText(str22);
                  localJBSetGeneralPanel7.oracleSidField.setText(str23);
                }
				else if (localJBSetGeneralPanel1.shadowProtectPanel.isVisible())
				{
                  ShadowProtectSettings localShadowProtectSettings1 = localJBSetGeneralPanel1.getOrCreateShadowProtectSettings();
                  
                  JBSetGeneralPanel localJBSetGeneralPanel8 = localJBSetGeneralPanel1; ShadowProtectSettings localShadowProtectSettings2 = localShadowProtectSettings1;
                  // The stored install location is shown as it is, with no default for a UI set.
                  String str25 = localShadowProtectSettings2.getInstallLocation();
                  localJBSetGeneralPanel8.shadowProtectPathItem.setPath(str25);
                }
				else 
				{
                  if (localJBSetGeneralPanel1.vmwarePanel.isVisible()) {
                    // The VMware sub-panel loads its own fields from the set.
                    localJBSetGeneralPanel1.vmwarePanel.setBackupSet(localJBSetGeneralPanel1.backupSet);
                  } else if (localJBSetGeneralPanel1.windowsSystemBackupPanel.isVisible()) {
                    // The title differs between the system backup type (bool8) and the system
                    // state type; the getOrCreate call then installs the matching settings class
                    // before the location list is built.
                    localJBSetGeneralPanel1.windowsSystemBackupTitleLabel.setText(
                        bool8 ? 
                            UIResources.resources.getMessage("WINDOWS_SYSTEM_BACKUP") : UIResources.resources.getMessage("WINDOWS_SYSTEM_STATE_BACKUP"));
                    
                    JBSetGeneralPanel localJBSetGeneralPanel9 = localJBSetGeneralPanel1; MSWindowsSystemStateSettings localMSWindowsSystemStateSettings = bool8 ? 
                      localJBSetGeneralPanel9.getOrCreateMSWindowsSystemSettings() : 
                      localJBSetGeneralPanel9.getOrCreateMSWindowsSystemStateSettings();

                    localJBSetGeneralPanel1.populateBackupLocations(localMSWindowsSystemStateSettings);
                  }
                }
              }
              // Fired for every SELECTED event, after any replacement of backupSet above, so
              // listeners receive the set now shown, which may be null.
              localJBSetGeneralPanel1.eventDispatcher.fireDataEvent(localJBSetGeneralPanel1.backupSet);
            }
        }
}
