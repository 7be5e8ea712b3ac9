package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JIconTwoRowTextItem;
import com.ixdaria.AlreRo.uicomponent.JMultiConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.DestinationListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * List the backup jobs, and confirm before start.
 */
public class JBackupProcessPanel
	extends JPanel
	implements UIConstants, IxdariaTheme
{
	/**
	 * Title color; setSectionColor changes it, and it is also handed to the confirm panels this
	 * class creates.
	 */
	private Color sectionColor = BACKUP_SECTION_COLOR;
	private BackupSetInfo runInfo;
	private ArrayList<JBackupProcessListItem> listItems = new ArrayList<JBackupProcessListItem>();
	/**
	 * Holds the status returned by the last confirmStart; every job item is given the same value.
	 */
	private String jobStatus = "";
	protected CloseNotifier eventHandler = new CloseNotifier();

	protected ComponentController parentFrame;
	private BackupFileIndex backupSetStore;

	protected JSectionTitleLabel titleLabel;
	protected JPanel jProcessPanel;
	private JPanel jBSetPanel;
	private JFixedWidthPanel bSetItemPanel;
	protected JIconTwoRowTextItem backupSetItem;
	protected JPanel jProcessListPanel;
	private JIxdariaScrollPane processScrollPane;
	private JIxdariaScrollablePanel processScrollablePanel;
	private JFixedWidthPanel processListWrapper;

	/**
	 * Constructor
	 */
	public JBackupProcessPanel(ComponentController parentFrame, BackupFileIndex backupSetStore)
	{
		// These two must be set before jbInit, since confirmStart later uses both.
		this.parentFrame = parentFrame;
		this.backupSetStore = backupSetStore;

		try
		{
			// Any exception here is only printed, so the panel can end up only partly built.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit()
		throws Exception
	{
		titleLabel = new JSectionTitleLabel();
		jProcessPanel = new JPanel();
		jBSetPanel = new JPanel();
		bSetItemPanel = new JFixedWidthPanel();
		backupSetItem = new JIconTwoRowTextItem();
		processScrollPane = new JIxdariaScrollPane();
		processScrollablePanel = new JIxdariaScrollablePanel();
		processListWrapper = new JFixedWidthPanel();
		jProcessListPanel = new JPanel();

		// Set up panel
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		
		// Title panel
		titleLabel.setForeground(sectionColor);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setText("Backup");
		this.add(titleLabel, BorderLayout.NORTH);

		// Process panel
		jProcessPanel.setOpaque(false);
		jProcessPanel.setLayout(new BorderLayout());

		// Backup Set panel
		jBSetPanel.setOpaque(false);
		jBSetPanel.setLayout(new GridBagLayout());

		// Top gap of 49 keeps the backup set item clear of the title, matching the 49 used by the
		// selection panel's scroll pane.
		bSetItemPanel.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
		bSetItemPanel.setLayout(new BorderLayout());

		backupSetItem.setTitleFont(bSetListItemTitleFont);
		backupSetItem.setIconGap(48);
		bSetItemPanel.add(backupSetItem, BorderLayout.CENTER);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		jBSetPanel.add(bSetItemPanel, gridBagConstraints);
		jProcessPanel.add(jBSetPanel, BorderLayout.NORTH);

		processScrollPane.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		processScrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		processScrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		processScrollablePanel.setLayout(new GridBagLayout());

		processListWrapper.setLayout(new BorderLayout());
		
		// Process list panel
		jProcessListPanel.setOpaque(false);
		jProcessListPanel.setLayout(new BoxLayout(jProcessListPanel, BoxLayout.Y_AXIS));
		processListWrapper.add(jProcessListPanel, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		processScrollablePanel.add(processListWrapper, gridBagConstraints);

		processScrollPane.setViewportView(processScrollablePanel);

		jProcessPanel.add(processScrollPane, BorderLayout.CENTER);
		this.add(jProcessPanel, BorderLayout.CENTER);

		processScrollPane.getViewport().setBackground(Color.white);
		
		// Replaces the literal "Backup" set above with the localized text.
		refreshTitle(); // localization
		
		// Keep the backup set item aligned with the list while the vertical scrollbar is shown
		processScrollPane.getViewport().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent pChangeEvent)
			{
				// Pads the right edge of the backup set row by the scrollbar width, so the row
				// stays centered over the list when the bar takes space. For example, a 12-pixel
				// bar gives a 12-pixel right border, and the border goes back to 0 when the bar is
				// hidden.
				if(processScrollPane.getVerticalScrollBar().isVisible())
				{
					int vbarWidth = processScrollPane.getVerticalScrollBar().getWidth();
					jBSetPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, vbarWidth));
				}
				else
					jBSetPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
					
				updateUI();
			}
		
		});
	}

	/**
	 * Changing the color later does not restyle confirm panels already created.
	 */
	public final void setSectionColor(Color pSectionColor)
	{
		this.sectionColor = pSectionColor;
		titleLabel.setForeground(sectionColor);
	}

	/**
	 * Update the displayed language when switch language
	 */
	public void refreshTitle()
	{
		titleLabel.setText(UIResources.resources.getMessage("BACKUP"));
	}

	/**
	 * Assume run info is already set (especially, the backup set, path and mode). Here, it just
	 * lists the backup jobs.
	 * @param info Run information that contains backup set, files/directories, etc.
	 */
	public final void setRunInfo(BackupSetInfo info)
	{
		this.runInfo = info;
		if (info != null)
		{
			BackupSet currentBackupSet = info.getBackupSet();
			if (currentBackupSet != null)
			{
				// Display backup set name
				backupSetItem.setIcon(BackupSetListItem.getTypeIcon(currentBackupSet.getType(), 1));
				backupSetItem.setName(currentBackupSet.getName());

				// Display jobs
				ArrayList<DestinationListItem> destList = info.getItems();
				// The panel and listItems are cleared together, so index x always matches between
				// them.
				JBackupProcessPanel.this.jProcessListPanel.removeAll();
				this.listItems.clear();
				if (destList != null)
				{
					JBackupProcessListItem listItem;
					for (int x = 0; x < destList.size(); x++)
					{
						listItem = new JBackupProcessListItem(parentFrame, currentBackupSet, destList.get(x).getDestination().getId());
						// Add listener to update after cancelled one job
						listItem.setCancelListener(this.processListener);
						
						// Only the first item is flagged; every later item gets a 15-pixel top gap
						// instead.
						if(x==0)
						{
							listItem.setFirstItem(true);
							
						}
						else
						{
							listItem.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
						}
						JBackupProcessPanel.this.jProcessListPanel.add(listItem);
						this.listItems.add(listItem);
					}
					processScrollPane.refresh();
				}

				// Runs even when destList is null. The list is then empty, so no destinations are
				// passed.
				confirmStart();
			}
		}
	}

	
	
	/**
	 * Starts the backup jobs of the current run info and passes the resulting status to each job.
	 */
	protected void confirmStart() {
		try {
			BackupSet backupSet = runInfo.getBackupSet();
			if (backupSet == null) {
				return;
			}

			String backupPath = runInfo.getPath();
			String backupMode = runInfo.getMode();
			boolean includeAclPermission = runInfo.isEnabled();

			ArrayList<JBackupProcessListItem> listItems = this.listItems;
			ArrayList destList = new ArrayList();
			for (JBackupProcessListItem job : listItems) {
				destList.add(job.getDestination());
			}
			JMultiConfirmPanel confirmPanel = new JMultiConfirmPanel(parentFrame, sectionColor);
			this.jobStatus = BackupSetActions.startBackup2(backupSetStore, backupSet, destList, backupPath, backupMode, includeAclPermission, confirmPanel);
			for (JBackupProcessListItem job : listItems) {
				job.setJobStatus(this.jobStatus);
			}
		} catch (Throwable t) {
			this.stopRunningItems();
			JMainPanel.showColoredMessage(this.parentFrame, this.sectionColor, 0, t.getMessage());
		}
	}
	
	/**
	 * Notify when all backup jobs are finished, regardless of success or not.
	 */
	protected synchronized void checkAllStopped()
	{
		int stoppedCount = 0;
		for (JBackupProcessListItem job : this.listItems)
		{
			// Only the exact status "stopped" counts as finished.
			if ("stopped".equals(job.getStatus()))
			{
				++stoppedCount;
			}
		}

		if (stoppedCount == this.listItems.size())
		{
			// Wakes a thread blocked in stopAllAndWait, then tells the close listeners.
			notify();
			eventHandler.notifyListeners();
		}
	}

	/**
	 * Shows confirm panel to ask user to stop all the backup. If it confirms, stop all and wait.
	 * @return true if all jobs have stopped; false otherwise, that is, user abandons stopping.
	 */
	public boolean confirmCancelAll()
	{
		// Returns true at once if nothing is running, so no dialog is shown.
		if (!this.hasRunningItem())
		{
			return true; // nothing to stop running
		}

		// Ask user again after aware the potential affect of stop all backup jobs
		JBasicConfirmPanel confirm = new ConfirmCancelAllJobsPanel(this, this.parentFrame);
		// Blocks until the user answers. Only a yes answer goes on to stop the jobs.
		confirm.showMessage(3, UIResources.resources.getMessage("CONFIRM_BACKUP_CANCEL_ALL_QUESTION"), true);
		if (!confirm.isYes())
		{
			return false;
		}

		// Stop all running backup jobs
		if (this.hasRunningItem())
		{
			this.stopAllAndWait();
		}

		return true;
	}

	/**
	 * Stop all items running backup.
	 */
	protected void stopAllAndWait()
	{
		// Stop all items running backup
		for (JBackupProcessListItem item : this.listItems)
		{
			if (item.isRunning())
			{
				// one by one
				if (SwingUtilities.isEventDispatchThread())
				{
					item.stop();
				}
				else
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							item.stop();
						}
					});
				}
			}
		}

		// Wait until all running items have finished
		try
		{
			synchronized (this)
			{
				// Waits with no timeout until no item is running; notify() in checkAllStopped
				// or an interrupt wakes it.
				while (this.hasRunningItem())
				{
					this.wait();
				}
			}
		}
		catch (InterruptedException e)
		{
			// continue and exit
		}
	}

	protected boolean hasRunningItem()
	{
		for (JBackupProcessListItem item : this.listItems)
		{
			if (item.isRunning())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mark all items that have not stopped yet as stopped.
	 */
	private void stopRunningItems()
	{
		for (JBackupProcessListItem job : this.listItems)
		{
			if (!"stopped".equals(job.getStatus()))
			{
				job.markStopped();
			}
		}
	}

	/**
	 * Adds a listener to be notified when all backup jobs have stopped.
	 */
	public final void setListener(CloseListener listener)
	{
		this.eventHandler.addListener(listener);
	}

	// ======================================================================
	// ==== A Listener for JBackupProcessListItem ===============================
	// ======================================================================
	
	 private CancelListener processListener = new CancelListener() {
		 public final void onCancel() {
		 checkAllStopped();
		 }
		 };

	
	
	// ======================================================================
	// ==== A Panel that displays the confirmation of stopping all backups ==
	// ======================================================================
	public static class ConfirmCancelAllJobsPanel
		extends JBasicConfirmPanel
	{
		public ConfirmCancelAllJobsPanel(JBackupProcessPanel pProcessPanel, ComponentController controller)
		{
			super(controller);
			// Takes the color at construction; later color changes do not affect an existing
			// instance.
			setSectionColor(pProcessPanel.sectionColor);
			setOkText(UIResources.resources.getMessage("STOP_ALL_BACKUPS"));
			setCancelText(UIResources.resources.getMessage("CANCEL"));
		}
	}
	
}
