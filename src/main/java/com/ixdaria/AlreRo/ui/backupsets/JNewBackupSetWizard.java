/*
 * Runs a wizard that creates a new backup set, showing one page per step: general settings,
 * source, schedule, destination, encryption, Windows user authentication, and a final page. The
 * integer step field is the shared cursor. execute saves the current page through advanceStep on a
 * new thread, then skips the steps that do not apply, and onPrevious walks back using the same
 * skip rules. showStep builds each page on its first visit and installs it, and updateButtons
 * relabels the controls for that step. Reaching step 7 hands the set to the callback, a further OK
 * runs the backup and detaches the set from every page, and getKey turns the set type and step
 * into a help page name for onHelp.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.Keyed;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JNewBackupSetWizard extends JWizardBasePanel implements Keyed {
	// Markers
	private int step = 1;

	// Panels of the Backup Set Wizard
	private JBSetGeneralPanel generalPanel;                     // 1 of 7
	private JBSetSourcePanel sourcePanel;                       // 2 of 7 (skipped for System State Backup)
	private JBSetSchedulePanel schedulePanel;                   // 3 of 7 (enabled if feature enabled)
	private JBSetDestinationPanel destinationPanel;             // 4 of 7
	private JBSetCreateEncryptionPanel encryptionPanel;         // 5 of 7
	private JBSetWindowsUserAuthenticationPanel windowsUserAuthenticationPanel; // 6 of 7
	private JBSetCreateCongratulationPanel congratulationPanel; // 7 of 7

	/**
	 * The one set being edited; pages receive this reference through setBackupSet when loaded, and
	 * notifyListener detaches it from them at the end.
	 */
	private BackupSet backupSet;

	// Others
	private QuickStartCallback wizardListener = null;

	/**
	 * The last page installed through setBackupSet's sibling setBasicPanel, so setControlsEnabled
	 * can toggle it with the buttons; steps 5 to 7 are installed directly and leave this field on
	 * the last basic page shown.
	 */
	private JBSetBasicPanel basicPanel = null;

	/**
	 * Controls are disabled while step 1 is built and loaded so no button acts on a half-built
	 * page, then re-enabled and labelled for step 1.
	 */
	public JNewBackupSetWizard(ComponentController listener, QuickStartCallback wizardListener) {
		super(listener);

		this.wizardListener = wizardListener;

		// Create new Backup Set instance
		backupSet = BackupSetActions.createUiBackupSet("FILE", null, wizardListener.getBackupSets());

		setControlsEnabled(false);
		step = 1;
		showStep(step, true); // Load the first step
		setControlsEnabled(true);
		updateButtons(step);
	}

	/**
	 * Publishes the help page name for the current type and step as the controller's status; with
	 * no controller it does nothing, and it may pass null when getKey finds no page.
	 */
	protected final void onHelp() {
		if (listener == null) {
			return;
		}
		String key = getKey();
		listener.setStatus(key);
	}

	/**
	 * Joins a per-type prefix, a per-step suffix and ".html"; for example type "MySQL" at step 4
	 * gives "BS_Create_MySQL_Dest.html". The type is trimmed first, so " FILE " matches FILE.
	 * Returns null for a blank type, for ShadowProtect Bare Metal, for any type not listed, and at
	 * step 7 for every type because no branch covers step 7. Throws when no set exists.
	 */
	public final String getKey() {
		if (backupSet == null) {
			throw new RuntimeException("[JNewBackupSetWizard.getHtmlHelp] BackupSet not defined.");
		}

		String type = null;
		if (backupSet != null) {
			type = backupSet.getType();
		}
		if (type == null || "".equals(type.trim())) {
			return null;
		}

		String bstype = type.trim();
		if ("FILE".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_File" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_File_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_File_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_File_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_File_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_File_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Lotus Domino".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_IBMDomino" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_IBMDomino_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_IBMDomino_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_IBMDomino_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_IBMDomino_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_IBMDomino_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Lotus Notes".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_IBMNotes" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_IBMNotes_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_IBMNotes_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_IBMNotes_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_IBMNotes_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_IBMNotes_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Microsoft Exchange Server".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSExchange" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSExchange_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSExchange_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSExchange_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSExchange_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSExchange_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Microsoft Exchange Mail".equals(bstype) || "Microsoft Exchange Mail (MAPI)".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSExchangeMail" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSExchangeMail_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSExchangeMail_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSExchangeMail_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSExchangeMail_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSExchangeMail_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Microsoft SQL Server".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSSQL" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSSQL_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSSQL_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSSQL_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSSQL_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSSQL_WinUserAuthen" + "." + "html";
			}
		}
		else if ("MySQL".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MySQL" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MySQL_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MySQL_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MySQL_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MySQL_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MySQL_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Microsoft Windows Virtualization".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSHyper-V" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSHyper-V_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSHyper-V_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSHyper-V_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSHyper-V_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSHyper-V_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Microsoft Windows System Backup".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSWinSystem" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSWinSystem_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSWinSystem_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSWinSystem_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSWinSystem_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSWinSystem_WinUserAuthen" + "." + "html";
			}
		}
		else if ("Oracle Database Server".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_Oracle" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_Oracle_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_Oracle_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_Oracle_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_Oracle_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_Oracle_WinUserAuthen" + "." + "html";
			}
		}
		else if ("System State".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_MSWinSystemState" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_MSWinSystemState_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_MSWinSystemState_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_MSWinSystemState_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_MSWinSystemState_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_MSWinSystemState_WinUserAuthen" + "." + "html";
			}
		}
		else if ("ShadowProtect Bare Metal".equals(bstype)) {
			// No help pages for this type
		}
		else if ("VMware Virtualization".equals(bstype)) {
			if (step == 1) {
				return "BS_Create_VMware" + "." + "html";
			}
			else if (step == 2) {
				return "BS_Create_VMware_Source" + "." + "html";
			}
			else if (step == 3) {
				return "BS_Create_VMware_Schedule" + "." + "html";
			}
			else if (step == 4) {
				return "BS_Create_VMware_Dest" + "." + "html";
			}
			else if (step == 5) {
				return "BS_Create_VMware_Encryption" + "." + "html";
			}
			else if (step == 6) {
				return "BS_Create_VMware_WinUserAuthen" + "." + "html";
			}
		}

		return null;
	}

	/**
	 * Dropping the panel makes showStep build a new one on the next visit to step 2, and
	 * deselectAll clears the set's selections so choices made for a different application type do
	 * not carry over.
	 */
	private void resetSourcePanel() {
		sourcePanel = null;
		if (backupSet != null) {
			backupSet.deselectAll();
		}
	}

	/**
	 * Saves the current page into the set, then moves forward and applies the skip rules in
	 * ascending order so one move can pass several steps. For example, a System State set with
	 * scheduling disabled goes from 1 to 2 (skipped) to 3 (skipped) and lands on 4. Synchronized
	 * because execute calls it from a new thread on each click, so two quick clicks run one after
	 * the other instead of both reading the same step.
	 */
	protected final synchronized void advanceStep() throws Exception {
		AbstractApplicationSettings oldAppSettings = null;
		// must get previous app settings befor performing general panel save at this point, other wise
		// would have detect changed when previous app settings is null
		if (backupSet != null && step == 1) { // general panel
			// get old app settings before save in case there is a change to it in generalPanel.save
			oldAppSettings = backupSet.getApplicationSettings() == null ? null : backupSet.getApplicationSettings().createDefault();
		}

		// Each case writes that page's fields into the shared set; step 7 has no case, and execute
		// never calls this method at step 7.
		switch (step) {
			case 1:
				generalPanel.save();
				break;
			case 2:
				sourcePanel.save();
				break;
			case 3:
				schedulePanel.save();
				break;
			case 4:
				destinationPanel.save();
				break;
			case 5:
				// A false result leaves the wizard on step 5 without moving; it happens when the
				// encryption page was never built or when a setter threw, the latter already
				// reported to the user.
				if (!saveEncryptionSettings()) {
					return;
				}
				break;
			case 6:
				windowsUserAuthenticationPanel.save();
				break;
		}

		// Advance 1 step
		step++;

		// The checks for 2, 3 and 6 must stay in this ascending order so a skip from one lands
		// where the next check can skip again.
		if (step == 2) {
			// Skip the Source panel if the Backup Set Type is "System State"
			if ("System State".equals(backupSet.getType())) {
				step++;
			}
			else {
				// check if different source app type is selected before proceeding to source panel
				if (sourcePanel != null && (oldAppSettings == null || !oldAppSettings.equals(backupSet.getApplicationSettings()))) {
					resetSourcePanel();
				}
			}
		}

		// When scheduling is disabled, step 3 is never shown in either direction.
		if (step == 3) {
			if (!ProjectInfo.getConstant().isSchedulingEnabled()) {
				// Skip the Schedule Panel
				step++;
			}
		}

		// Step 6 is shown only when the environment is not restricted, scheduling is enabled, and
		// the set both runs its schedule on this computer and requires Windows authentication; any
		// one failing condition moves the wizard on to 7.
		if (step == 6) {
			if (EnvironmentFlags.restricted || !ProjectInfo.getConstant().isSchedulingEnabled() || !backupSet.isRunScheduleOnThisComputer() || !backupSet.isWinAuthenCompulsory()) {
				// Skip the Windows System and User Authentication Panel
				step++;
			}
		}

		if (step > 7) {
			step = 7; // This step must be the end of the wizard
		}

		// load the next step from the current step
		showStep(step, true);
		updateButtons(step);
	}

	/**
	 * Walks back with the same rules in descending order 6, 3, 2 so chained skips unwind. For
	 * example, from 4 with scheduling disabled and a System State set, 3 is skipped, then 2,
	 * landing on 1. Nothing is saved, so edits on the page being left are not written to the set.
	 */
	private synchronized void retreatStep() {
		// Decrement the Step
		step--;

		if (step == 6) {
			if (EnvironmentFlags.restricted || !ProjectInfo.getConstant().isSchedulingEnabled() || !backupSet.isRunScheduleOnThisComputer() || !backupSet.isWinAuthenCompulsory()) {
				// Skip Step 6 by retreat another step
				step--;
			}
		}

		if (step == 3) {
			if (!ProjectInfo.getConstant().isSchedulingEnabled()) {
				// Skip the Schedule Panel
				step--;
			}
		}

		if (step == 2) {
			// Skip the Source panel if the Backup Set Type is "System State"
			if ("System State".equals(backupSet.getType())) {
				step--;
			}
		}

		// Check
		if (step <= 0) {
			step = 1; // This step must be the start of the wizard
		}

		showStep(step, false);
		updateButtons(step);
	}

	/**
	 * Builds the page for the step on its first visit and installs it. loadFlag true pushes the
	 * set into pages 1, 3, 4 and 7, while retreatStep passes false so those pages keep what they
	 * show. Returns false for a step outside 1 to 7, and re-enables controls in finally even when
	 * a page throws.
	 */
	private boolean showStep(int step, boolean loadFlag) {
		setControlsEnabled(false);

		try {
			switch (step) {
				case 1:

					// Create the layout if it does not exist
					if (generalPanel == null) {
						generalPanel = new JBSetGeneralPanel(listener, wizardListener);
						generalPanel.buildLayout();
						generalPanel.addListener(new WizardBackupSetListener(this));
					}

					// Load the layout
					if (loadFlag) {
						generalPanel.setBackupSet(backupSet);
					}

					setBasicPanel(generalPanel);

					break;

				case 2:

					// The page is rebuilt from the current set when absent or when isUnchanged
					// reports true, so an untouched page is recreated on each visit while an
					// edited one is kept; loadFlag is not used here.
					if (sourcePanel == null || sourcePanel.isUnchanged()) {
						sourcePanel = JBSetSourcePanel.createPanel(listener, backupSet);
						sourcePanel.setOpaque(true);
						sourcePanel.setBackground(bgColor);
						sourcePanel.showBackupSourceSection();
						sourcePanel.setBackupSet(backupSet);
						sourcePanel.runWithProgress();
					}

					setBasicPanel(sourcePanel);

					break;

				case 3:

					// Create the layout if it does not exist
					if (schedulePanel == null) {
						schedulePanel = new JBSetSchedulePanel(listener, wizardListener);
						schedulePanel.setOpaque(true);
						schedulePanel.setBackground(bgColor);
						schedulePanel.buildLayout();
					}

					// Load the layout
					if (loadFlag) {
						schedulePanel.setBackupSet(backupSet);
					}

					setBasicPanel(schedulePanel);

					break;

				case 4:

					// Create the layout if it does not exist
					if (destinationPanel == null) {
						destinationPanel = new JBSetDestinationPanel(listener, wizardListener);
						destinationPanel.setOpaque(true);
						destinationPanel.setBackground(bgColor);
						destinationPanel.buildLayout();
					}

					// Load the layout
					if (loadFlag) {
						destinationPanel.setBackupSet(backupSet);
					}

					setBasicPanel(destinationPanel);

					break;

				case 5:

					// Create the layout if it does not exist
					if (encryptionPanel == null) {
						encryptionPanel = new JBSetCreateEncryptionPanel();
						encryptionPanel.setOpaque(true);
						encryptionPanel.setBackground(bgColor);
					}

					// Pages from step 5 on go through setContentPanel directly, so they do not
					// become basicPanel and get no 34-pixel top border.
					setContentPanel(encryptionPanel);

					break;

				case 6:

					if (windowsUserAuthenticationPanel == null) {
						windowsUserAuthenticationPanel = new JBSetWindowsUserAuthenticationPanel(listener);
						windowsUserAuthenticationPanel.setOpaque(true);
						windowsUserAuthenticationPanel.setBackground(bgColor);
						windowsUserAuthenticationPanel.showWithTitle();
					}

					// Unlike most pages, this one receives the set on every visit whatever
					// loadFlag says, with its border cleared and its title label not hidden.
					windowsUserAuthenticationPanel.setBackupSet(backupSet);
					windowsUserAuthenticationPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
					windowsUserAuthenticationPanel.hideTitleLabel(false);

					setContentPanel(windowsUserAuthenticationPanel);

					break;

				case 7:

					// Create the layout if it does not exist
					if (congratulationPanel == null) {
						congratulationPanel = new JBSetCreateCongratulationPanel();
						congratulationPanel.setOpaque(true);
						congratulationPanel.setBackground(bgColor);
					}

					// Load the layout
					if (loadFlag) {
						congratulationPanel.setBackupSet(backupSet);
					}

					setContentPanel(congratulationPanel);

					// Hands the callback the result of clone_3 each time step 7 is shown;
					// updateButtons hides Previous there, so the user cannot go back and re-enter
					// step 7.
					wizardListener.addBackupSet(backupSet.clone_3());

					break;
				default:
					return false;
			}
		}
		finally {
			setControlsEnabled(true);
		}
		return true;
	}

	/**
	 * Replaces only the reference; pages already loaded keep the previous set until showStep loads
	 * them again.
	 */
	protected final void setBackupSet(BackupSet backupSet) {
		this.backupSet = backupSet;
	}

	/**
	 * Save the changes into the {@link EncryptionSettings} in the memory.
	 */
	private boolean saveEncryptionSettings() throws Exception {
		if (encryptionPanel == null) {
			return false;
		}

		CryptoConfig config = encryptionPanel.getEncryptionConfig();
		try {
			backupSet.getEncryptionSettings().setAlgorithm(config.getCipherName());
			backupSet.getEncryptionSettings().setMode(config.getMode());
			backupSet.getEncryptionSettings().setKey(config.getKey());
			backupSet.getEncryptionSettings().setKeyLength(config.getKeySize());
		}
		catch (Throwable t) {
			t.printStackTrace();
			reportError(0, t.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Step 1 hides Previous because nothing comes before it. Step 7 hides Previous and Help and
	 * relabels OK and Cancel to BACKUP_NOW and CLOSE, matching execute's step 7 branch; every
	 * other step shows both buttons with NEXT and CANCEL.
	 */
	private void updateButtons(int step) {
		switch (step) {
			case 1:
				previousButton.setVisible(false);
				helpButton.setVisible(true);
				okButton.setButtonText(UIResources.resources.getMessage("NEXT"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
				break;

			case 7:
				previousButton.setVisible(false);
				helpButton.setVisible(false);
				okButton.setButtonText(UIResources.resources.getMessage("BACKUP_NOW"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
				break;

			default:
				previousButton.setVisible(true);
				helpButton.setVisible(true);
				okButton.setButtonText(UIResources.resources.getMessage("NEXT"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
				break;
		}
	}

	/**
	 * Extends enabling to the wizard's four buttons and the current basic page as well as the
	 * component itself.
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		setControlsEnabled(enable);
	}

	protected final void setControlsEnabled(boolean enable) {
		previousButton.setEnabled(enable);
		okButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
		helpButton.setEnabled(enable);

		if (basicPanel != null) {
			basicPanel.setEnabled(enable);
		}
	}

	/**
	 * Records the page for setControlsEnabled and adds a 34-pixel top empty border; the cast
	 * throws ClassCastException if the page is not a JPanel.
	 */
	private void setBasicPanel(JBSetBasicPanel basicPanel) {
		this.basicPanel = basicPanel;

		// offset the spacing
		this.basicPanel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0, 0));

		setContentPanel((JPanel) basicPanel);
	}

	/**
	 * Does nothing at step 1; every other step goes back through retreatStep.
	 */
	protected final void onPrevious() {
		switch (step) {
			case 1:
				return;
			default:
				retreatStep();
		}
	}

	/**
	 * At step 7 the backup is started on the calling thread, and then notifyListener releases the
	 * pages. Other steps advance on a new thread with the controls disabled meanwhile, and any
	 * failure is reported with its message and code 0.
	 */
	protected final void execute() throws Exception {
		switch (step) {
			case 7:
				JBackupWizardPanel.runBackupDirectly(listener, backupSet, getSectionColor());
				notifyListener();
				break;
			default:
				new Thread() {
					public final void run() {
						setControlsEnabled(false);
						try {
							advanceStep();
						}
						catch (Throwable t) {
							reportError(0, t.getMessage());
						}
						finally {
							setControlsEnabled(true);
						}
					}
				}.start();
				break;
		}
	}

	/**
	 * Detaches the set from every page that was built and forgets basicPanel before the superclass
	 * notification; the encryption page is left out because it never receives the set.
	 */
	protected final void notifyListener() {

		// Release all the panels
		if (generalPanel != null) {
			generalPanel.setBackupSet((BackupSet) null);
		}

		if (sourcePanel != null) {
			sourcePanel.setBackupSet((BackupSet) null);
		}

		if (schedulePanel != null) {
			schedulePanel.setBackupSet((BackupSet) null);
		}

		if (destinationPanel != null) {
			destinationPanel.setBackupSet((BackupSet) null);
		}

		if (windowsUserAuthenticationPanel != null) {
			windowsUserAuthenticationPanel.setBackupSet(null);
		}

		if (congratulationPanel != null) {
			congratulationPanel.setBackupSet(null);
		}

		basicPanel = null;

		super.notifyListener();
	}

	/**
	 * The superclass cancel runs first, then the callback's onCancel2.
	 */
	@Override
	protected final void onCancel() {
		super.onCancel();

		wizardListener.onCancel2();
	}

	// Lets the general panel listener discard the source panel of the given wizard
	static void resetSourcePanelOf(JNewBackupSetWizard wizard) {
		wizard.resetSourcePanel();
	}
}
