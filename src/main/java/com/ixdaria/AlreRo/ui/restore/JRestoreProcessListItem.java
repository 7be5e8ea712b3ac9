/*
 * Shows one restore job as a row in the process list, reusing the backup row's progress panel and
 * buttons. runRestore replaces the listeners on its dispatcher with an adapter that turns each
 * event's data, when it has the expected type, into status text or progress panel updates. It then
 * registers four prompt panels with the controller options and starts the restore through
 * BackupSetActions.startRestore2, keeping the returned job id for showLog. cancelJob ends the job
 * by firing a completion with an interrupted message on the same dispatcher, and confirmCancel
 * asks first with restore wording.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.JBackupProcessListItem;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JAdvancedConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JEncryptingKeyRequestPanel;
import com.ixdaria.AlreRo.uicomponent.JMultiConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JRestoreLogPanel;
import com.ixdaria.AlreRo.uicomponent.JVMwareHypervisorLoginPanel;
import com.ixdaria.AlreRo.uicomponent.JVMwareManualShutdownRequestPanel;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.LongPair;
import com.alrero.backup.LongPairCopy;
import com.alrero.backup.StringEventData;

public class JRestoreProcessListItem extends JBackupProcessListItem
{
	private ErrorReporter ownerWindow;
	/**
	 * One dispatcher per row, reused across runs; runRestore clears its listeners each time.
	 */
	private EventDispatcher restoreJob = new EventDispatcher();
	private RestoreSet restoreSet = null;
	
	/**
	 * Creates a new instance of JRestoreProcessListItem
	 */
	public JRestoreProcessListItem(ErrorReporter owner, RestoreSet restoreSet)
	{	
		super(owner.getFrame(), restoreSet.getBackupSet(), restoreSet.getDestinationID());
		ownerWindow = owner;
		this.restoreSet = restoreSet;
		
		try
		{
			// A failed progress panel setup is printed and ignored, so the row is still created.
			this.progressStatusPanel.initialize();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	public final void runRestore(RestoreLocation destination, SimpleUserProfile destinationUser, ControllerOptions options)
	{
		if (this.restoreSet == null)
		{
			return;
		}

		// Clearing earlier listeners keeps a second run from delivering each event twice.
		restoreJob.removeAllListeners();
		restoreJob.addListener(new EventAdapter()
		{
			public final void onStarted()
			{
				setStarted();
			}

			public final void onStatus(FiredEvent event)
			{
				// Every status event marks the row stopped before the reported state is shown.
				setStopped();

				Object eventData;
				if (((eventData = event.getData()) instanceof BackupState))
				{
					progressStatusPanel.updateState((BackupState)eventData);
				}
			}

			public final void onMessage(FiredEvent event)
			{
				Object eventData;
				if ((eventData = event.getData()) instanceof StringEventData)
				{
					updateStatus(((StringEventData)eventData).name, ((StringEventData)eventData).value, ((StringEventData)eventData).code);
				}
			}

			public final void onDataStarted(FiredEvent event)
			{
				Object eventData;
				if ((eventData = event.getData()) instanceof Integer)
				{
					progressStatusPanel.updateProgress(((Integer)eventData).intValue());
				}
			}

			public final void onDataDone(FiredEvent event)
			{
				Object eventData;
				// the seconds left (startTime) and the bytes left (endTime)
				if ((eventData = event.getData()) instanceof LongPairCopy)
				{
					progressStatusPanel.updateTimeLeft(((LongPairCopy)eventData).startTime, ((LongPairCopy)eventData).endTime);
				}
			}

			public final void onDataFailed(FiredEvent event)
			{
				Object eventData;
				// the bytes restored (startTime) and the files restored (endTime)
				if ((eventData = event.getData()) instanceof LongPair)
				{
					// Per the comment above, startTime holds bytes and endTime files, so
					// updateDone receives the file count first and the byte count second; for
					// example files 12 and bytes 4096 become updateDone(12, 4096).
					progressStatusPanel.updateDone(((LongPair)eventData).endTime, ((LongPair)eventData).startTime);
				}
			}

			public final void onProgress(FiredEvent event)
			{
				Object eventData;
				// the transfer rate in bits per second
				if ((eventData = event.getData()) instanceof Long)
				{
					progressStatusPanel.updateTransferRate(((Long)eventData).longValue());
				}
			}
		});

		// The multi-confirm panel is built after the prompt panels are registered and passed to
		// the restore call with them.
		JMultiConfirmPanel mcp = null;
		try
		{
			options.registerControllers(new Object[]
			{
				new JEncryptingKeyRequestPanel(this.parentFrame, RESTORE_SECTION_COLOR),
				new JAdvancedConfirmPanel(this.parentFrame, RESTORE_SECTION_COLOR),
				new JVMwareHypervisorLoginPanel(this.parentFrame, RESTORE_SECTION_COLOR),
				new JVMwareManualShutdownRequestPanel(this.parentFrame, RESTORE_SECTION_COLOR)
			});
			mcp = new JMultiConfirmPanel(this.parentFrame, RESTORE_SECTION_COLOR);

			// The job id is kept so showLog can open this job's log.
			this.jobId = BackupSetActions.startRestore2(this.restoreSet, destination, restoreJob, destinationUser, options, mcp);
		}
		catch (Exception e)
		{
			// If the restore fails to start, the row is marked stopped and the message is reported
			// with code 0.
			setStopped();
			ownerWindow.reportError(0, e.getMessage());
		}
	}

	protected final void cancelJob()
	{
		if (this.restoreJob != null)
		{
			// Completion goes through the same dispatcher the listeners watch, and the stop button
			// is disabled so cancel is not pressed again while the job winds down.
			this.restoreJob.fireCompleted(UIResources.resources.getMessage("USER_INTERRUPTED"));

			this.stopButton.setEnabled(false);
		}
		else
		{
			setStopped();
		}
	}

	protected final void confirmCancel()
	{
		new ConfirmCancelJobPanel(this, this.parentFrame).showMessage(3, UIResources.resources.getMessage("CONFIRM_RESTORE_CANCEL_QUESTION"));
	}

	protected final void showLog()
	{
		if (this.restoreSet == null)
		{
			return;
		}

		// The log popup is limited to this backup set and job id, with its filter and search
		// controls hidden.
		JRestoreLogPanel logPanel = new JRestoreLogPanel(this.parentFrame, RESTORE_SECTION_COLOR, this.restoreSet.getBackupSetID(), this.jobId, "");
		logPanel.setFilterVisible(false);
		logPanel.setSearchVisible(false);
		logPanel.showPopup();
	}

	/**
	 * Cancel confirmation that uses the restore colour and a stop-the-restore header.
	 */
	public static class ConfirmCancelJobPanel extends JBackupProcessListItem.ConfirmCancelJobPanel
	{
		public ConfirmCancelJobPanel(JRestoreProcessListItem item, ComponentController controller)
		{
			super(item, controller);
			this.setSectionColor(RESTORE_SECTION_COLOR);
			this.setMessageHeader(UIResources.resources.getMessage("STOP_THE_RESTORE"));   
		}	
	}

}
