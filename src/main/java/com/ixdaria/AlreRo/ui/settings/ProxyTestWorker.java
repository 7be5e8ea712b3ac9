/*
 * Tests the proxy settings entered in a proxy settings panel, on a SwingWorker background thread,
 * and shows the outcome on the panel. The constructor takes the reminder manager from the global
 * project holder and throws if it is missing. testConnection validates the input and shows a
 * connecting message with the test button hidden. It then builds ProxySettings from the panel's
 * current switch, type, host, port, login and password values and asks the manager to test them.
 * The panel is told the result, and the status label and button are set to a success or a retry
 * state. Any exception is shown as an error message, and the result is false.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backup.ReminderManager;

import javax.swing.SwingWorker;

final class ProxyTestWorker

    extends SwingWorker<Boolean, Object>

{

    private final JProxySettingPanel panel;


    

    public ProxyTestWorker

        ( JProxySettingPanel panel )
    {
        super();

        this.panel = panel;

        ProjectInfo obmInfo = ProjectHolder.getProjectInfo();
        // A null project info is treated like a missing manager, so both lead to the
        // RuntimeException below.
        reminderManager = obmInfo != null ? obmInfo.getReminderManager() : null;

        if ( reminderManager == null )
        {
            throw new RuntimeException( UIResources.resources.getMessage( "CANNOT_RETRIEVE_REMINDER_MANAGER_MSG" ) );
        }
    }


    

    private boolean testConnection()
    {
        boolean ok = false;
        
        try
        {
            // Invalid input throws here, before any status is shown, and control goes straight to
            // the catch with ok still false.
            JProxySettingPanel.validateProxyInput( panel );
            
            // Display testing message to user.
            JProxySettingPanel.getConnectionFailLabel( panel ).setVisible( true );
            JProxySettingPanel.getConnectionFailLabel( panel ).setBulletType( 2 );
            JProxySettingPanel.getConnectionFailLabel( panel ).setText( UIResources.resources.getMessage( "CONNECTING_TO_MSG", panel.getProxyAddress() ) + "..." );
            JProxySettingPanel.getTestConnectionButton( panel ).setVisible( false );

            // Initiate a new instance of ProxySettings
            //
            boolean proxyEnabled = JProxySettingPanel.getProxySwitch( panel ).isSwitchOn();
            String proxyType = JProxySettingPanel.getHttpTypeName( panel );
            String proxyHost = JProxySettingPanel.getIpAddress( panel );
            String proxyPort = JProxySettingPanel.getPort( panel );
            String loginName = JProxySettingPanel.getLoginId( panel );
            String loginPassword = JProxySettingPanel.getPassword( panel );
            ProxySettings proxySettings = new ProxySettings
                    ( proxyEnabled, proxyType, proxyHost, proxyPort, loginName, loginPassword );

            // The null check short-circuits to false without calling testProxy; the constructor
            // already refuses a null manager.
            ok = reminderManager != null && reminderManager.testProxy( proxySettings );
            // The panel gets the outcome before the status label and button change.
            panel.onSaveResult( ok );

            // On success the button is hidden and its text is reset for the next test; on failure
            // it is relabelled as a retry and shown again, so the user can repeat the test.
            if ( ok )
            {
                JProxySettingPanel.getConnectionFailLabel( panel ).setVisible( true );
                JProxySettingPanel.getConnectionFailLabel( panel ).setBulletType( 3 );
                JProxySettingPanel.getConnectionFailLabel( panel ).setText( UIResources.resources.getMessage( "SUCCESSFULLY_CONNECTED_MSG" ) );
                JProxySettingPanel.getTestConnectionButton( panel ).setButtonText( UIResources.resources.getMessage( "TEST_CONNECTION" ) );
                JProxySettingPanel.getTestConnectionButton( panel ).setVisible( false );
            }
            else
            {
                JProxySettingPanel.getConnectionFailLabel( panel ).setVisible( true );
                JProxySettingPanel.getConnectionFailLabel( panel ).setBulletType( 1 );
                JProxySettingPanel.getConnectionFailLabel( panel ).setText( UIResources.resources.getMessage( "FAIL_TO_CONNECT_MSG" ) );
                JProxySettingPanel.getTestConnectionButton( panel ).setButtonText( UIResources.resources.getMessage( "TRY_AGAIN" ) );
                JProxySettingPanel.getTestConnectionButton( panel ).setVisible( true );
            }
        }
        catch ( Exception e )
        {
            // When validation throws, the labels stay as they were; when the test itself throws,
            // the connecting message remains and the button stays hidden; in both cases false is
            // returned.
            panel.showErrorMessage( JProxySettingPanel.getParentFrame( panel ), 0, e.getMessage() );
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
        return new Boolean( testConnection() );
    }


    //
    //
    // Override methods defined in javax.swing.SwingWorker -- End
    // 
    ////////



     private ReminderManager reminderManager;


}
