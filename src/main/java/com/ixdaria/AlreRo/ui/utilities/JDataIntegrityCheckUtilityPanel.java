/*
 * A Swing panel for starting a data integrity check. The user picks a backup set or All, a
 * destination when a specific set is chosen, and whether to run CRC. A single button then acts on
 * its current text: Start launches a DataIntegrityCheckWorker, Stop aborts it, and View log opens
 * the system log popup. Both combo boxes are filled from the user profile as NamePair arrays
 * headed by an All entry. Choosing a set reloads its destinations, and any selection change turns
 * a View log button back into Start. The worker reaches the panel's status label, button, owner
 * and profile through package-level static accessors.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;
import com.alrero.backup.ReportScheduler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public 

class JDataIntegrityCheckUtilityPanel extends JPanel 

    implements Keyed, UIConstants

{


    /**
     * Parent used for error messages and the log popup; the worker also reaches it through
     * getOwner and getConfirmPanelParent.
     */
    private final ComponentController owner;

    /**
     * Worker of the most recent start; it is null until the first start, and stopCheck swallows
     * whatever abort throws, including on null.
     */
    private DataIntegrityCheckWorker checkWorker_;
    private UserProfile profile_;
    /**
     * Written only through setRunning and read through isRunning; nothing in this class sets it
     * itself.
     */
    private boolean running__;
    private boolean stopping = false;

    /**
     * Index 0 always holds the All entry and the backup sets follow in profile order; the array is
     * rebuilt on each reloadBackupSets.
     */
    private NamePair[] backupSetItems;
    /**
     * Built only when a specific backup set is selected; it has the same layout as backupSetItems,
     * with All at index 0.
     */
    private NamePair[] destinationItems;

    private static final ReportScheduler systemLogger_;

    /**
     * Resolved once, when the class is loaded; if no project info exists then, the logger stays
     * null for the life of the class and View log shows an error instead.
     */
    static
    {
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        systemLogger_ = projectInfo != null ? projectInfo.getSystemLogger() : null;
    }



    /** Creates new form JDataIntegrityCheckUtilityPanel */
    public JDataIntegrityCheckUtilityPanel( ComponentController owner )
    {
        this.owner = owner;
        
        // Needs a project info at construction; unlike the static block, there is no null check
        // here, so a null one throws before any component exists.
        profile_ = ProjectHolder.getProjectInfo().getProfile();
        
        // Setup failures are printed and swallowed, so construction continues with whatever was
        // built.
        try
        {
            // Must run first, because every component used below is created there.
            initComponents(); 
            resetView();

            // The localized texts replace the placeholder English texts set in initComponents.
            backupSetLabel.setText           ( UIResources.resources.getMessage( "SELECT_A_BACKUP_SET"                     ) );
            destinationLabel.setText         ( UIResources.resources.getMessage( "SELECT_A_DESTINATION"                    ) );
            crcParagraph.setText(UIResources.resources.getMessage( "RUN_CRC_DURING_DATA_INTEGRITY_CHECK" )); // Cyclic Redundancy Check (CRC)
            descriptionParagraph.setText(UIResources.resources.getMessage( "PERFORM_HEALTH_CHECK_FOR_BACKED_UP_DATA_MSG" ));
            subTitleLabel.setText(UIResources.resources.getMessage( "DATA_INTEGRITY_CHECK" ));
            startButton.setButtonText( UIResources.resources.getMessage( "START" ) );

            backupSetComboBox.addItemListener( new ItemListener()
            {
                // A combo box fires this for both the deselection and the selection in one change,
                // so destinations may be reloaded twice.
                public void itemStateChanged( ItemEvent e )
                {
                    resetStartButton();
                    reloadDestinations();
                }
            }
            );
            
            destinationComboBox.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    resetStartButton();
                }
            }
            );

            crcCheckBox.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    resetStartButton();
                }
            }
            );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        // Outside the try, so any failure here propagates out of the constructor instead of being
        // printed.
        reloadBackupSets();
    }


  
    
    
    private void resetView()
    {
        try
        {
            // The status label stays hidden until a check is started.
            statusLabel.setVisible( false );
            scrollPane.getViewport().setBackground( Color.white );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     *
     *  Reload collections of backup sets.
     *
     */
    public final void reloadBackupSets()
    {
    	// Set CRC flag to false
        crcCheckBox.setSelected(false);

    	// Turns a leftover View log button back into Start, because the list below replaces the
    	// earlier selection.
    	resetStartButton();
    	
        ArrayList backupSets = profile_.getBackupSets();

        // One slot more than there are sets, for the All entry; for example, 3 sets give a length
        // of 4, with All at 0 and the sets at 1 to 3.
        backupSetItems = new NamePair[ backupSets.size() + 1 ];

        backupSetItems[0] = new NamePair( "All", UIResources.resources.getMessage( "ALL" ) );
        
        int index = 0;
        // Starts filling at 1, right after the All slot.
        index++;
                
        Iterator i = backupSets.iterator();
        while( i.hasNext() )
        {
            BackupSet backupSet = (BackupSet)i.next();
            
            backupSetItems[index] = new NamePair( backupSet.getID(), backupSet.getName() );
            
            index++;
        }

        // A DefaultComboBoxModel built from an array selects its first element, so All is selected
        // afterwards and the following reload hides the destination list.
        backupSetComboBox.setModel( new DefaultComboBoxModel<>( backupSetItems ) );
        reloadDestinations();
    }

    
    

    /**
     * A fixed key for this panel's page; it does not depend on any state.
     */
    public final String getKey()
    {
        return "Utilities_IntegrityCheck.html";
    }

    

    private void reloadDestinations()
    {
        String backupSetID = getSelectedBackupSetId();

        // With All chosen, the destination list is emptied and hidden, which leaves the
        // destination selection null, so handleStartStop passes an empty destination ID.
        if ( "All".equals( backupSetID ) )
        {
            destinationComboBox.removeAllItems();
            destinationComboBox.setSelectedItem( null );
            jDestinationListPanel.setVisible( false );
            return;
        }
        
        destinationComboBox.setEnabled( true );

        // The selected ID is expected to match a set in the profile; the result is used without a
        // null check.
        BackupSet backupSet = profile_.getBackupSetById( backupSetID );
        // Collect updated destination list

        ArrayList destinations = backupSet.getDestinationSettings().getDestinations();

        // Add the destination items
        destinationItems = new NamePair[ destinations.size() + 1 ];
        int index = 0;

        // Add the All selection
        destinationItems[index++] = new NamePair( "All", UIResources.resources.getMessage( "ALL" ) );
        
        // index is incremented on every pass, so destination k lands in slot k + 1, after All.
        for ( Iterator it = destinations.iterator(); it.hasNext(); index++ )
        {
            AbstractDestination destination = (AbstractDestination) it.next();

            String displayName = destination.getName();
            String cloudType = destination.getTypeName();
            NamePair item;
            // Labels depend on the type name: the CloudType.Dropbox case appends a fixed folder
            // label, the Pooled case shows the bare name, and every other type appends its top
            // directory.
            if ( CloudType.Dropbox.name().equals( cloudType ) )
            {
                item = new NamePair( destination.getId(), displayName + " (" + "App\\ExampleBackup" + ")" );
            }
            else if ( CloudType.Pooled.name().equals( cloudType ) )
            {
                item = new NamePair( destination.getId(), displayName );
            }
            else
            {
                String dest = destination.getTopDir();
                // For example, a destination named Office with top dir /bk is shown as "Office
                // (/bk)", while an empty top dir gives just "Office".
                item = new NamePair( destination.getId(), displayName + ( "".equals( dest ) ? "" : " (" + dest + ")" ) );
            }
            destinationItems[index] = item;
        }
        destinationComboBox.setModel( new DefaultComboBoxModel<>( destinationItems ) );
        // Shown again in case an earlier All selection hid it.
        jDestinationListPanel.setVisible( true );
    }

    
    

    public final void setRunning( boolean value )
    {
        running__ = value;
    }

    public final void setStopping( boolean value )
    {
        stopping = value;
    }

    /**
     * The start button (which turns into "View log"), the backup jobs left out of the check and
     * the controller of the confirm panels, for the worker.
     */
    static JIxdariaButton getViewLogButton( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.startButton;
    }

    static ArrayList<String> getCheckOption( JDataIntegrityCheckUtilityPanel panel )
    {
        // the panel offers no choice of jobs, so every job is checked
        return new ArrayList<String>();
    }

    static ComponentController getConfirmPanelParent( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.owner;
    }

    
    

    public final boolean isRunning()
    {
        return running__;
    }

    
    

    private void resetStartButton()
    {
        // Acts only on View log, so a selection change never alters a Start or Stop button; after
        // a finished check it brings back Start and hides the status.
        if ( UIResources.resources.getMessage( "VIEW_LOG" ).equals( startButton.getButtonText() ) )
        {
            startButton.setButtonText( UIResources.resources.getMessage( "START" ) );
            startButton.setVisible( true );
            statusLabel.setVisible( false );
        }
    }

    
    
    
    public final void handleStartStop()
    {
    	// The button's text is the state, compared with the localized messages, so any other text
    	// makes a click do nothing.
    	if ( UIResources.resources.getMessage( "START" ).equals( startButton.getButtonText() ) )
        {
            String backupSetID = getSelectedBackupSetId();
            Object object = destinationComboBox.getSelectedItem();
            // An empty ID is passed when no destination is selected, as happens when All backup
            // sets is chosen.
            String destID = "";
            if ( object instanceof NamePair )
                destID = ((NamePair) object).getName();
            boolean doCRC = crcCheckBox.isSelected();

            // Switched before the worker starts, so the next click takes the Stop branch.
            startButton.setButtonText( UIResources.resources.getMessage( "STOP" ) );

            // Pending
            statusLabel.setVisible( true );
            statusLabel.setBulletType( 2 );
            statusLabel.setText( UIResources.resources.getMessage( "PENDING" ) );
            
            // stopCheck restores the default cursor with setCursor(null).
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            // The argument is inverted, so true disables the selectors for the duration of the
            // check.
            setControlsEnabled( true );
            try
            {
                checkWorker_ = new DataIntegrityCheckWorker( this, backupSetID, destID, doCRC );
                checkWorker_.execute();
            } catch (Throwable e) {
                // Errors from creating or starting the worker are shown through the owner; the
                // Stop text and disabled controls set above stay as they are.
                JUtilitiesSectionPanel.showErrorMessage( owner, 0, e.getMessage() );
            }
        }
        else if ( UIResources.resources.getMessage( "STOP" ).equals( startButton.getButtonText() ) )
        {
            stopCheck();
        }
        else if ( UIResources.resources.getMessage( "VIEW_LOG" ).equals( startButton.getButtonText() ) )
        {    // view log

            // The logger is null when no project info existed at class load.
            if ( systemLogger_ == null )
            {
                JUtilitiesSectionPanel.showErrorMessage( owner, 0, UIResources.resources.getMessage( "CANNOT_RETRIEVE_LOGGER_MSG" ) );
                return;
            }

            // The popup reads the system logger under the IntegrityCheck name and uses the
            // utilities section color.
            JUtilityLogPanel utilityLogPanel = new JUtilityLogPanel( owner, UTILITIES_SECTION_COLOR, systemLogger_, "IntegrityCheck" );

            utilityLogPanel.showPopup();
        }
    }

    
    

    private String getSelectedBackupSetId()
    {
        // Yields an empty string when the selection is not a NamePair, for example null on an
        // empty model.
        Object object = backupSetComboBox.getSelectedItem();
        if ( object instanceof NamePair )
        {
            return ( ( NamePair ) object ).getName();
        }
        else
        {
            return "";
        }
    }

    
    

    public final void stopCheck()
    {
        // Any throwable from abort is ignored, including a NullPointerException when no check was
        // ever started, so the display below always updates.
        try
        {
            checkWorker_.abort();
        }
        catch ( Throwable tw )
        {
        }
        
        // Only visibility and text change here: the button keeps its Stop text, and the controls
        // stay disabled.
        startButton.setVisible( false );
        statusLabel.setVisible( true );
        statusLabel.setBulletType( 5 );
        statusLabel.setText( UIResources.resources.getMessage( "STOPPING_THE_PROCESS" ) + " ..." );
        
        setCursor( null );
    }

    
    
    
    protected final void setControlsEnabled( boolean value )
    {
        // Inverted: for example, setControlsEnabled(true) sets flag to false and disables all four
        // controls, while false enables them.
        boolean flag = !value;

        backupSetComboBox.setEnabled( flag );
        destinationComboBox.setEnabled( flag );
        crcCheckBox.setEnabled( flag );
        crcParagraph.setEnabled( flag );
    }



    /**
     * These package-level static accessors let the worker reach private components without
     * widening their visibility.
     */
    static JBulletLabel getStatusLabel( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.statusLabel;
    }


    static JIxdariaButton getStartButton( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.startButton;
    }


    static ComponentController getOwner( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.owner;
    }


    static UserProfile getProfile( JDataIntegrityCheckUtilityPanel panel )
    {
        return panel.profile_;
    }


    static ArrayList getBackupSetIds( JDataIntegrityCheckUtilityPanel panel )
    {
        // The IDs of every backup set in the profile, in profile order, without the All entry.
        ArrayList ids = new ArrayList<>();

        Iterator i = panel.profile_.getBackupSets().iterator();
        while( i.hasNext() )
        {
            BackupSet backupSet = (BackupSet)i.next();

            ids.add( backupSet.getID() );
        }

        return ids;
    }



    /**
     * This method is called from within the constructor to initialise the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        scrollPane = new JIxdariaScrollPane();
        scrollablePanel = new JIxdariaScrollablePanel();
        jDataIntegrityCheckPanel = new javax.swing.JPanel();
        jSettingsPanel = new javax.swing.JPanel();
        jSubTitlePanel = new javax.swing.JPanel();
        subTitleLabel = new JSubTitleLabel();
        descriptionParagraph = new JIxdariaTextParagraph();
        jBackupSetSelectionPanel = new javax.swing.JPanel();
        jSelectionPanel = new javax.swing.JPanel();
        jBackupSetListPanel = new javax.swing.JPanel();
        backupSetLabel = new JIxdariaTextLabel();
        backupSetComboBox = new JIxdariaComboBox();
        jDestinationListPanel = new javax.swing.JPanel();
        destinationLabel = new JIxdariaTextLabel();
        destinationComboBox = new JIxdariaComboBox();
        jRunCrcPanel = new javax.swing.JPanel();
        jRunCrcCheckBoxPanel = new javax.swing.JPanel();
        crcCheckBox = new JIxdariaCheckBox();
        crcParagraph = new JIxdariaTextParagraph();
        // Every click on the button goes to handleStartStop, which chooses the action from the
        // button's text.
        startButton = new JIxdariaButton()
        {
            protected final void onClick( MouseEvent event )
            {
                handleStartStop();
            }
        };
        statusLabel = new JBulletLabel();

        setOpaque( false );
        setLayout( new java.awt.BorderLayout() );

        // Horizontal scrolling is off, so the content must fit the viewport width.
        scrollPane.setHorizontalScrollBarPolicy( javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );

        scrollablePanel.setLayout( new java.awt.BorderLayout() );

        jDataIntegrityCheckPanel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 0, 50, 40, 50 ) );
        jDataIntegrityCheckPanel.setOpaque( false );
        jDataIntegrityCheckPanel.setLayout( new java.awt.BorderLayout() );

        jSettingsPanel.setOpaque( false );
        jSettingsPanel.setLayout( new java.awt.BorderLayout() );

        jSubTitlePanel.setOpaque( false );
        jSubTitlePanel.setLayout( new java.awt.BorderLayout() );

        subTitleLabel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 32, 0, 0, 0 ) );
        subTitleLabel.setForeground( UTILITIES_SECTION_COLOR );
        // These placeholder texts are replaced with localized ones by the constructor.
        subTitleLabel.setText( "Data Integrity Check" );
        jSubTitlePanel.add( subTitleLabel, java.awt.BorderLayout.NORTH );

        descriptionParagraph.setBorder( javax.swing.BorderFactory.createEmptyBorder( 14, 0, 0, 0 ) );
        descriptionParagraph.setText( "Perform health check for your backed up data to ensure the data integrity and restorability" );
        jSubTitlePanel.add( descriptionParagraph, java.awt.BorderLayout.CENTER );

        jSettingsPanel.add( jSubTitlePanel, java.awt.BorderLayout.NORTH );

        jBackupSetSelectionPanel.setOpaque( false );
        jBackupSetSelectionPanel.setLayout( new java.awt.BorderLayout() );

        jSelectionPanel.setOpaque( false );
        jSelectionPanel.setLayout( new java.awt.GridBagLayout() );

        jBackupSetListPanel.setOpaque( false );
        jBackupSetListPanel.setLayout( new java.awt.BorderLayout( 0, 4 ) );

        backupSetLabel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 8, 0, 0, 0 ) );
        backupSetLabel.setText( "Select a backup set" );
        jBackupSetListPanel.add( backupSetLabel, java.awt.BorderLayout.NORTH );
        jBackupSetListPanel.add( backupSetComboBox, java.awt.BorderLayout.CENTER );

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        jSelectionPanel.add( jBackupSetListPanel, gridBagConstraints );

        jDestinationListPanel.setOpaque( false );
        jDestinationListPanel.setLayout( new java.awt.BorderLayout( 0, 4 ) );

        destinationLabel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 9, 0, 0, 0 ) );
        destinationLabel.setText( "Select a destination" );
        jDestinationListPanel.add( destinationLabel, java.awt.BorderLayout.NORTH );
        jDestinationListPanel.add( destinationComboBox, java.awt.BorderLayout.CENTER );

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0D;
        jSelectionPanel.add( jDestinationListPanel, gridBagConstraints1 );

        jBackupSetSelectionPanel.add( jSelectionPanel, java.awt.BorderLayout.CENTER );

        jRunCrcPanel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 15, 0, 0, 0 ) );
        jRunCrcPanel.setOpaque( false );
        jRunCrcPanel.setLayout( new java.awt.BorderLayout() );

        jRunCrcCheckBoxPanel.setOpaque( false );
        jRunCrcCheckBoxPanel.setLayout( new java.awt.BorderLayout() );
        jRunCrcCheckBoxPanel.add( crcCheckBox, java.awt.BorderLayout.NORTH );

        jRunCrcPanel.add( jRunCrcCheckBoxPanel, java.awt.BorderLayout.WEST );

        crcParagraph.setBorder( javax.swing.BorderFactory.createEmptyBorder( -1, 5, 0, 0 ) );
        crcParagraph.setText( "Run Cyclic Redundancy Check (CRC) during data integrity check" );
        jRunCrcPanel.add( crcParagraph, java.awt.BorderLayout.CENTER );

        jBackupSetSelectionPanel.add( jRunCrcPanel, java.awt.BorderLayout.SOUTH );

        jSettingsPanel.add( jBackupSetSelectionPanel, java.awt.BorderLayout.CENTER );

        jDataIntegrityCheckPanel.add( jSettingsPanel, java.awt.BorderLayout.NORTH );

        startButton.setBorder( javax.swing.BorderFactory.createEmptyBorder( 15, 0, 0, 0 ) );
        // Start is the initial text, and it puts handleStartStop in its start branch.
        startButton.setButtonText( "Start" );
        jDataIntegrityCheckPanel.add( startButton, java.awt.BorderLayout.SOUTH );

        statusLabel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 9, 0, 0, 0 ) );
        statusLabel.setText( "Testing" );
        // The status label sits between the settings at the top and the button at the bottom, and
        // resetView hides it at first.
        jDataIntegrityCheckPanel.add( statusLabel, java.awt.BorderLayout.CENTER );

        scrollablePanel.add( jDataIntegrityCheckPanel, java.awt.BorderLayout.CENTER );

        scrollPane.setViewportView( scrollablePanel );

        add( scrollPane, java.awt.BorderLayout.CENTER );
    }// </editor-fold>

    // Variables declaration - do not modify
    private com.ixdaria.afc.uicomponent.JIxdariaComboBox backupSetComboBox;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel backupSetLabel;
    private javax.swing.JPanel jBackupSetListPanel;
    private javax.swing.JPanel jBackupSetSelectionPanel;
    private javax.swing.JPanel jDataIntegrityCheckPanel;
    private com.ixdaria.afc.uicomponent.JIxdariaScrollPane scrollPane;
    private com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel scrollablePanel;
    private com.ixdaria.afc.uicomponent.JIxdariaTextParagraph descriptionParagraph;
    private com.ixdaria.afc.uicomponent.JIxdariaComboBox destinationComboBox;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel destinationLabel;
    private javax.swing.JPanel jDestinationListPanel;
    private com.ixdaria.AlreRo.uicomponent.JBulletLabel statusLabel;
    private javax.swing.JPanel jSettingsPanel;
    private javax.swing.JPanel jSubTitlePanel;
    private com.ixdaria.AlreRo.uicomponent.JSubTitleLabel subTitleLabel;
    private com.ixdaria.afc.uicomponent.JIxdariaCheckBox crcCheckBox;
    private javax.swing.JPanel jRunCrcCheckBoxPanel;
    private javax.swing.JPanel jRunCrcPanel;
    private com.ixdaria.afc.uicomponent.JIxdariaTextParagraph crcParagraph;
    private javax.swing.JPanel jSelectionPanel;
    /**
     * Its text doubles as the panel's Start, Stop or View log state.
     */
    private com.ixdaria.afc.uicomponent.JIxdariaButton startButton;
    // End of variables declaration
}
