/*
 * Tests the SMTP settings entered in an email report settings panel, on a SwingWorker background
 * thread. The constructor gets the reminder manager from the panel's project info and throws if
 * there is none. doInBackground runs testConnection, which does the following in order: it caches
 * and validates the panel's SMTP fields, shows a connecting status, hides the connect button,
 * builds EmailSettings from the panel's mail config and asks the reminder manager to test it. The
 * result is written back to the panel, and any exception is shown in a settings section, with the
 * result left false.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.EmailSettings;
import com.alrero.backup.ReminderManager;

import javax.swing.SwingWorker;

final class EmailReportTestWorker

    extends SwingWorker<Boolean, Object>

{

     private final JEmailReportSettingPanel panel;


    

    protected EmailReportTestWorker

        ( JEmailReportSettingPanel panel )
    {
        super();

        this.panel = panel;

        // getProjectInfo is null-checked before its manager is read, so a missing project info and
        // a missing manager both end in the RuntimeException below, and testConnection can rely on
        // a non-null manager.
        reminderManager = JEmailReportSettingPanel.getProjectInfo( panel ) != null ? JEmailReportSettingPanel.getProjectInfo( panel ).getReminderManager() : null;

        if ( reminderManager == null )
        {
            throw new RuntimeException( UIResources.resources.getMessage( "CANNOT_RETRIEVE_REMINDER_MANAGER_MSG" ) );
        }
    }


    

    private boolean testConnection()
    {
        boolean ok = false;
        
        // Called before the try, so the fields are cached even when validation then throws; an
        // exception from this call itself is not caught.
        panel.cacheSmtpFields();
        
        try
        {
            // Validate the SMTP server settings.
            //
            JEmailReportSettingPanel.validateSmtpFieldsFor( panel );

            // Display testing message to user.
            String smptpServer = JEmailReportSettingPanel.getHostField( panel ).getText();
            // Cleared before the test so that a failing or throwing test leaves the panel marked
            // as not tested.
            panel.setConnectionTested( false );
            JEmailReportSettingPanel.getStatusLabel( panel ).setVisible( true );
            JEmailReportSettingPanel.getStatusLabel( panel ).setBulletType( 2 );
            JEmailReportSettingPanel.getStatusLabel( panel ).setText( UIResources.resources.getMessage( "CONNECTING_TO_MSG", smptpServer ) + "..." );
            JEmailReportSettingPanel.getConnectButton( panel ).setVisible( false );

            // Initiate a new instance of EmailSettings
            //
            EmailSettings emailSettings = new EmailSettings( JEmailReportSettingPanel.createMailConfig( panel ) );

            // Reached only when validation passed; if testSmtpConnection throws, ok stays false
            // and neither the flag nor the status below is updated.
            ok = reminderManager.testSmtpConnection( emailSettings );
            panel.setConnectionTested( ok );
            
            JEmailReportSettingPanel.updateConnectionStatusFor( panel, ok, true );
        }
        catch ( Exception e )
        {
            // Validation and connection errors both end here and are shown in the settings section
            // of the parent frame; the method then returns false.
            JSettingsSectionPanel.openSection( JEmailReportSettingPanel.getParentFrame( panel ), 0, e.getMessage() );
        }
        
        return ok;        
    }



    ////////
    //
    // Override methods defined in javax.swing.SwingWorker -- Start
    // 
    //

    protected final Boolean doInBackground()
    {
        // The boxed result becomes the worker's value, which get() returns once the test ends.
        return new Boolean( testConnection() );
    }


    //
    //
    // Override methods defined in javax.swing.SwingWorker -- End
    // 
    ////////



     private ReminderManager reminderManager;


}
