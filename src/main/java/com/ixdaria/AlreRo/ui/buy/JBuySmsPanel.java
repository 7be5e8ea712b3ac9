/*
 * Lets the user buy a license by email in two steps: write a purchase request file into a chosen
 * folder, then pick the activation file received back and apply it. The generate button starts a
 * background thread that exports the request through the license manager and, on success, loops on
 * an activation-file dialog until a license is applied, a usage-limit error is reported, or the
 * user cancels. Applied licenses reach listeners registered through applyLicense, and the wizard
 * is restarted afterwards. initialize must run before the button is used, since it sets the
 * license manager and the wizard panel that the thread relies on.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.License;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.LicenseMessages;
import com.alrero.backup.ModuleUsageException;
import com.alrero.backup.YesNoAnswer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * This class is used to display the content of Buy through email
 */
@SuppressWarnings("java:S110")
public class JBuySmsPanel extends JPanel implements UIConstants
{
	/**
	 * Set by initManager from the current project; null until initialize runs.
	 */
	private LicenseManager2 licenseManager;
	private ComponentController parentFrame;
	/**
	 * Passed on to the activation-file dialog each time it is shown.
	 */
	private boolean activateOnShow = false;
	
	private JBuySmsWizardPanel wizardPanel;
	private JRequestLicenseActivationFilePanel activationFilePanel;
	
	/**
	 * Receives the License once activation succeeds or hits the installation limit.
	 */
	private ResultListenerList licenseHandler = new ResultListenerList();
	
	public JBuySmsPanel(ComponentController parentFrame)
	{
		super();
		this.parentFrame = parentFrame;
		initUI();
	}
	
	
	
	
	private JPanel jBuySmsPanel;
	private JSectionTitleLabel titleLabel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel contentPanel;
		private JFixedWidthPanel fixedWidthPanel;
		private JIxdariaTextParagraph instructionParagraph;
		private JFilePathItem filePathItem;
		private JIxdariaButton generateButton;
	
	private void initUI()
	{
		try
		{
			jBuySmsPanel = new JPanel();
			titleLabel = new JSectionTitleLabel();
			scrollPane = new JIxdariaScrollPane();
			contentPanel = new JIxdariaScrollablePanel();
				fixedWidthPanel = new JFixedWidthPanel();
				instructionParagraph = new JIxdariaTextParagraph();
				filePathItem = new JFilePathItem();
				// Clicks hand off to a new thread, so the export and the activation prompt that
				// follows run off the event thread.
				generateButton = new JIxdariaButton() {
					@Override
					public final void onClick(MouseEvent evt)
					{
						JBuySmsPanel.this.startGenerateThread();
					}
				};
			
			setOpaque(false);
			setLayout(new BorderLayout());
			
				jBuySmsPanel.setOpaque(false);
				jBuySmsPanel.setLayout(new BorderLayout());
					titleLabel.setBorder(BorderFactory.createEmptyBorder(34, 0, 41, 0));
					titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
					titleLabel.setText("Buy through email");
					titleLabel.setForegroundColor(BUY_SECTION_COLOR);
					jBuySmsPanel.add(titleLabel, BorderLayout.NORTH);
					
					scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
						contentPanel.setBorder(BorderFactory.createEmptyBorder());
						contentPanel.setLayout(new java.awt.GridBagLayout());
							fixedWidthPanel.setLayout(new java.awt.GridBagLayout());
								
								instructionParagraph.setText("Generate purchase request file \"request.olr\" on this computer.");
								instructionParagraph.setAutoscrolls(false);
								instructionParagraph.setRequestFocusEnabled(false);
								GridBagConstraints cInstructionParagraph = new GridBagConstraints();
								cInstructionParagraph.gridx = 0;
								cInstructionParagraph.gridy = 1;
								cInstructionParagraph.fill = GridBagConstraints.HORIZONTAL;
								cInstructionParagraph.anchor = GridBagConstraints.FIRST_LINE_START;
								cInstructionParagraph.weightx = 1.0;
							fixedWidthPanel.add(instructionParagraph, cInstructionParagraph);
								
								filePathItem.setBorder(BorderFactory.createEmptyBorder(5, 1, 1, 1));
								GridBagConstraints cFileChooserLabel = new GridBagConstraints();
								cFileChooserLabel.gridx = 0;
								cFileChooserLabel.gridy = 2;
								cFileChooserLabel.anchor = GridBagConstraints.FIRST_LINE_START;
							fixedWidthPanel.add(filePathItem, cFileChooserLabel);
								
								generateButton.setBorder(BorderFactory.createEmptyBorder(15,0,0,0));
								generateButton.setButtonText("Generate file");
								GridBagConstraints cRequestButton = new GridBagConstraints();
								cRequestButton.gridx = 0;
								cRequestButton.gridy = 3;
								cRequestButton.anchor = GridBagConstraints.FIRST_LINE_START;
							fixedWidthPanel.add(generateButton, cRequestButton);
							
							// No anchor and no horizontal fill, so the fixed-width panel stays
							// centered in the spare width and stretches only in height.
							GridBagConstraints cPanel = new GridBagConstraints();
							cPanel.fill = GridBagConstraints.VERTICAL;
							cPanel.weightx = 1.0;
							cPanel.weighty = 1.0;
						contentPanel.add(fixedWidthPanel, cPanel);
						
						scrollPane.setViewportView(contentPanel);
					jBuySmsPanel.add(scrollPane, BorderLayout.CENTER);
					
				add(jBuySmsPanel, BorderLayout.CENTER);
				
				// new File("") resolves to the process working directory, which becomes the
				// default target folder.
				filePathItem.setPath(new java.io.File("").getAbsolutePath());
			
			// Replaces the hard-coded texts set above with localized ones; the instruction message
			// is filled in with the request file name.
			refreshResources();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void refreshResources()
	{
		titleLabel.setText(UIResources.resources.getMessage("BUY_THROUGH_EMAIL"));
		
		generateButton.setButtonText(UIResources.resources.getMessage("GENERATE_FILE"));
		
		instructionParagraph.setText(UIResources.resources.getMessage("GENERATE_PURCHASE_REQUEST_FILE_ON_THIS_COMPUTER_MSG",  
				LicenseMessages.REQUEST_FILE_NAME));
		
		filePathItem.resetTitle();
	}
	
	// generates the request file in the background so the UI stays responsive
	private void startGenerateThread()
	{
		new Thread()
		{
			@Override
			public final void run()
			{
				try
				{
					generateRequestFile();
				}
				catch (Throwable t)
				{
					// Errors from generateRequestFile arrive already turned into a localized
					// message, which is shown in the wizard.
					wizardPanel.reportError(0, t.getMessage());
				}
			}
		}.start();
	}
	
	/**
	 * Synchronized on this panel, so a thread started by a second click waits until the running
	 * export and activation loop end.
	 */
	private synchronized void generateRequestFile()
		throws Exception
	{
		String requestFileName = LicenseMessages.REQUEST_FILE_NAME;
		String directory = filePathItem.getPath();
		File requestFile = new File(directory, requestFileName);
		String requestFilePath = requestFile.getAbsolutePath();
		try
		{
			licenseManager.exportLicenseFile(requestFile);
			
			// The export is checked by looking for the file afterwards; a missing file becomes an
			// error that the catch below rewraps.
			if (FileUtil.exists(requestFile))
			{
				wizardPanel.showMessage(1, 
						UIResources.resources.getMessage("SUCCESS_TO_GENERATE_PURCHASE_REQ_FILE_MSG",
								requestFilePath),
						true);
				
				// prompt to select apply license activation file
				showActivationFile(directory);
			}
			else
			{
				throw new Exception(UIResources.resources.getMessage("PATH_DOES_NOT_EXIST_MSG",
						requestFilePath));
			}
		}
		catch (Exception e)
		{
			// Every failure, including the missing-file one thrown above, is rethrown with the
			// request path; the reason is added only when the original message is non-empty.
			String errorMsg = null;
			String reason = e.getMessage();
			if (reason != null && !"".equals(reason))
			{
				errorMsg = UIResources.resources.getMessage("FAIL_TO_GENERATE_PURCHASE_REQ_FILE_WITH_REASON_MSG",
						requestFilePath, reason);
			}
			else
			{
				errorMsg = UIResources.resources.getMessage("FAIL_TO_GENERATE_PURCHASE_REQ_FILE_MSG",
						requestFilePath);
			}
			
			throw new Exception(errorMsg);
		}
	}
	
	/**
	 * Show dialog for user to select where the activation file is
	 */
	private void showActivationFile(String defaultDirectory)
	{
		// Repeats until an activation succeeds, a ModuleUsageException ends it, or the dialog
		// result is not YES; a null license or any other error shows the invalid-file message and
		// asks again.
		while (true)
		{
			// prompt to select apply license activation file
			if (this.activationFilePanel == null)
			{
				// The dialog panel is built once with the customer name and reused; on later
				// rounds only its path is cleared.
				activationFilePanel = new JRequestLicenseActivationFilePanel(wizardPanel, licenseManager.getCustomerName());
			}
			else
			{
				activationFilePanel.clearFilePath();
			}
			
			final JRequestLicenseActivationFilePanel panel = activationFilePanel;
			panel.updateFilePath(defaultDirectory, activateOnShow);
			if (panel.getDialogResult() == YesNoAnswer.YES)
			{
				String licenseActivationFilePath = panel.getFilePath();
				try
				{
                    License license = licenseManager.activateFromFile(licenseActivationFilePath);
                    if (license != null)
                    {
                        wizardPanel.showMessage(1,
                            UIResources.resources.getMessage("LICENSE_KEY_IMPORTED_SUCCESSFULLY_MSG"), true);
                        licenseHandler.fireResult(license);
                        refreshWizard();
                        break;
                    }
				}
				catch(ModuleUsageException me)
				{
					// The key was accepted but hit its installation limit; listeners still get the
					// license carried by the exception, and the popup is shown only when the
					// parent is the main frame.
					License license = me.getLicense();
					if (parentFrame instanceof JMainFrame)
					{
						((JMainFrame)parentFrame).getMainPanel().showPopupMessage(
							parentFrame, BUY_SECTION_COLOR, UIResources.resources.getMessage("THE_MAX_ALLOWED_INSTALLATIONS_FOR_THIS_LICENSE_KEY_REACHED_MSG"));
					}
					licenseHandler.fireResult(license);
					refreshWizard();
					break;
				}
                catch(Throwable t)
                {
                    //Ignore this exception
                }
				
				// prompt to select a valid activation file
				this.wizardPanel.showMessage(0,
						UIResources.resources.getMessage("INVALID_LICENSE_FILE_MSG"), true);
			}
			else
			{
				// user cancel the select dialog
				break;
			}
		}
	}
	
	/**
	 * Must be called before the panel is used: it fails with a RuntimeException when no license
	 * manager is available, and creates the wizard only on the first call.
	 */
	public final void initialize(boolean activateOnShow)
	{
		this.initManager();
		this.activateOnShow = activateOnShow;
		
		if (this.wizardPanel == null)
		{
			this.wizardPanel = new JBuySmsWizardPanel(parentFrame, this);
		}
		
		this.wizardPanel.close();
	}
	
	private void refreshWizard()
	{
		if (this.wizardPanel != null)
		{
			this.wizardPanel.restartWizard();
		}
	}
	
	private void initManager()
	{
		ProjectInfo info = ProjectHolder.getProjectInfo();
		try
		{
			// If getLicenseManager throws, the field is not assigned and keeps its earlier value;
			// it becomes null only when there is no project info.
			licenseManager = (info != null ? info.getLicenseManager() : null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (licenseManager == null)
		{
			throw new RuntimeException("[JBuySmsPanel.initManager] Cannot retrieve license manager.");
		}
	}
	
	/**
	 * Wizard frame around this panel with Back and OK hidden, Help removed and Cancel relabelled
	 * Close; execute does nothing because the panel's own button drives the work.
	 */
	public class JBuySmsWizardPanel extends JWizardBasePanel
	{
		public JBuySmsWizardPanel(ComponentController componentController, JPanel contentPanel)
		{
			super(componentController);
			this.setSectionColor(BUY_SECTION_COLOR);
			
			try
			{
				this.previousButton.setVisible(false);
				this.okButton.setVisible(false);
				this.jNavigationButtonPanel.remove(helpButton);
				
				cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			this.setContentPanel(contentPanel);
		}
		
		/**
		 * Restarting is done by running the cancel handler of the base wizard.
		 */
		public final void restartWizard()
		{
			onCancel();
		}
		
		protected final void execute()
		{
			// nothing to do here, the content panel has its own button
		}
	}
	
	/**
	 * Adds the listener to the list that showActivationFile fires with each applied license.
	 */
	public final void applyLicense(ResultEventListener event)
	{
		this.licenseHandler.addListener(event);
	}
}
