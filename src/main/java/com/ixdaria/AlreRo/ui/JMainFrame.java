package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.ui.backupsets.JQuickStartWizard;
import com.ixdaria.AlreRo.ui.restore.JRestoreWizardPanel;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProEdition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.WebPage;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.LicenseActivationException;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseFormatException;
import com.alrero.backup.LicenseGraceException;
import com.alrero.backup.LicenseInvalidException;
import com.alrero.backup.LicenseServerException;
import com.alrero.backup.LicenseStateException;
import com.alrero.backup.ModuleUsageException;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.RequestFailure;
import com.alrero.backup.LicenseState2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** 
 * The <code>JMainFrame</code> holds the main panel and all of the other componment 
 * containers of UI.
 */
public class JMainFrame extends JFrame implements ComponentController
{
	private JHelpPanel helpPanel = null;
	private JBasicConfirmPanel confirmPanel;
	private JLayeredPane layeredPane;
	private JMainPanel mainPanel;

	// Define the layers in the layered pane
	private final static Integer LAYER_BASE         = new Integer(0); // Used by main window
	private final static Integer LAYER_DIALOG       = new Integer(100);  // Used by dialog
	private final static Integer LAYER_MESSAGE      = new Integer(110);  // Used by message panel
	private final static Integer LAYER_WIZARD       = new Integer(300);  // Used by wizard panel
	private final static Integer LAYER_OFFSET_BASE  = new Integer(310);  // Used by offset layer
	private final static Integer LAYER_HELP         = new Integer(400);  // Used by Help
	private final static Integer LAYER_OVERLAY      = new Integer(500);  // Used by overlay

	/**
	 * Shown on top of the layered pane when startup must end; its OK button exits the application,
	 * and launch() detects it through its mask panel type.
	 */
	JExitMessagePanel exitMessagePanel = new JExitMessagePanel(this, this);

	public JMainFrame()
	{
		this(null);
	}

	/**
	 * A null projectLoader is passed through to JAppletMainPanel only for the "cbf" project; the
	 * other editions ignore it.
	 */
	public JMainFrame(final ProjectLoader projectLoader)
	{
		// Message panel that opens the version download page on OK
		new JMessagePanel(this)
		{
			@Override
			protected void onOk() {
				// Open the version download URL
				BackupSetActions.openUrl(ProjectInfo.getWebConstant().getPageUrl(WebPage.VERSION_DOWNLOAD, BackupSetActions.getCurrentLanguage()));

				// Close the application
				exitApplication();
			}

			@Override
			public void showMessage(int messageType, String message, boolean showCancel)
			{
				okButton.setButtonText(UIResources.resources.getMessage("OK"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));

				super.showMessage(messageType, message, showCancel);
			}
		};

		// Initialize the confirmation panel
		confirmPanel = new JBasicConfirmPanel(this)
		{
			@Override
			protected void onOk() {
				exitApplication();
			}

			@Override
			public void showMessage(int messageType, String message, boolean showCancel)
			{
				okButton.setButtonText(UIResources.resources.getMessage("YES"));
				cancelButton.setButtonText(UIResources.resources.getMessage("NO"));

				super.showMessage(messageType, message, showCancel);
			}
		};

		try {
			this.layeredPane = new JLayeredPane();

			String projectName = ProjectHolder.getProjectConstants().getProductCode();

			if ( "cbf".equals(projectName) )
			{
				this.mainPanel = new JAppletMainPanel(this, projectLoader);
			}
			else if ( "cbh".equals(projectName) ) 
			{
				this.mainPanel = new JHomeEditionMainPanel(this);
			}
			else
			{
				this.mainPanel = new JMainPanel(this);
			}

			this.getContentPane().add(layeredPane, BorderLayout.CENTER);
			// Closing is routed through startExitCheck so an active backup or restore wizard can
			// block the exit.
			this.setDefaultCloseOperation(this.DO_NOTHING_ON_CLOSE);
			this.setResizable(true);
			this.setIconImage(AppResources.getAppIcon());

			this.addPanel(this.mainPanel, LAYER_BASE);

			this.setTitle(ProjectHolder.getProjectName());

			// Handle attempts to close the window using the X or similar 
			// control. Note this does not interfere with upper level close code
			// since dispose() and system.exit() do not trigger this event.
			this.addWindowListener(new WindowAdapter()
			{
	            public void windowClosing(WindowEvent e)
	            {
	            	startExitCheck();
				}
			});
            
           	// Every layer is stretched to the pane's full bounds on resize, so overlays always
           	// cover the whole window.
           	this.layeredPane.addComponentListener(new ComponentAdapter()
           	{
           		public void componentResized(ComponentEvent e)
           		{
           			java.awt.Rectangle bounds = layeredPane.getBounds();

           			if (layeredPane.getComponentCount() > 0) {

           				java.awt.Component [] comps = layeredPane.getComponents();

           				for (java.awt.Component comp : comps) 
           				{
           					comp.setBounds(bounds);
           				}

           				validate();
           			}
           		}
           	});
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void updateTitle() {
		this.setTitle(ProjectHolder.getProjectName());
	}

	public void exitApplication()
	{
		// Close action 3 ends the JVM through System.exit(0).
		logout(3);
	}

	/**
	 * closeAction 2 disposes the frame, 3 exits the process, and any other value only hides the
	 * frame. Logging, ad and wizard refresh and resource release happen in every case.
	 */
	public void logout(int closeAction)
	{
		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
		ObcRes res = projectInfo.getResource();
		String logoutMessage = res.getMessage("LOGOFF_SUCCESS", projectInfo.getProfile().getLoginName());

		// Log the logout
		projectInfo.getSystemLogger().logInfo("JMainFrame.close", "Login Logout", logoutMessage);

		// Refresh the advertisement view
		mainPanel.refreshAds();

		mainPanel.refreshWizards();

		AppResources.release();
	
		switch (closeAction)
		{
			case 2:
				// Dispose this frame
				this.dispose();
				break;

			case 3:
				// Close the application
				System.exit(0);
				break;

			default:
				// Hide the main frame
				this.setVisible(false);
				break;
		}
	}

    protected void startExitCheck()
    {
    	// The check runs off the event thread so wizard canClose() calls do not block the UI.
    	new Thread()
    	{
    		public void run()
    		{
    			confirmExitIfSafe();
    		}
    	}.start();
    }

    /**
     * Synchronized so that repeated close clicks do not run overlapping checks. The first blocking
     * wizard ends the scan without showing the confirm prompt.
     */
    synchronized private void confirmExitIfSafe()
    {
    	final boolean isSafeToExit = true;
    	boolean result = true;
		Component[] compArr = layeredPane.getComponents();
    	for (Component comp : compArr)
    	{
    		if (comp instanceof JBackupWizardPanel)
    		{
    			result = ((JBackupWizardPanel)comp).canClose();
    		}
    		else if (comp instanceof JRestoreWizardPanel)
    		{
    			result = ((JRestoreWizardPanel)comp).canClose();
    		}

    		// result stays at the last wizard's answer, so a component that is not a wizard never
    		// resets a refusal.
    		if (result != isSafeToExit)
    		{
    			// A backup or restore wizard does not allow exiting now
    			return;
    		}
    	}

    	// No backup or restore wizard blocks the exit
    	confirmPanel.reportError(JOptionPane.QUESTION_MESSAGE, 
    			UIResources.resources.getMessage("CONFIRM_EXIT_APPLICATION_QUESTION", ProjectHolder.getProjectName()));
    }

	public JLayeredPane getMainLayeredPane()
	{
		return layeredPane;
	}

	/**
	 * Each failed check reports through exitMessagePanel and returns early; the finally block
	 * still closes the splash screen and shows the frame.
	 */
	public static void launch()
	{
		JMainFrame mainFrame = new JMainFrame();
		// Set once the platform, user and licence checks have passed
		boolean checked = false;

		try {
			if(!ProjectHolder.getProjectInfo().isSupportedPlatform())
			{
				String errMsg = UIResources.resources.getMessage("NOT_SUPPORTED_PLATFORM_MSG", ProjectHolder.getProjectName(), ProEdition.getProLocalizedName());
				mainFrame.exitMessagePanel.reportError(0, errMsg);
			
				return;
			}

			// A null current user skips the check; otherwise only a user named "root" (any case)
			// may run the application.
			if(AppResources.getCurrentUser() != null && 
			   !"root".equalsIgnoreCase(AppResources.getCurrentUser().getUsername()))
			{
				String errMsg = UIResources.resources.getMessage("COMPUTER_INFO_ERROR_REQUIRED_ROOT_TO_RUN");
				mainFrame.exitMessagePanel.reportError(JOptionPane.ERROR_MESSAGE, errMsg);
			
				return;
			}
		
			// Check the license if required
			if (ProjectInfo.getConstant().isLicenseCheckEnabled())
			{
				// Refresh and show license information 
				JSplashScreen.setMessage(UIResources.resources.getMessage("CHECKING_LICENSE_MSG"));

				// Get the license information
				BackupSetActions licenseInfo = mainFrame.mainPanel.getLicenseInfo(true);

				// Refresh the license shown in the main panel
				mainFrame.mainPanel.refreshLicense(licenseInfo.getProfile4());

				// Check if application is enabled
				if (!licenseInfo.isEnabled())
					return;
			}
			checked = true;

			// Update check failures are shown as a message and do not stop startup.
			if(!PlatformFlags.skipUpdateCheck)
			{
				UserProfile userProfile = null;
				ProjectInfo projectInfo = ProjectHolder.getProjectInfo();

				if (projectInfo != null)
					userProfile = projectInfo.getProfile();

				// See if we have a valid profile to work with
				if (userProfile != null)
				{
					// See if software update manager is enabled
					if (userProfile.getSoftwareUpdateSettings().getEnabled())
					{
						// Show the checking for software update message
						JSplashScreen.setMessage(UIResources.resources.getMessage("CHECKING_FOR_UPDATES_MSG"));

						try {
							String sLanguage = userProfile.getLanguage();

							// Get the ProjectInfo instance for the current project
							ProjectInfo projInfo = ProjectHolder.getProjectInfo();

							// See if there is a newer version available
							LicenseState2 updateInfo = projInfo.getUpdateManager().checkUpdate(sLanguage);

							if( updateInfo !=  null )
							{
								mainFrame.mainPanel.showUpdateNotification(mainFrame, updateInfo);
							}
						}
						catch (Exception e)
						{
							JMainPanel.showMessage(mainFrame, 0, e.getMessage());
						}
					}
				}
			}
		}
		finally {
			JSplashScreen.closeSplashScreen();

			final boolean passed = checked;
			// Runs on the event thread after the queued panel additions, so the layered pane holds them
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() {

			// Index 0 is the topmost component, because addPanel inserts at position 0 within its
			// layer and the exit mask uses the message panel layer.
			Component comp = null;
			if(mainFrame.layeredPane != null)
			{
				// getComponent(0) throws if the pane is empty; the main panel must already have
				// been added.
				comp = mainFrame.layeredPane.getComponent(0);
			}

			// Show the login panel unless the exit message mask is on top of the layeredPane
			if(comp == null || !(comp instanceof JExitMessagePanel.JExitMessageMaskPanel))
			{
				try {
					// Show the login panel; past it, with the checks passed, a profile with no backup set gets
					// the quick start wizard
					mainFrame.showLoginPanel(passed);
				}
				catch(Throwable t)
				{
					mainFrame.exitMessagePanel.reportError(JOptionPane.ERROR_MESSAGE, t.getMessage());
				}
			}

			// Show the main panel
			mainFrame.setVisible(true);
				}
			});
		}
	}

	/**
	 * Despite its name, this removes the component from the layered pane.
	 */
	public final void addComponent(Component component) 
	{
		if (this.layeredPane != null && component != null)
		{
			// invokeLater keeps layered pane changes on the event thread, so the change takes
			// effect after the current event.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() {
					component.setVisible(false);	
					layeredPane.remove(component);
				}
			});		
		}
	}

	private void addPanel(Component component, Integer layerIndex) 
	{
		if (this.layeredPane != null && component != null && layerIndex != null)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() {
					component.setVisible(true);
					// Position 0 puts the component in front of others in the same layer.
					layeredPane.add(component, layerIndex, 0);
					// Bounds are set after adding so the new panel fills the pane immediately,
					// before any resize event.
					component.setBounds(layeredPane.getBounds());
					component.validate();
				}
			});		
		}
	}

	public void setStatus(String statusFile)
	{
		if (statusFile == null || "".equals(statusFile.trim()))
		{
			return;
		}

		String fileName = statusFile.trim();

		String helpResource = new StringBuffer()
			.append("/help/")
			.append(BackupSetActions.getCurrentLanguage())
			.append("/")
			.append(fileName).toString();

		URL url = getClass().getResource(helpResource);

		if (url == null)
		{
			System.out.println("[JMainFrame][showHelpPanel] Resource not found: " + helpResource);
			return;
		}

		// One help panel is reused and cleared between topics.
		if (helpPanel == null)
		{
			helpPanel = new JHelpPanel(this);
		}
		else
		{
			helpPanel.clear();
		}

		addPanel(helpPanel, LAYER_HELP);

		try {
			helpPanel.setContent(url.toString());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/** Show the login panel of the current edition
	 **/
	private void showLoginPanel(boolean refreshOnLogin)
	{
		String projectName = ProjectHolder.getProjectConstants().getProductCode();

		if ( "cbh".equals(projectName) )
			JHomeEditionLoginPanel.showLogin(this, refreshOnLogin);
		else
			JLoginPanel.checkPassword(this, refreshOnLogin);
	}

	public void refreshComponents()
	{
		ArrayList backupsets = BackupSetActions.getBackupSets();
		// With no backup sets, a quick start wizard is created and closed at once.
		if (backupsets == null || backupsets.isEmpty())
		{
			new JQuickStartWizard(this).close();
		}
	}

	public static void handleExceptionDefault(ComponentController compCtrl, LicenseException ex)
	{
		handleException(compCtrl, AppResources.getDefaultColor(), ex);
	}

	public static void handleException(ComponentController compCtrl, Color color, LicenseException ex)
	{
		JMainPanel mainPanel = null;
		JMainFrame mainFrame = null;

		if (compCtrl instanceof JMainFrame)
		{
			mainFrame = (JMainFrame) compCtrl;
			mainPanel = mainFrame.mainPanel;
		}

		// Without a main frame and main panel, every license exception falls back to a plain
		// colored message.
		if (mainFrame == null || mainPanel == null)
		{
			JMainPanel.showColoredMessage(compCtrl, color, 0, ex.getMessage());
			return;
		}

		// handle possible error occurred
		if (ex instanceof LicenseInvalidException)
		{
			mainPanel.showChooseOfflineTrial(compCtrl, ex.getMessage());
			return;
		}
		else if (ex instanceof LicenseStateException)
		{
			mainPanel.showSystemTimeNotSynced(compCtrl);
			return;
		}
		else if (ex instanceof LicenseActivationException)
		{
			mainPanel.showLicenseExpired(compCtrl, ex.getLicense());
			return;
		}
		else if (ex instanceof LicenseFormatException)
		{
			mainFrame.exitMessagePanel.reportError(0, ex.getMessage());
			return;
		}
		else if (ex instanceof LicenseServerException)
		{
			mainFrame.exitMessagePanel.reportError(0, ex.getMessage());
			return;
		}
		else if (ex instanceof RequestFailure)
		{
			mainFrame.exitMessagePanel.reportError(0, ex.getMessage());
			return;
		}
		else if (ex instanceof ModuleUsageException)
		{
			// Get the user profile of the current project
			UserProfile userProfile = null;
			com.ixdaria.obc.core.ProjectInfo projInfo = ProjectHolder.getProjectInfo();

			if (projInfo != null)
			{
				userProfile = projInfo.getProfile();
			}

			// A missing profile is treated as fatal here, since the last-shown time cannot be read
			// or stored.
			if (userProfile == null)
				throw new RuntimeException("[JMainFrame.handleLicenseExpt] UserProfile cannot be null.");

			// Get the current time
			long now = System.currentTimeMillis();

			// Check if one day has passed since the last show time
			if (now - userProfile.getLastShowingLicenseViolationTime() > 86400000L)
			{
				ModuleUsageException moduleUsageExpt = (ModuleUsageException) ex;

				String msg = moduleUsageExpt.getMessage();
				moduleUsageExpt.markShown();

				mainPanel.showLicenseViolation(compCtrl, msg, moduleUsageExpt.getModuleUsages());

				// Reset the last show time to current time
				userProfile.setLastShowingLicenseViolationTime(now);

				// A failed save is ignored; the dialog may then appear again on the next start.
				try {
					// Save the user profile
					userProfile.save();
				}
				catch(Exception e)
				{
				}
			}
			return;
		}
		else if (ex instanceof LicenseGraceException)
		{
			// A retryable grace exception leads to contact-us; any other grace exception offers a
			// grace extension.
			if (((LicenseGraceException) ex).isRetryable())
			{
				mainPanel.showContactUs(compCtrl);
			}
			else
			{
				mainPanel.showExtendGracePeriod(compCtrl);
			}
			return;
		}

		JMainPanel.showColoredMessage(compCtrl, color, 0, ex.getMessage());
	}

	/**
	 * These methods map each ComponentController call to a fixed layer; a layer's name, not the
	 * method name, decides the stacking order.
	 */
	public void removeComponent(Component component) 
	{
		this.addPanel(component, LAYER_OVERLAY);
	}

	public void enableComponent(Component component) 
	{
		this.addPanel(component, LAYER_DIALOG);
	}
	
	public void disableComponent(Component component) 
	{
		this.addPanel(component, new Integer(LAYER_MESSAGE.intValue()));
	}
	
	public void showComponent(Component component) 
	{
		this.addPanel(component, LAYER_WIZARD);
	}

	public void hideComponent(Component component) 
	{
		this.addComponentAt(component, 0);
	}

	/**
	 * level is added to 310, so a level of 90 or more reaches or passes the help layer at 400.
	 */
	public void addComponentAt(Component component, int level) 
	{
		this.addPanel(component, new Integer(LAYER_OFFSET_BASE.intValue() + level));
	}

	public void setVisible(boolean isVisible)
	{
		if (isVisible)
		{
			// The compact mode uses a fixed 770x700 content size; otherwise the window is sized
			// against the screen with 1024x768 as the requested size.
			if (EnvironmentFlags.compactWindow)
			{
				this.getContentPane().setPreferredSize(new Dimension(770, 700));

				pack();
			}
			else
			{
				BackupSetActions.sizeWindowToScreen(this, 1024, 768);
			}

			BackupSetActions.centerWindow(this);
		}

		super.setVisible(isVisible);
	}

	public final JMainPanel getMainPanel()
	{
		return this.mainPanel;
	}

	public static class JExitMessagePanel extends JMessagePanel
	{
		private final JMainFrame mainFrame;

		public JExitMessagePanel(JMainFrame mainFrame, ComponentController cc)
		{
			super(cc);

			this.mainFrame = mainFrame;
		}

		@Override
		protected JMaskPanel createMaskPanel()
		{
			return new JExitMessageMaskPanel(this);
		}

		@Override
		protected void onOk() 
		{
			mainFrame.exitApplication();
		}
		
		@Override
		public void showMessage(int messageType, String message, boolean showCancel)
		{
			okButton.setButtonText(UIResources.resources.getMessage("OK"));
			cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));

			super.showMessage(messageType, message, showCancel);
		}

		// Mask panel type that marks the exit message as shown in the layered pane
		public static class JExitMessageMaskPanel extends JMaskPanel
		{

			protected JExitMessageMaskPanel(JExitMessagePanel panel)
			{
				super(panel);
			}
			
		}
	}
}
