/*
 * Confirmation panel that deletes a backup set from each of its storage destinations in turn once
 * the user accepts. OK marks the set for deletion and starts the first job. Each job reports
 * through the log listener, whose end event calls deleteNextDestination again until the list runs
 * out. The cancelled and finished flags decide whether Cancel stops the running job or closes the
 * panel.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backup.CfsBackupSetRemover;
import com.alrero.backup.CloudFileManager;
import com.alrero.backup.LogEventAdapter;
import com.alrero.backup.RemoverLogger;
import com.alrero.backup.ReportManager;

import java.io.File;
import java.util.ArrayList;

public class JBSetDeleteProgressPanel extends JBasicConfirmPanel
{
	/**
	 * Set by Cancel during a run and checked before the next destination is started.
	 */
	private boolean stopped = false;

	private ReportManager reportManager;
	private BackupSet backupSet = null;
	private ArrayList<AbstractDestination> destinations = null;
	/**
	 * Index of the destination started last; -1 means none has been started yet.
	 */
	private int destinationIndex = -1;
	/**
	 * Set once OK starts the deletion run; onCancel reads it to tell a running delete from a plain
	 * dismissal.
	 */
	private boolean cancelled = false;
	/**
	 * Set when the run ends or any error is shown.
	 */
	private boolean finished = false;

	private RemoverLogger eventManager = new RemoverLogger();
	protected CfsBackupSetRemover deleteTask = null;
	private static com.ixdaria.obc.core.ObcRes resource = ProjectInfo.getResource();

	protected boolean errorOccurred = false;

	public JBSetDeleteProgressPanel(ComponentController parent, BackupSet backupSet)
	{
		super(parent);

		this.backupSet = backupSet;

		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
		this.reportManager = projectInfo != null ? projectInfo.getReportManager() : null;

		File setFile = new File(backupSet.getWorkingDir(), backupSet.getID() + "-Delete"); //$NON-NLS-1$

		DestinationSettings destinationSettings;
		destinations = backupSet == null ? null :
				(destinationSettings = backupSet.getDestinationSettings()) == null ? null : destinationSettings.getDestinations();

		// add listener
		eventManager.removeAllListeners();
		// The listener field is already assigned here, because instance field initializers run
		// right after super() and before the constructor body.
		eventManager.addListener(listener);

		progressEventManager.removeAllListeners();
		progressEventManager.addListener(progressListener);

		this.setSectionColor(BACKUP_SETS_SECTION_COLOR);
	}

	@Override
	protected final void onOk()
	{
		cancelled = true;
		okButton.setVisible(false);
		cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));

		backupSet.setDelete(true);

		deleteNextDestination();
	}

	@Override
	protected final void onCancel()
	{
		if (cancelled && !finished)
		{
			stopped = true;

			if (deleteTask != null)
			{
				deleteTask.cancel();
			}
		}
		else
		{
			super.onCancel();

			afterConfirm();
		}
	}

	public void afterConfirm()
	{}

	protected void deleteNextDestination() 
	{
		boolean succ = true;

		// Keeps looping while a job fails to start, so one bad destination does not end the whole
		// run.
		do
		{
			// With two destinations, index -1 starts 0, then 0 starts 1, then 1 > 0 finishes; an
			// empty list finishes at once because -1 > -2.
			if (stopped || backupSet == null || destinations == null || destinationIndex > destinations.size() - 2)
			{
				finish();
				break;
			}
			else
			{
				succ = deleteDestination(destinations.get(++destinationIndex));
			}
		}
		while(!succ);
	}

	protected final boolean deleteDestination(AbstractDestination destination)
	{
		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();

		try
		{
			deleteTask = CloudFileManager.startDeleteBSetJob(
					backupSet,
					destination.getId(),
					projectInfo,
					eventManager,
					reportManager,
					projectInfo.getSystemLogger());

			return true;
		}
		catch(Exception e)
		{
			// Any exception, including one from a null project info, is shown here, and showError
			// also sets finished.
			showError(e.getMessage());
		}

		return false;
	}

	protected final void finish()
	{
		cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
		finished = true;
	}

	public final void showInfo(String message)
	{
		showMessage(1, message);
	}

	public final void showProgress(String message)
	{
		showMessage(1, message);
	}

	public final void showError(String message)
	{
		// After an error, Cancel closes the panel instead of stopping a job.
		finished = true;

		showMessage(0, message);
	}

	private synchronized void showMessage(int messageType, String message)
	{
		setMessageType(messageType);

		messageLabel.setText(message);
		messageLabel.invalidate();
		jMaskPanel.validate();
	}

	public void confirmDeleteFiles()
	{
		showMessage(3, UIResources.resources.getMessage("CONFIRM_DELETE_BACKUP_FILES_QUESTION"), true);
	}

	private LogEventAdapter listener = new JBSetDeleteProgressPanel$1(this);

	private CloudEventSource progressEventManager = new CloudEventSource();

	private CloudEventAdapter progressListener = new JBSetDeleteProgressPanel$2(this);

	public final void setErrorOccurred()
	{
		errorOccurred = true;
	}

	static com.ixdaria.obc.core.ObcRes getResource()
	{
		return resource;
	}
}
