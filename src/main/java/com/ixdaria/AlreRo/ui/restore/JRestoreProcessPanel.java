/*
 * Runs and tracks a restore in a process panel. setRestoreSource shows the backup set, replaces
 * the list with a single row for the source's restore set, and starts it at once through
 * confirmStart. Every row shares one cancel listener that calls checkAllStopped. When all rows
 * report "stopped", checkAllStopped wakes the thread blocked in stopAllAndWait and notifies the
 * panel's listeners. confirmCancelAll returns at once when nothing runs; otherwise it asks the
 * user, then stops the rows and waits for them.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.CancelListener;
import com.ixdaria.AlreRo.ui.backup.JBackupProcessPanel;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.alrero.backup.BackupSetListItem;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class JRestoreProcessPanel extends JBackupProcessPanel
{
	private ErrorReporter ownerWindow;

	/**
	 * Holds at most one row, since setRestoreSource clears it before adding one.
	 */
	private ArrayList<JRestoreProcessListItem> listItems2 = new ArrayList<JRestoreProcessListItem>();
	
	private RestoreOption restoreSource;

	private CancelListener jobListener = new CancelListener()
	{
		public final void onCancel()
		{
			checkAllStopped();
		}
	};

	/**
	 * Creates a new instance of JRestoreProcessPanel
	 */
	public JRestoreProcessPanel(ErrorReporter owner)
	{
		super(owner.getFrame(), null);
		this.ownerWindow = owner;
		
		try
		{
			setComponentProperties();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setComponentProperties()
	{
		super.setSectionColor(RESTORE_SECTION_COLOR);
	}

	public final void refreshTitle()
	{
		titleLabel.setText(UIResources.resources.getMessage("RESTORE"));
	}

	public final void setRestoreSource(RestoreOption source)
	{
		// A null source or a source without a backup set leaves the panel and restoreSource
		// unchanged.
		if (source == null)
		{
			return;
		}

		BackupSet backupSet = source.getBackupSet();
		if (backupSet == null)
		{
			return;
		}

		this.restoreSource = source;
		this.backupSetItem.setIcon(BackupSetListItem.getTypeIcon(backupSet.getType(), 1));
		this.backupSetItem.setName(backupSet.getName());

		RestoreSet rset = source.getRestoreSet();
				// Old rows leave both the panel and the list before the new one is added; with no
				// restore set the list stays empty and confirmStart starts nothing.
				this.jProcessListPanel.removeAll();
				this.listItems2.clear();
				if (rset != null)
				{
					JRestoreProcessListItem item = new JRestoreProcessListItem(this.ownerWindow, rset);
					item.setCancelListener(this.jobListener);
					item.setDetailVisible(true);
					
					jProcessListPanel.add(item);
					this.listItems2.add(item);
				}

		// The restore starts right away; no confirmation is asked here.
		confirmStart();
	}

	protected final void confirmStart()
	{
		try
		{
			// Each row takes the restore location, profile and options from restoreSource; a
			// missing restore set returns early, and any exception is swallowed silently.
			for (Iterator<JRestoreProcessListItem> it = listItems2.iterator(); it.hasNext();)
			{
				final JRestoreProcessListItem current = (JRestoreProcessListItem) it.next();
				current.resetProgress();
				
				RestoreSet rset = this.restoreSource.getRestoreSet();
				SimpleUserProfile profile = this.restoreSource.getRestoreProfile();
				RestoreLocation restoreType = this.restoreSource.getRestoreType();
				ControllerOptions options = this.restoreSource.getProfile();
				if (rset == null)
				{
					return;
				}
	
						current.runRestore(restoreType, profile, options);
						current.startProgress();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Synchronized because notify needs this object's monitor. With an empty list, 0 stopped
	 * equals size 0, so the listeners still fire.
	 */
	protected final synchronized void checkAllStopped()
	{
		int k = 0;
		for (Iterator it = this.listItems2.iterator(); it.hasNext();)
		{
			if ("stopped".equals(((JRestoreProcessListItem) it.next()).getStatus()))
			{
				k++;
			}
		}

		if (k == this.listItems2.size())
		{
			// Wakes one waiter in stopAllAndWait, which then checks hasRunningItem again.
			notify();
			this.eventHandler.notifyListeners();
		}
	}

	public final boolean confirmCancelAll()
	{
		if (!hasRunningItem())
		{
			return true;
		}

		ConfirmCancelAllJobsPanel confirmPanel = new ConfirmCancelAllJobsPanel(this, this.parentFrame);
		confirmPanel.showMessage(3,  UIResources.resources.getMessage("CONFIRM_RESTORE_CANCEL_QUESTION"), true);
		boolean confirm = confirmPanel.isYes();
		if (!confirm)
		{
			return false;
		}
		// Checked again because rows may have finished while the dialog was open.
		if (hasRunningItem())
		{
			stopAllAndWait(); 
		}

		return true;
	}

	/**
	 * Cancels run on the Swing event thread (at once when called there, else later), and this
	 * thread then blocks until no row is running any more; checkAllStopped calls notify.
	 */
	protected final void stopAllAndWait()
	{
		for (Iterator<JRestoreProcessListItem> it = listItems2.iterator(); it.hasNext();)
		{
			final JRestoreProcessListItem current = (JRestoreProcessListItem) it.next();
			if (current.isRunning())
			{
				if (SwingUtilities.isEventDispatchThread())
				{
					current.cancelJob();
				}
				else
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							current.cancelJob();
						}
					});
				}
			}
		}
		// wait releases the monitor so checkAllStopped can enter, and the while loop checks again
		// after every wake-up; an interrupt ends the wait early even if rows still run.
		try
		{
			synchronized(this)
			{
				while (hasRunningItem())
				{
					wait();
				}
			}
		}
		catch (InterruptedException e)
		{
			
		}
	}

	protected final boolean hasRunningItem()
	{
		for (Iterator<JRestoreProcessListItem> it = listItems2.iterator(); it.hasNext();)
		{
			final JRestoreProcessListItem current = (JRestoreProcessListItem) it.next();
			if (current.isRunning())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Cancel-all confirmation with a stop-the-restore header.
	 */
	public static class ConfirmCancelAllJobsPanel extends JBackupProcessPanel.ConfirmCancelAllJobsPanel
	{
		public ConfirmCancelAllJobsPanel(JRestoreProcessPanel obj, ComponentController controller)
		{
			super(obj, controller);
			this.setMessageHeader(UIResources.resources.getMessage("STOP_THE_RESTORE"));
		}
		
	}
	
}
