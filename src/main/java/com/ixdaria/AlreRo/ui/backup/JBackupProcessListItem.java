package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBackupLogPanel;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JViewLogButton;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.TimeSpan;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * One backup job row: the destination's name, its progress, status and times, a stop button and
 * a log button. The row listens on its own BackupSetEvent, which the backup command fires to.
 */
public class JBackupProcessListItem extends JPanel implements UIConstants
{
	protected ComponentController parentFrame;
	protected BackupSet backupSet;
	protected String destinationId;
	protected String jobId = "";
	protected ProgressStatusPanel progressStatusPanel = new ProgressStatusPanel();
	protected ElapsedTimeLabel elapsedTimeLabel = new ElapsedTimeLabel();
	protected JIxdariaButton stopButton = new JIxdariaButton()
	{
		protected void onClick(MouseEvent e)
		{
			confirmCancel();
		}
	};
	protected JViewLogButton logButton = new JViewLogButton()
	{
		protected void onClick(MouseEvent e)
		{
			showLog();
		}
	};
	protected JIxdariaTextLabel nameLabel = new JIxdariaTextLabel();

	private BackupSetEvent destination;
	private CancelListener cancelListener = null;
	private ElapsedTimer timer = null;
	private String status = "";
	private long startTime = 0L;

	public JBackupProcessListItem(ComponentController parentFrame, BackupSet backupSet, String destinationId)
	{
		this.parentFrame = parentFrame;
		this.backupSet = backupSet;
		this.destinationId = destinationId;
		this.destination = new BackupSetEvent(destinationId);
		this.destination.addListener(new EventAdapter()
		{
			public void onStart(FiredEvent e)
			{
				setStarted();
			}

			public void onLog(FiredEvent e)
			{
				updateStatus(null, String.valueOf(e.getData()), 0);
			}

			public void onComplete(FiredEvent e)
			{
				updateStatus(null, String.valueOf(e.getData()), 1);
			}

			public void onProgress(FiredEvent e)
			{
				if (e.getData() instanceof BackupState)
				{
					progressStatusPanel.updateState((BackupState)e.getData());
				}
				setStopped();
			}

			public void onRepair(FiredEvent e)
			{
				if (e.getData() instanceof Integer)
				{
					progressStatusPanel.updateProgress(((Integer)e.getData()).intValue());
				}
			}

			public void onDelete(FiredEvent e)
			{
				if (e.getData() instanceof TimeSpan)
				{
					progressStatusPanel.updateTimeLeft(((TimeSpan)e.getData()).timeLeft, ((TimeSpan)e.getData()).bytesLeft);
				}
			}

			public void onCreate(FiredEvent e)
			{
				if (e.getData() instanceof UploadedInfo)
				{
					progressStatusPanel.updateDone(((UploadedInfo)e.getData()).fileCount, ((UploadedInfo)e.getData()).bytes);
				}
			}

			public void onRename(FiredEvent e)
			{
				if (e.getData() instanceof Long)
				{
					progressStatusPanel.updateTransferRate(((Long)e.getData()).longValue());
				}
			}

			public void onFinished()
			{
				setStopped();
			}

			public void onAbort()
			{
				setStopped();
			}
		});
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit()
	{
		setOpaque(false);
		setLayout(new BorderLayout());
		AbstractDestination dest = (backupSet != null && destinationId != null) ? backupSet.getDestination(destinationId) : null;
		nameLabel.setFont(IxdariaTheme.subTitleFont);
		nameLabel.setText(dest != null ? dest.getName() : "");
		stopButton.setButtonText(UIResources.resources.getMessage("STOP"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.setOpaque(false);
		buttons.add(logButton);
		buttons.add(stopButton);
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.add(nameLabel, BorderLayout.CENTER);
		header.add(buttons, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(progressStatusPanel, BorderLayout.CENTER);
		add(elapsedTimeLabel, BorderLayout.SOUTH);
	}

	public final BackupSetEvent getDestination()
	{
		return destination;
	}

	public final void setCancelListener(CancelListener listener)
	{
		this.cancelListener = listener;
	}

	public final void setFirstItem(boolean firstItem)
	{
		setBorder(BorderFactory.createEmptyBorder(firstItem ? 0 : 15, 0, 0, 0));
	}

	/**
	 * The id of the started job; the log of this row is read under it.
	 */
	public final void setJobStatus(String jobId)
	{
		this.jobId = jobId;
		if (jobId != null && !"stopped".equals(status))
		{
			setStarted();
		}
	}

	/**
	 * Shows or hides the progress details under the name.
	 */
	public final void setDetailVisible(boolean visible)
	{
		progressStatusPanel.setVisible(visible);
		elapsedTimeLabel.setVisible(visible);
	}

	/**
	 * Clears the progress shown before the job is started again.
	 */
	public final void resetProgress()
	{
		status = "";
		progressStatusPanel.initialize();
		elapsedTimeLabel.setText("");
	}

	/**
	 * Shows the job as running and starts counting its time.
	 */
	public final void startProgress()
	{
		setStarted();
	}

	public final String getStatus()
	{
		return status;
	}

	public final boolean isRunning()
	{
		return "running".equals(status);
	}

	protected synchronized void setStarted()
	{
		if (isRunning())
		{
			return;
		}
		status = "running";
		progressStatusPanel.updateTimes(startTime = System.currentTimeMillis(), 0L);
		stopButton.setEnabled(true);
		timer = new ElapsedTimer(this);
		timer.start();
	}

	protected synchronized void setStopped()
	{
		if ("stopped".equals(status))
		{
			return;
		}
		status = "stopped";
		progressStatusPanel.updateTimes(startTime, System.currentTimeMillis());
		if (timer != null)
		{
			timer.stopTimer();
		}
		stopButton.setEnabled(false);
		if (cancelListener != null)
		{
			cancelListener.onCancel();
		}
	}

	public final void markStopped()
	{
		setStopped();
	}

	/**
	 * Stops the job without asking.
	 */
	public final void stop()
	{
		cancelJob();
	}

	protected void updateStatus(String name, String value, int code)
	{
		progressStatusPanel.setStatus(value);
	}

	protected void cancelJob()
	{
		destination.fireInterruptedByUserEvent(UIResources.resources.getMessage("USER_INTERRUPTED"));
		stopButton.setEnabled(false);
	}

	protected void confirmCancel()
	{
		new ConfirmCancelJobPanel(this, this.parentFrame).showMessage(3, UIResources.resources.getMessage("CONFIRM_BACKUP_CANCEL_QUESTION"));
	}

	protected void showLog()
	{
		if (backupSet == null)
		{
			return;
		}
		JBackupLogPanel logPanel = new JBackupLogPanel(parentFrame, BACKUP_SECTION_COLOR, backupSet.getID(), jobId, destinationId, "");
		logPanel.showPopup();
	}

	/**
	 * Progress bar with the status line, the job's start and end times, the files and bytes done,
	 * and the bytes and time left with the transfer rate below it.
	 */
	public static class ProgressStatusPanel extends JPanel
	{
		private JProgressBar progressBar = new JProgressBar(0, 100);
		private JIxdariaTextLabel statusLabel = new JIxdariaTextLabel();
		private JIxdariaTextLabel timesLabel = new JIxdariaTextLabel();
		private JIxdariaTextLabel doneLabel = new JIxdariaTextLabel();
		private JIxdariaTextLabel leftLabel = new JIxdariaTextLabel();
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private long secondsLeft = 0L, bytesLeft = 0L, bitsPerSecond = 0L;

		public ProgressStatusPanel()
		{
			super(new GridLayout(0, 1));
			setOpaque(false);
			progressBar.setStringPainted(true);
			add(progressBar);
			add(statusLabel);
			add(timesLabel);
			add(doneLabel);
			add(leftLabel);
		}

		public void initialize()
		{
			progressBar.setValue(0);
			statusLabel.setText("");
			timesLabel.setText("");
			doneLabel.setText("");
			leftLabel.setText("");
			secondsLeft = bytesLeft = bitsPerSecond = 0L;
		}

		public void setStatus(String text)
		{
			statusLabel.setText(text);
		}

		/**
		 * The job's final state; its message key is one of the engine's (cbCoreRes).
		 */
		public void updateState(BackupState state)
		{
			statusLabel.setText(state.describe());
		}

		public void updateProgress(int percent)
		{
			progressBar.setValue(percent);
		}

		/**
		 * The job's start and end times; 0 for one not known yet.
		 */
		public void updateTimes(long startTime, long endTime)
		{
			timesLabel.setText((startTime > 0 ? format.format(new Date(startTime)) : "") + " - " + (endTime > 0 ? format.format(new Date(endTime)) : ""));
		}

		public void updateDone(long files, long bytes)
		{
			doneLabel.setText(UIResources.resources.getMessage("JOB_PROGRESS_DONE", Long.valueOf(files), NumberUtil.formatSizeShort(bytes)));
		}

		public void updateTimeLeft(long seconds, long bytes)
		{
			secondsLeft = seconds;
			bytesLeft = bytes;
			showLeft();
		}

		/**
		 * The transfer rate in bits per second, shown in bytes per second.
		 */
		public void updateTransferRate(long bitsPerSecond)
		{
			this.bitsPerSecond = bitsPerSecond;
			showLeft();
		}

		private void showLeft()
		{
			leftLabel.setText(UIResources.resources.getMessage("JOB_PROGRESS_LEFT", NumberUtil.formatSizeShort(bytesLeft), BackupSetActions.formatDuration(secondsLeft * 1000L), NumberUtil.formatSizeShort(bitsPerSecond >> 3)));
		}
	}

	/**
	 * Shows the seconds since the job started as h:mm:ss.
	 */
	public static class ElapsedTimeLabel extends JIxdariaTextLabel
	{
		public void setElapsedTime(long seconds)
		{
			setText(seconds / 3600 + ":" + String.format("%02d:%02d", seconds / 60 % 60, seconds % 60));
		}
	}

	public static class ConfirmCancelJobPanel extends JBasicConfirmPanel
	{
		private JBackupProcessListItem item;

		public ConfirmCancelJobPanel(JBackupProcessListItem item, ComponentController controller)
		{
			super(controller);
			this.item = item;
			setSectionColor(BACKUP_SECTION_COLOR);
			setMessageHeader(UIResources.resources.getMessage("STOP_THE_BACKUP"));
		}

		public void showMessage(int type, String message)
		{
			showMessage(type, message, false);
		}

		protected void onOk()
		{
			super.onOk();
			item.cancelJob();
		}
	}
}
