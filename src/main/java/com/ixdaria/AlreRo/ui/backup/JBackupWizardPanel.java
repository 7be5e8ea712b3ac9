/*
 * Runs a three-step backup wizard: pick a backup set, set options, then show the running process.
 * Picking a set fires selectListener, which stores the set in backupSetModel and calls execute;
 * execute applies the current panel's options, validates the step and advances, all on a
 * background thread. The process step's close listener switches the message to Close, and closing
 * or dismissing during a run goes through runProcess to confirm cancellation. runBackupDirectly
 * jumps straight to step 3 by raising minStep.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.Keyed;
import com.alrero.backup.SetupStep;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBackupWizardPanel extends JWizardBasePanel implements Keyed {
	/**
	 * Lowest step goToStep will show: 1 normally, 3 when runBackupDirectly starts at the process
	 * step.
	 */
	private int minStep = 1;
	/**
	 * Step now shown: 0 before the first goToStep, and -1 briefly during close so the reset is not
	 * skipped.
	 */
	protected int step;
	private JBackupSelectBSetPanel selectPanel;
	private JBackupOptionPanel optionPanel;
	private JBackupProcessPanel processPanel;
	private BackupSetInfo backupSetModel;
	/**
	 * Set by launchBackup and handed to each new process panel; it stays null when no handler
	 * exists for the set.
	 */
	private BackupFileIndex bsetFile = null;

	private BackupSetListener selectListener = new BackupSetListener() {
		public final void onSelect(BackupSet bset) {
			JBackupWizardPanel.onBackupSetSelected(JBackupWizardPanel.this, bset);
		}
	};
	private CloseListener processListener = new CloseListener() {
		public final void onClose() {
			JBackupWizardPanel.closeWizard(JBackupWizardPanel.this);
		}
	};

	public JBackupWizardPanel(ComponentController listener) {
		super(listener);
		setSectionColor(BACKUP_SECTION_COLOR);

		// A failed message lookup is only printed, so construction still succeeds.
		try {
			okButton.setButtonText(UIResources.resources.getMessage("BACKUP"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps s into minStep..3 (0 becomes 1, 4 becomes 3), then does nothing if that step is
	 * already shown.
	 */
	protected final synchronized void goToStep(int s) {
		if (s < minStep) {
			s = minStep;
		} else if (s > 3) {
			s = 3;
		}

		if (s == step) {
			return;
		}

		switch (s) {
		case 1: // Backup Set
			// The select panel is built and loaded once and kept until close clears it.
			if (selectPanel == null) {
				selectPanel = new JBackupSelectBSetPanel(listener);
				selectPanel.setSelectionListener(selectListener);
				selectPanel.loadBackupSets();
			}
			showPanel(selectPanel);
			break;

		case 2: // Backup options
			if (optionPanel == null) {
				optionPanel = new JBackupOptionPanel(listener);
			}
			// The option panel is reused but is given the current set each time, so it follows the
			// set chosen last.
			optionPanel.setBackupSet(backupSetModel.getBackupSet());
			showPanel(optionPanel);
			break;

		case 3: // Process
			// A new process panel is made on every entry, using bsetFile and the model filled in
			// by the earlier steps.
			processPanel = new JBackupProcessPanel(listener, bsetFile);
			processPanel.setListener(processListener);
			processPanel.setRunInfo(backupSetModel);
			processPanel.setSectionColor(getSectionColor());
			showPanel(processPanel);
			break;
		}

		// Step 1 hides OK because choosing a set advances on its own; step 3 hides both navigation
		// buttons while the run is shown.
		switch (s) {
		case 1:
			previousButton.setVisible(s != minStep);
			okButton.setVisible(false);
			showMessage("Close");
			break;

		case 2:
			previousButton.setVisible(s != minStep);
			okButton.setVisible(true);
			showMessage("Cancel");
			break;

		case 3:
			previousButton.setVisible(false);
			okButton.setVisible(false);
			showMessage("Cancel");
			break;
		}
		// Updated only after the panel and buttons change, so the equality check above compares
		// against the step actually shown.
		step = s;
	}

	private void setBackupSet(BackupSet set) {
		if (set == null) {
			throw new IllegalArgumentException("[JBackupWizardPanel.setSelectedBSet] bSet cannot be null.");
		}
		backupSetModel = new BackupSetInfo(set);
	}

	private void setDestinations(ArrayList<DestinationListItem> items) {
		backupSetModel.setItems(items);
	}

	/**
	 * Only step 2 has options to copy into the model; at other steps the model is left as is.
	 */
	protected final void applyOptions() {
		switch (step) {
		case 2:
			backupSetModel.setPath(optionPanel.getBackupType());
			backupSetModel.setMode(optionPanel.getMode());
			backupSetModel.setEnabled(optionPanel.getSettings());
			setDestinations(optionPanel.getDestinations());
			break;
		}
	}

	/**
	 * Step 1 prepares the backup through launchBackup; step 2 rejects an empty destination list,
	 * which stops execute from advancing.
	 */
	protected final void validateCurrentStep() throws Exception {
		switch (step) {
		case 1:
			launchBackup();
			break;

		case 2:
			ArrayList<DestinationListItem> items = backupSetModel.getItems();
			if (items.isEmpty()) {
				throw new Exception(UIResources.resources.getMessage("NO_DESTINATION_SELECTED_MSG"));
			}
			break;
		}
	}

	private void launchBackup() throws Exception {
		// Cleared first so a set without a handler leaves no file index from an earlier run.
		bsetFile = null;

		BackupSet bSet = backupSetModel == null ? null : backupSetModel.getBackupSet();
		BackupSetHandler handler = BackupSetHandler.createHandler(bSet);
		if (handler == null) {
			return;
		}

		handler.showItems(listener, getSectionColor(), SetupStep.START_BACKUP, bSet);

		bsetFile = BackupSetHandler.loadFileBackupSet(bSet);
	}

	protected final void setControlsEnabled(boolean enabled) {
		previousButton.setEnabled(enabled);
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		helpButton.setEnabled(enabled);
	}

	private void showPanel(JPanel panel) {
		panel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0, 0));
		setContentPanel(panel);
	}

	/**
	 * Controls stay disabled while the cancel confirmation runs; if it throws, the error is
	 * reported and true is returned.
	 */
	private synchronized boolean runProcess() {
		boolean handled = true;
		setControlsEnabled(false);
		try {
			return processPanel.confirmCancelAll();
		} catch (Throwable t) {
			reportError(0, t.getMessage());
		} finally {
			setControlsEnabled(true);
		}
		return handled;
	}

	public final boolean canClose() {
		// Only asks for confirmation when the process step has a running item; otherwise closing
		// is allowed at once.
		return step != 3 || processPanel == null || !processPanel.hasRunningItem() || runProcess();
	}

	/**
	 * Maps the set's trimmed type name to a help page; step 1 always uses Backup.html, and a
	 * blank, unknown or ShadowProtect type yields null.
	 */
	public final String getKey() {
		if (step == 1) {
			return "Backup.html";
		}

		BackupSet bSet = backupSetModel == null ? null : backupSetModel.getBackupSet();
		String type = bSet == null ? null : bSet.getType();
		type = type == null ? "" : type.trim();
		if ("".equals(type)) {
			return null; // no key
		}

		if ("FILE".equals(type)) {
			return "Backup_File.html";
		} else if ("Lotus Domino".equals(type)) {
			return "Backup_IBMDomino.html";
		} else if ("Lotus Notes".equals(type)) {
			return "Backup_IBMNotes.html";
		} else if ("Microsoft Exchange Server".equals(type)) {
			return "Backup_MSExchange.html";
		} else if ("Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type)) {
			return "Backup_MSExchangeMail.html";
		} else if ("Microsoft SQL Server".equals(type)) {
			return "Backup_MSSQL.html";
		} else if ("MySQL".equals(type)) {
			return "Backup_MySQL.html";
		} else if ("Microsoft Windows Virtualization".equals(type)) {
			return "Backup_MSHyper-V.html";
		} else if ("Microsoft Windows System Backup".equals(type)) {
			return "Backup_MSWinSystem.html";
		} else if ("Oracle Database Server".equals(type)) {
			return "Backup_Oracle.html";
		} else if ("System State".equals(type)) {
			return "Backup_MSWinSystemState.html";
		} else if ("ShadowProtect Bare Metal".equals(type)) {
			return null;
		} else if ("VMware Virtualization".equals(type)) {
			return "Backup_VMware.html";
		}
		return null;
	}

	protected final void onHelp() {
		if (listener == null) {
			return;
		}
		String key = getKey();
		listener.setStatus(key);
	}

	protected final void onPrevious() {
		setControlsEnabled(false);
		try {
			goToStep(step - 1);
		} finally {
			setControlsEnabled(true);
		}
	}

	/**
	 * Runs apply, validate and advance off the calling thread; on any error the wizard stays on
	 * its step, the error is reported and controls are re-enabled.
	 */
	protected final void execute() {
		new Thread() {
			public final void run() {
				setControlsEnabled(false);
				try {
					applyOptions();
					validateCurrentStep();
					goToStep(step + 1);
				} catch (Throwable t) {
					reportError(0, t.getMessage());
				} finally {
					setControlsEnabled(true);
				}
			}
		}.start();
	}

	public final void dismiss() {
		// During a run (step 3 with Cancel showing), dismissing asks to cancel on a new thread
		// instead of closing.
		if (step != 3 || !"Cancel".equals(cancelButton.getButtonText())) {
			super.dismiss();
		} else {
			new Thread() {
				public final void run() {
					JBackupWizardPanel.runProcessTask(JBackupWizardPanel.this);
				}
			}.start();
		}
	}

	public final void close() {
		// -1 never equals minStep, so goToStep cannot return early; nulling the panels makes them
		// be rebuilt when next shown.
		step = -1;
		selectPanel = null;
		optionPanel = null;
		goToStep(minStep);
		super.close();
	}

	/**
	 * Fills in the model, file index and destinations before close, because close calls
	 * goToStep(3), which builds the process panel from them.
	 */
	public static void runBackupDirectly(ComponentController listener, BackupSet bSet,
			Color sectionColor) throws Exception {
		JBackupWizardPanel panel = new JBackupWizardPanel(listener);
		panel.minStep = 3;
		panel.setSectionColor(sectionColor);
		panel.setBackupSet(bSet);
		panel.launchBackup();
		panel.setDestinations(BackupSetActions.getDestinationItems(bSet));
		panel.close();
	}

	/**
	 * Errors such as a null set are reported rather than thrown back into the selection listener.
	 */
	static void onBackupSetSelected(JBackupWizardPanel panel, BackupSet bSet) {
		JBackupWizardPanel p = panel;
		BackupSet set = bSet;
		try {
			p.setBackupSet(set);
			p.execute();
		} catch (Throwable t) {
			p.reportError(0, t.getMessage());
		}
	}

	static void closeWizard(JBackupWizardPanel panel) {
		JBackupWizardPanel p = panel;
		p.showMessage("Close");
	}

	static boolean runProcessTask(JBackupWizardPanel panel) {
		return panel.runProcess();
	}
}
