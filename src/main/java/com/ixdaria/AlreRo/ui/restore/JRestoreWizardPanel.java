/*
 * Runs the restore wizard as a small state machine: the integer step records which screen is
 * showing, and goNext and goPrevious switch on it to build or reuse a panel, set the buttons and
 * move step on. The main path is backup set (1), destination (2), source (3) and location (4).
 * Alternate database restores branch into Oracle sub-steps 11 to 14 or a single panel at 21, 31,
 * 41, 51 or 61, and showProcess ends every path at step 999. Child panels report selections
 * through listener fields that update the shared RestoreOption and call execute, which runs goNext
 * on a new thread. Closing or dismissing releases that option and clears cached panels so they are
 * rebuilt.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.BackupSetListener;
import com.ixdaria.AlreRo.ui.backup.CloseListener;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JLotusRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSExchangeVSSRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSSQLVSSRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSVMRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JMySQLRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JOracleRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareRestorer;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.Keyed;
import com.alrero.backup.MAPIMailBackupFileHandler;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;

public class JRestoreWizardPanel
	extends JWizardBasePanel
	implements Keyed
{
	/**
	 * Runs once, when the class is first initialized, before any wizard instance exists.
	 */
	static
	{
		ProjectInfo.getResource();
	}

	/**
	 * Screen state read by goNext, goPrevious, getKey, canClose, dismiss and setButtonsEnabled: 1
	 * to 4 is the main path, 11 to 14 the Oracle alternate path, 21/31/41/51/61 the single
	 * alternate panels, and 999 the running restore.
	 */
	private int step = 1;

	/**
	 * Cached panels. Some are kept and shown again on Previous; others are set to null when their
	 * input changes so the next visit rebuilds them.
	 */
	private JRestoreSelectBSetPanel selectBSetPanel;
	private JRestoreSelectBSetDestPanel selectDestPanel;
	private JRestoreSelectSourcePanel selectSourcePanel;
	private JRestoreSelectLocationPanel selectLocationPanel;
	private JRestoreOracleAlternateDBPreDownloadPanel oracleAltPreDownloadPanel;
	private JRestoreOracleAlternateDBPanel oracleAltPanel;
	private JRestoreOracleDBFileLocationPanel oracleDbFilePanel;
	private JRestoreOracleRecoveryLocationPanel oracleRecoveryPanel;
	private JRestoreMSAlternateDBPanel msAltPanel;
	private JRestoreMySQLAlternateDBPanel mySqlAltPanel;
	private JRestoreVMwareAlternateLocationPanel vmwareAltPanel;
	private JRestoreMSVMAlternateLocationPanel msvmAltPanel;
	private JRestoreLotusAlternateDBPanel lotusAltPanel;
	private JRestoreProcessPanel processPanel;

	/**
	 * Shared by every step. It is created when a backup set is picked, replaced when another set
	 * is picked, and released on dismissal.
	 */
	private RestoreOption restoreOption;
	/**
	 * Loaded at most once, and only for MAPI mail sets, then handed to the source panel; stays
	 * null when EnvironmentFlags.skipMapiLoad is set.
	 */
	private MAPIExMessageBackupManager mapiManager = null;

	/**
	 * Taken from the source panel; its concrete class picks the alternate-location branch in
	 * goNext and the settings applied in showProcess.
	 */
	private JFileRestorer fileRestorer = null;
	protected JRunningPanel runningPanel = null;

	public JRestoreWizardPanel(ComponentController listener)
	{
		super(listener);
		setSectionColor(RESTORE_SECTION_COLOR);
		runningPanel = new JRunningPanel(listener);
	}

	/**
	 * Only the action string "Restore" gets the localized RESTORE label; any other action, such as
	 * "Next", shows NEXT.
	 */
	protected final void resetNextButton()
	{
		okButton.setButtonText("Restore".equals(okButton.getButtonAction()) ?
			UIResources.resources.getMessage("RESTORE") :
			UIResources.resources.getMessage("NEXT"));
	}
	
	/**
	 * Adapter fields that forward child-panel events to the static helpers below, so the helpers
	 * can reach private wizard state.
	 */
	private BackupSetListener backupSetListener = new BackupSetListener()
	{
		public final void onSelect(BackupSet bset) { doBSetListItemSelected(JRestoreWizardPanel.this, bset); }
	};

	private MessageListener messageListener = new MessageListener()
	{
		public final void onMessage(String msg) { doDestListItemSelected(JRestoreWizardPanel.this, msg); }
	};

	/**
	 * Fired by the location panel when the alternate-destination choice changes.
	 */
	private FlagListener flagListener = new FlagListener()
	{
		public final void onValueChanged(boolean flag) { updateNextText(JRestoreWizardPanel.this, flag); }
	};

	/**
	 * Fired by the process panel when it closes; relabels Cancel so dismiss goes back to source
	 * selection instead of cancelling.
	 */
	private CloseListener closeListener = new CloseListener()
	{
		public final void onClose() { closeWizard(JRestoreWizardPanel.this); }
	};

	/**
	 * Asks the process panel to confirm cancelling all items and returns its answer. If that call
	 * throws, the error is reported and true is returned, so canClose then lets the wizard close;
	 * the buttons are re-enabled in every case.
	 */
	private synchronized boolean runRestoreProcess()
	{
		boolean result = true;
		setButtonsEnabled(false);
		try
		{
			return processPanel.confirmCancelAll();
		}
		catch (Throwable t)
		{
			reportError(0, t.getMessage());
		}
		finally
		{
			setButtonsEnabled(true);
		}
		return result;
	}
	
	/**
	 * Advances one screen per call. Each show method sets step itself, so a failed validation or
	 * an early return leaves step unchanged and the same panel stays up.
	 */
	protected final synchronized void goNext()
		throws Exception
	{
		switch (step)
		{
			case 1:
				showSelectDest(); break;

			case 2:
				showSelectSource(); break;

			case 3:
				showSelectLocation(); break;

			// Location step: commit the chosen restore type and options, then either start the
			// restore or open the alternate-location panel that matches the restorer.
			case 4:
			{
				JRestoreWizardPanel wizard = this;
				if (restoreOption == null) break;
				RestoreSet rset = wizard.restoreOption.getRestoreSet();
				if (rset == null || wizard.fileRestorer == null) break;

				// Alternate is checked before raw, so if both report true the type is ALTERNATE;
				// with neither it is ORIGINAL.
				wizard.restoreOption.setType(wizard.selectLocationPanel.isAlternateDestSelected() ? FileSourceType.ALTERNATE :
					wizard.selectLocationPanel.isRawFileSelected() ? FileSourceType.RAW : FileSourceType.ORIGINAL);
				wizard.fileRestorer.applyRestoreType(wizard.restoreOption);

				rset.setRestorePermission(wizard.selectLocationPanel.isRestorePermissions());

				ControllerOptions options = wizard.selectLocationPanel.getRestoreOptions();
				wizard.restoreOption.setProfile(options);

				// With no raw/alternate panel shown, only file and database types go on; a
				// database type first takes the destination text as the restore type's name, and
				// any other type throws.
				if (! wizard.selectLocationPanel.isRawAlternateShown())
				{
					if (wizard.restoreOption.isFileType())
					{
						wizard.showProcess();
					}
					else if (wizard.restoreOption.isDbType())
					{
						wizard.restoreOption.getRestoreType().setName
							(wizard.selectLocationPanel.getDestination());
						wizard.showProcess();
					}
					else
					{
						throw new RuntimeException("[JRestoreWizardPanel.doRestoreLocationSelected] Unknown restore type.");
					}
				}
				else
				{
					if (wizard.restoreOption.isFileType())
					{
						wizard.showProcess();
					}
					else if (wizard.restoreOption.isDbType())
					{
						JRestoreWizardPanel wizard2 = wizard;
						// Oracle always gets a new pre-download panel, and its later panels are
						// dropped so they are rebuilt for this option. The download starts before
						// the panel is shown, and step 11 makes setButtonsEnabled keep all buttons
						// disabled.
						if (wizard2.fileRestorer instanceof JOracleRestorer)
						{
							wizard2.oracleAltPreDownloadPanel = new JRestoreOracleAlternateDBPreDownloadPanel(wizard2.listener, wizard2.restoreOption);

							if (wizard2.oracleDbFilePanel != null)
							{
								wizard2.oracleDbFilePanel = null;
							}

							if (wizard2.oracleRecoveryPanel != null)
							{
								wizard2.oracleRecoveryPanel = null;
							}

							// onStart moves to the alternate DB panel (step 12), so the finally
							// block then really re-enables the buttons. onFinish sets previous,
							// cancel and help directly, bypassing the step-11 override, and leaves
							// OK unchanged.
							RestoreEventListener reListener = new RestoreEventListener()
							{
								public final void onStart()
								{
									setButtonsEnabled(false);
									try
									{
										showOracleAltDb();
									}
									catch (Throwable t)
									{
										reportError(0, t.getMessage());
									}
									finally
									{
										setButtonsEnabled(true);
									}
								}

								public final void onFinish()
								{
									getPreviousButton(JRestoreWizardPanel.this).setEnabled(true);
									getCancelButton(JRestoreWizardPanel.this).setEnabled(true);
									getHelpButton(JRestoreWizardPanel.this).setEnabled(true);
								}
							};

							wizard2.oracleAltPreDownloadPanel.setRestoreEventListener(reListener);

							wizard2.oracleAltPreDownloadPanel.startDownload();

							wizard2.showPanel(wizard2.oracleAltPreDownloadPanel);
							wizard2.previousButton.setVisible(true);
							wizard2.okButton.setVisible(true);
							wizard2.cancelButton.setVisible(true);
							wizard2.helpButton.setVisible(true);
							wizard2.setNextText("Next");
							wizard2.setCancelText("Cancel");
							wizard2.step = 11;
						}
						else						
						{
							RestoreSet rset2 = null;
							if (wizard.restoreOption != null)
							{
								rset2 = wizard.restoreOption.getRestoreSet();
							}
	
							if (rset2 != null)
							{
								// The first selected source is compared with the file held by each
								// cached panel; this requires a non-empty selection, because
								// get(0) throws on an empty list.
								RestoreFile rFile = (RestoreFile)rset2.getSelectedSrc().get(0);
	
								// Because of the else-if chain, at most one cached panel is
								// cleared per call: the first one in this order whose file
								// differs.
								if (wizard.msAltPanel != null && !rFile.equals(wizard.msAltPanel.getRestoreFile()))
								{
									wizard.msAltPanel = null;
								}
								else if (wizard.mySqlAltPanel != null && !rFile.equals(wizard.mySqlAltPanel.getRestoreFile()))
								{
									wizard.mySqlAltPanel = null;
								}
								else if (wizard.msvmAltPanel != null && !rFile.equals(wizard.msvmAltPanel.getRestoreFile()))
								{
									wizard.msvmAltPanel = null;
								}
	
								JPanel panel;
								// The restorer class chooses the panel and the sub-step. SQL
								// Server and Exchange VSS share one panel and step 21, and each
								// branch labels Next as "Restore" because that panel is the last
								// one before processing. An unmatched restorer throws the
								// localized NO_RESTORER_MATCHED message.
								if (wizard.fileRestorer instanceof JMSSQLVSSRestorer
									|| wizard.fileRestorer instanceof JMSExchangeVSSRestorer)
								{
									wizard.msAltPanel = new JRestoreMSAlternateDBPanel(wizard.restoreOption);
									panel = wizard.msAltPanel;
									wizard.step = 21;
									wizard.setNextText("Restore");
								}
								else if (wizard.fileRestorer instanceof JVMwareRestorer)
								{
									wizard.vmwareAltPanel = new JRestoreVMwareAlternateLocationPanel(wizard, wizard.restoreOption);
									wizard.vmwareAltPanel.refreshSelection();
									panel = wizard.vmwareAltPanel;
									wizard.step = 31;
									wizard.setNextText("Restore");
								}
								else if (wizard.fileRestorer instanceof JMySQLRestorer)
								{
									wizard.mySqlAltPanel = new JRestoreMySQLAlternateDBPanel(wizard.restoreOption);
									panel = wizard.mySqlAltPanel;
									wizard.step = 41;
									wizard.setNextText("Restore");
								}
								else if (wizard.fileRestorer instanceof JMSVMRestorer)
								{
									wizard.msvmAltPanel = new JRestoreMSVMAlternateLocationPanel(wizard.restoreOption);
									panel = wizard.msvmAltPanel;
									wizard.step = 51;
									wizard.setNextText("Restore");
								}
								else if (wizard.fileRestorer instanceof JLotusRestorer)
								{
									// Lotus passes the restorer's selected files to the panel, and
									// init must run before the panel is shown.
									wizard.lotusAltPanel = new JRestoreLotusAlternateDBPanel(wizard,
										wizard.restoreOption, ((JLotusRestorer) wizard.fileRestorer).getSelectedFiles());
									wizard.lotusAltPanel.init();
									panel = wizard.lotusAltPanel;
									wizard.step = 61;
									wizard.setNextText("Restore");
								}
								else
								{
									throw new RuntimeException(UIResources.resources.getMessage("NO_RESTORER_MATCHED"));
								}
	
								wizard.showPanel(panel);
								wizard.previousButton.setVisible(true);
								wizard.okButton.setVisible(true);
								wizard.cancelButton.setVisible(true);
								wizard.helpButton.setVisible(true);
								wizard.setCancelText("Cancel");
							}
						}
					}
					else if (wizard.restoreOption.isCloudType())
					{
						wizard.restoreOption.getRestoreType().setName
							(wizard.selectLocationPanel.getDestination());
						wizard.showProcess();
					}
					else
					{
						throw new RuntimeException("[JRestoreWizardPanel.doRestoreLocationSelected] Unknown restore type.");
					}
				}

				break;
			}

			case 11:
				showOracleAltDb(); break;
			case 12:
				showOracleDbFiles(); break;
			// The file-location panel must validate first; the recovery panel is built once and
			// reused, but its locations are reloaded on each visit.
			case 13:
			{
				JRestoreWizardPanel wizard = this;
				if (oracleDbFilePanel == null || !wizard.oracleDbFilePanel.validateInput()) break;
				
				if (wizard.oracleRecoveryPanel == null)
				{
					wizard.oracleRecoveryPanel = new JRestoreOracleRecoveryLocationPanel(wizard, wizard.restoreOption);
				}

				wizard.oracleRecoveryPanel.loadLocations();
				wizard.showPanel(wizard.oracleRecoveryPanel);
				wizard.previousButton.setVisible(true);
				wizard.okButton.setVisible(true);
				wizard.cancelButton.setVisible(true);
				wizard.helpButton.setVisible(true);
				wizard.setNextText("Restore");
				wizard.setCancelText("Cancel");
				wizard.step = 14;

				break;
			}
			// These are the last input screens; showProcess checks step to decide which panel's
			// settings to apply.
			case 14:
			case 21:
			case 31:
			case 41:
			case 51:
			case 61:
				showProcess(); break;
		}
	}
	
	/**
	 * Maps each step to the previous screen. Step 1 and step 999 have no case, so Previous does
	 * nothing there. Going back from 13 reaches showOracleAltDb while step is still 13, which
	 * keeps the existing alternate DB panel and its input.
	 */
	private synchronized void goPrevious()
		throws Exception
	{
		switch (step)
		{
			case 2:
				showSelectBSet(); break;
			case 3:
				showSelectDest(); break;
			case 4:
				showSelectSource(); break;
			case 11:
			case 12:
			case 21:
			case 31:
			case 41:
			case 51:
			case 61:
				showSelectLocation(); break;
			case 13:
				showOracleAltDb(); break;
			case 14:
				showOracleDbFiles(); break;
		}
	}

	/**
	 * The backup set list is built and loaded only once until close clears it. OK is hidden
	 * because picking a set advances through the listener, and Cancel reads "Close" because
	 * nothing has been chosen yet.
	 */
	private void showSelectBSet()
	{
		if (selectBSetPanel == null)
		{
			selectBSetPanel = new JRestoreSelectBSetPanel(this);
			selectBSetPanel.setSelectionListener(backupSetListener);
			selectBSetPanel.loadBackupSets();
		}

		showPanel(selectBSetPanel);
		previousButton.setVisible(false);
		okButton.setVisible(false);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setCancelText("Close");
		step = 1;
	}

	/**
	 * Needs a non-null restoreOption, which doBSetListItemSelected creates before it calls
	 * execute. OK is hidden because picking a destination advances through the listener.
	 */
	private void showSelectDest()
	{
		if (selectDestPanel == null)
		{
			selectDestPanel = new JRestoreSelectBSetDestPanel(this);
			selectDestPanel.setSelectionHandler(messageListener);
		}
		selectDestPanel.setBackupSet(restoreOption.getBackupSet());
		showPanel(selectDestPanel);
		previousButton.setVisible(true);
		okButton.setVisible(false);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setCancelText("Cancel");
		step = 2;
	}

	/**
	 * Builds the source panel only when none is cached; choosing a different backup set or
	 * destination, or dismissing, clears it. On a native library load failure the Exchange how-to
	 * opens and the method returns, so step does not change.
	 */
	private void showSelectSource()
		throws Exception
	{
		if (restoreOption == null)
		{
			return;
		}

		if (selectSourcePanel == null)
		{
			BackupSet bset = restoreOption.getBackupSet();
			// Exact, case-sensitive match on the backup set type name.
			if ("Microsoft Exchange Mail (MAPI)".equals(bset.getType()))
			{
				try
				{
					if (!EnvironmentFlags.skipMapiLoad && mapiManager == null)
					{
						mapiManager = ((MAPIMailBackupFileHandler) AppResources.getHandler(bset)).getManager();
					}
				}
				catch (MSExchangeExpt.ExchangeFailLoadNativeDll eflndEx)
				{
					BackupSetActions.openMsExchangeHowTo();
					return;
				}
				catch (VSSDatabaseExpt.UnableToLoadLibrary t)
				{
					BackupSetActions.openMsExchangeHowTo();
					return;
				}
			}

			selectSourcePanel = new JRestoreSelectSourcePanel(listener, restoreOption, mapiManager);
			fileRestorer = selectSourcePanel.getFileRestorer();
		}

		showPanel(selectSourcePanel);
		previousButton.setVisible(true);
		okButton.setVisible(true);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setNextText("Next");
		setCancelText("Cancel");
		step = 3;
	}
	
	/**
	 * Prepares the restorer for the current option and copies its user profile into the option
	 * before the location panel reads it. Returns without a change if there is no restore set or
	 * restorer yet.
	 */
	private void showSelectLocation()
		throws Exception 
	{
		RestoreSet rset = null;
		if (restoreOption != null)
		{
			rset = restoreOption.getRestoreSet();
		}
		if (rset == null || fileRestorer == null)
		{
			return;
		}

		try
		{
			fileRestorer.prepare(restoreOption);
		} 
		catch (Exception e)
		{
			// Rethrown as a plain Exception carrying only the message, so the original exception
			// type is not passed on to execute.
			throw new Exception(e.getMessage());
		}
		
		SimpleUserProfile profile = fileRestorer.getUserProfile();
		restoreOption.setRestoreProfile(profile);
		
		// The location panel is kept, with the user's choices, unless it reports that the restore
		// option changed; destination options are refreshed from the restorer either way.
		if (selectLocationPanel != null && selectLocationPanel.isRestoreOptionChanged(restoreOption)) 
		{
			selectLocationPanel = null;
		}
		if (selectLocationPanel == null)
		{
			selectLocationPanel = new JRestoreSelectLocationPanel(listener, restoreOption);
			selectLocationPanel.addDestinationListener(flagListener);
		}
		selectLocationPanel.updateDestinationOptions(fileRestorer.getDestinationOptions());
		showPanel(selectLocationPanel);
		previousButton.setVisible(true);
		okButton.setVisible(true);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		// "Next" only when the raw/alternate panel is shown and alternate is selected, because
		// another panel follows; if either is false the label is "Restore".
		setNextText(!selectLocationPanel.isRawAlternateShown() || !selectLocationPanel.isAlternateDestSelected() ? "Restore" : "Next");
		setCancelText("Cancel");
		step = 4;
	}
	
	/**
	 * Builds a new alternate DB panel on every entry except from step 13, so entering from step 11
	 * starts fresh, while Previous from the file-location panel keeps earlier input.
	 */
	protected final void showOracleAltDb()
	{
		if (step != 13)
		{
			oracleAltPanel = new JRestoreOracleAlternateDBPanel(this, restoreOption);
		}

		showPanel(oracleAltPanel);
		previousButton.setVisible(true);
		okButton.setVisible(true);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setNextText("Next");
		setCancelText("Cancel");
		step = 12;
	}
	
	/**
	 * Returns without moving unless the alternate DB panel exists and its input is valid; the
	 * file-location panel is reused but repopulated each time.
	 */
	private void showOracleDbFiles()
		throws Exception
	{
		if (oracleAltPanel == null || !oracleAltPanel.isInputValid()) return;

		if (oracleDbFilePanel == null)
		{
			oracleDbFilePanel = new JRestoreOracleDBFileLocationPanel(this, restoreOption);
		}

		oracleDbFilePanel.populate();
		showPanel(oracleDbFilePanel);
		previousButton.setVisible(true);
		okButton.setVisible(true);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setNextText("Next");
		setCancelText("Cancel");
		step = 13;
	}
	
	/**
	 * Applies the last alternate panel's settings only when step equals that panel's sub-step, so
	 * a direct restore from step 4 skips them. A VMware or Oracle validation failure returns
	 * before the process panel is built.
	 */
	private void showProcess()
		throws Exception
	{
		if (fileRestorer instanceof JMSSQLVSSRestorer || fileRestorer instanceof JMSExchangeVSSRestorer)
		{
			if (step == 21)
			{
				msAltPanel.applySettings();
				msAltPanel.applyAlternateDatabase();
			}
		}
		else if (fileRestorer instanceof JVMwareRestorer)
		{
			if (step == 31)
			{
				if (!vmwareAltPanel.validateInput())
				{
					return;
				}
				vmwareAltPanel.saveToSettings();
			}
		}
		else if (fileRestorer instanceof JMySQLRestorer)
		{
			if (step == 41)
			{
				mySqlAltPanel.applySettings();
			}
		}
		else if (fileRestorer instanceof JMSVMRestorer)
		{
			if (step == 51)
			{
				msvmAltPanel.applySettings();
			}
		}
		else if (fileRestorer instanceof JOracleRestorer)
		{
			if (step == 14)
			{
				if (!oracleRecoveryPanel.validateFields())
				{
					return;
				}

				oracleDbFilePanel.applyChanges();
				oracleRecoveryPanel.saveLocations();
			}
		}
		else if (fileRestorer instanceof JLotusRestorer)
		{
			// Requires the restore type to be a GenericRestoreLocation at runtime. The two
			// location-panel flags and markReady are applied whether or not the Lotus alternate
			// panel was used.
			GenericRestoreLocation lotusDest = (GenericRestoreLocation)restoreOption.getRestoreType();
			lotusDest.setEnabled(selectLocationPanel.isRestoreNotesIni());
			lotusDest.setSkipExisting(selectLocationPanel.isRenewReplicaId());
			lotusDest.markReady(true);
			if (step == 61)
			{
				lotusDest.setLabel(lotusAltPanel.getLabel());
				lotusDest.setPath(lotusAltPanel.getPath());
				Map<String, String> options = lotusAltPanel.getOptions();
				// A null map adds no options; otherwise each entry is copied with putOption, so an
				// existing key takes the new value if putOption replaces values.
				if (options != null)
				{
					for (Map.Entry<String, String> option : options.entrySet())
					{
						lotusDest.putOption(option.getKey(), option.getValue());
					}
				}
			}
		}

		// A new process panel is built on each entry, after beforeRestore runs for the backup set.
		// Step 999 then makes canClose and dismiss treat the wizard as processing.
		AppResources.beforeRestore(restoreOption.getBackupSet());
		processPanel = new JRestoreProcessPanel(this);
		processPanel.setListener(closeListener);
		processPanel.setRestoreSource(restoreOption);
		showPanel(processPanel);
		previousButton.setVisible(false);
		okButton.setVisible(false);
		cancelButton.setVisible(true);
		helpButton.setVisible(true);
		setCancelText("Cancel");
		step = 999;
	}

	/**
	 * Step 11 forces every button to disabled while the Oracle pre-download runs; its listener
	 * re-enables buttons directly instead.
	 */
	protected final void setButtonsEnabled(boolean b)
	{
		if (step == 11)
		{ // keep all buttons disabled while in step 11
			b = false;
		}
		previousButton.setEnabled(b);
		okButton.setEnabled(b);
		cancelButton.setEnabled(b);
		helpButton.setEnabled(b);
	}

	/**
	 * A null panel is ignored; each panel gets a 34-pixel empty top border before it becomes the
	 * content.
	 */
	private void showPanel(JPanel panel)
	{
		if (panel == null)
		{
			return;
		}
		
		panel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0, 0));
		setContentPanel(panel);
	}
	
	/**
	 * Step 1 always gives the general page. Later steps map the trimmed backup set type to a page
	 * name, and a null, blank, unknown or ShadowProtect type gives null.
	 */
	public final String getKey()
	{
		if (step == 1)
		{
			return "Restore.html";
		}

		BackupSet bSet = null;
		if (restoreOption != null)
		{
			bSet = restoreOption.getBackupSet();
		}

		String type = (bSet != null ? bSet.getType() : null);
		if (type == null || "".equals(type = type.trim())) return null;

		if ("FILE".equals(type))
		{
			return "Restore_File.html";
		}
		else if ("Lotus Domino".equals(type))
		{
			return "Restore_IBMDomino.html";
		}
		else if ("Lotus Notes".equals(type))
		{
			return "Restore_IBMNotes.html";
		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			return "Restore_MSExchange.html";
		}
		else if ("Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type))
		{
			return "Restore_MSExchangeMail.html";
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			return "Restore_MSSQL.html";
		}
		else if ("MySQL".equals(type))
		{
			return "Restore_MySQL.html";
		}
		else if ("Microsoft Windows Virtualization".equals(type))
		{
			return "Restore_MSHyper-V.html";
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			return "Restore_MSWinSystem.html";
		}
		else if ("Oracle Database Server".equals(type))
		{
			return "Restore_Oracle.html";
		}
		else if ("System State".equals(type))
		{
			return "Restore_MSWinSystemState.html";
		}
		else if ("ShadowProtect Bare Metal".equals(type))
		{
			// no help page for this backup set type
		}
		else if ("VMware Virtualization".equals(type))
		{
			return "Restore_VMware.html";
		}
		return null;
	}

	/**
	 * Forwards the key, which may be null, as the status; does nothing without a controller.
	 */
	protected final void refreshHelpStatus()
	{
		if (listener == null)
		{
			return;
		}

		String url = getKey();
		listener.setStatus(url);
	}

	/**
	 * Buttons are disabled while stepping back and re-enabled in finally; any failure is reported
	 * with code 0.
	 */
	protected final void onPrevious()
	{
		JRestoreWizardPanel wizard = this;
		setButtonsEnabled(false);
		try
		{
			wizard.goPrevious();
		}
		catch (Throwable t)
		{
			wizard.reportError(0, t.getMessage());
		}
		finally
		{
			wizard.setButtonsEnabled(true);
		}
	}
	
	/**
	 * Runs goNext on a new thread behind the running panel's wait mask. A RestoreOptionException
	 * becomes a confirm panel that asks whether to change the source, and its OK steps back. Other
	 * errors are reported, and the mask and buttons are always restored.
	 */
	protected final void execute()
	{
		JRestoreWizardPanel wizard = this;
		new Thread() {
			public final void run() {
				setButtonsEnabled(false);
				runningPanel.showWait();
				try
				{
					wizard.goNext();
				}
				catch (RestoreOptionException roEx)
				{
					String sourceType;
					BackupSet bSet = null;
					RestoreOption option = getRestoreOption(wizard);
					if (option != null)
					{
						bSet = option.getBackupSet();
					}

					String type = (bSet != null ? bSet.getType() : null);
					// A null backup set type falls back to "FILE" for the source title.
					sourceType = JRestoreSelectSourcePanel.getSourceTitle(type != null ? type : "FILE");
					String message = UIResources.resources.getMessage("DO_YOU_WANT_TO_MODIFY_SELECTED_SOURCE_QUESTION", sourceType);

					ConfirmModifySelectedSrcPanel panel = new ConfirmModifySelectedSrcPanel(wizard, getListener(wizard));
					panel.reportError(1, roEx.getMessage() + " " + message);
				}
				catch (Throwable t)
				{
					wizard.reportError(0, t.getMessage());
				}
				finally
				{
					runningPanel.hideMask();
					setButtonsEnabled(true);
				}
			}
		}.start();
	}

	/**
	 * Closing is allowed freely unless the restore screen has a running item; then the result of
	 * the cancel-all confirmation decides.
	 */
	public final boolean canClose()
	{
		if (step != 999 || processPanel == null || !processPanel.hasRunningItem())
		{
			return true;
		}

		return runRestoreProcess();
	}

	/**
	 * At step 999, if the cancel button's action is still "Cancel", cancellation is confirmed on a
	 * background thread; after closeWizard relabels it, dismissing goes back to source selection.
	 * On any other step the source panel and option are dropped before the base dismissal.
	 */
	public final void dismiss()
	{
		if (step == 999)
		{
			JRestoreWizardPanel wizard = this;
			setButtonsEnabled(false);
			try
			{
				String close = "Cancel";
				if (close.equals(wizard.cancelButton.getButtonAction()))
				{
					new Thread() {
						public final void run() { runRestoreProcessOf(wizard); }
					}.start();
				}
				else
				{
					wizard.showSelectSource();
				}
			}
			catch (Throwable t)
			{
				wizard.reportError(0, t.getMessage());
			}
			finally
			{
				wizard.setButtonsEnabled(true);
			}
		}
		else
		{
			selectSourcePanel = null;

			releaseRestoreOption();

			super.dismiss();
		}
	}

	/**
	 * The field is nulled in finally, so it is cleared even when release throws, and a second call
	 * does nothing.
	 */
	public final void releaseRestoreOption()
	{
		if (restoreOption != null)
		{
			try
			{
				restoreOption.release();
			}
			finally
			{
				restoreOption = null;
			}
		}
	}

	/**
	 * Dropping the first two panels makes showSelectBSet rebuild and reload the backup set list
	 * before the base close runs.
	 */
	public final void close()
	{
		selectBSetPanel = null;
		selectDestPanel = null;

		JRestoreWizardPanel wizard = this;
		setButtonsEnabled(false);
		try
		{
			wizard.showSelectBSet();
		}
		catch (Throwable t)
		{
			wizard.reportError(0, t.getMessage());
		}
		finally
		{
			wizard.setButtonsEnabled(true);
		}
		super.close();
	}

	/**
	 * Stores the action string that resetNextButton compares against "Restore", then relabels the
	 * button.
	 */
	private void setNextText(String text)
	{
		okButton.setButtonAction(text);
		resetNextButton();
	}

	/**
	 * Picking the same set keeps the option and the cached source panel. A different set releases
	 * the old option, clears the source panel and starts a new option. execute then advances from
	 * step 1 to the destination screen; a null set is reported as an error.
	 */
	static void doBSetListItemSelected(JRestoreWizardPanel wizard, BackupSet bset)
	{
		JRestoreWizardPanel wizard2 = wizard;
		try
		{
			if (bset == null)
			{
				throw new IllegalArgumentException("[JRestoreWizardPanel.doBSetListItemSelected] Backup set cannot be null.");
			}

			if (wizard2.restoreOption == null)
			{
				wizard2.restoreOption = new RestoreOption(bset);
			}
			else if (!bset.equals(wizard2.restoreOption.getBackupSet()))
			{
				wizard2.selectSourcePanel = null;
				wizard2.restoreOption.release();
				wizard2.restoreOption = new RestoreOption(bset);
			}

			wizard2.execute();
		}
		catch (Throwable t)
		{
			wizard2.reportError(0, t.getMessage());
		}
	}

	/**
	 * A changed destination ID clears the source panel so it is rebuilt for the new destination;
	 * the same ID keeps it. Both a null ID and a missing option are reported instead of advancing.
	 */
	static void doDestListItemSelected(JRestoreWizardPanel wizard, String id)
	{
		JRestoreWizardPanel wizard2 = wizard;
		try
		{
			if (id == null)
			{
				throw new IllegalArgumentException("[JRestoreWizardPanel.doDestListItemSelected] Destination ID cannot be null.");
			}

			if (wizard2.restoreOption == null)
			{
				throw new IllegalArgumentException("[JRestoreWizardPanel.doDestListItemSelected] Restore option cannot be null.");
			}

			if (!id.equals(wizard2.restoreOption.getDestinationName())) 
			{
				wizard2.selectSourcePanel = null;
				wizard2.restoreOption.setDestination(id);
			}

			wizard2.execute();
		}
		catch (Throwable t)
		{
			wizard2.reportError(0, t.getMessage());
		}
	}

	/**
	 * Alternate selected gives "Next", otherwise "Restore".
	 */
	static void updateNextText(JRestoreWizardPanel wizard, boolean isAlternate)
	{
		boolean isAlternate2 = isAlternate;
		JRestoreWizardPanel wizard2 = wizard;
		wizard2.setNextText(!isAlternate2 ? "Restore" : "Next");
	}

	/**
	 * Only the label changes, and dismiss reads that action to decide between cancelling and going
	 * back.
	 */
	static void closeWizard(JRestoreWizardPanel wizard)
	{
		JRestoreWizardPanel wizard2 = wizard;
		wizard2.setCancelText("Close");
	}

	/**
	 * Accessors for the inherited buttons and private state, used by the anonymous listener
	 * classes.
	 */
	static JIxdariaBorderButton getPreviousButton(JRestoreWizardPanel wizard)
	{
		return wizard.previousButton;
	}

	static JIxdariaBorderButton getCancelButton(JRestoreWizardPanel wizard)
	{
		return wizard.cancelButton;
	}

	static JIxdariaBorderButton getHelpButton(JRestoreWizardPanel wizard)
	{
		return wizard.helpButton;
	}

	static boolean runRestoreProcessOf(JRestoreWizardPanel wizard)
	{
		return wizard.runRestoreProcess();
	}

	static RestoreOption getRestoreOption(JRestoreWizardPanel wizard)
	{
		return wizard.restoreOption;
	}

	static ComponentController getListener(JRestoreWizardPanel wizard)
	{
		return wizard.listener;
	}

	/**
	 * Shown when goNext fails with a RestoreOptionException; OK first steps the wizard back one
	 * screen and then does the base confirm handling.
	 */
	public static class ConfirmModifySelectedSrcPanel
		extends JBasicConfirmPanel
	{
		private final JRestoreWizardPanel wizard;

		public ConfirmModifySelectedSrcPanel(JRestoreWizardPanel wizard, ComponentController c)
		{
			super(c);
			this.wizard = wizard;
			setSectionColor(RESTORE_SECTION_COLOR);
		}

		protected final void onOk()
		{
			wizard.onPrevious();
			super.onOk();
		}
	}
}
