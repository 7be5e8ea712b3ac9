/*
 * Builds the Swing page that lets the user pick a backup set and one of its destinations, then
 * start, stop and inspect a space-freeing job run by SpaceFreeUpWorker. The action button's text
 * doubles as the page's state: Start launches the worker, Stop aborts it, and View log opens the
 * system log, with resetToStartView returning the button to Start when a selection changes. jbInit
 * must build every component before the constructor relabels them and loadBackupSets fills the
 * combo boxes, which in turn fills the destination list. The worker reaches the status label,
 * button and profile through package-level static accessors, and callers record progress through
 * setRunning and setStopping.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;
import com.alrero.backup.ReportScheduler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class JSpaceFreeingUpUtilityPanel extends JPanel implements UIConstants, Keyed
{
	private UserProfile profile;
	/**
	 * Created anew on each Start; stopProcess aborts the one created most recently.
	 */
	private SpaceFreeUpWorker worker = null;
	/**
	 * Index 0 always holds the "All" entry, followed by one entry per backup set in the profile's
	 * order.
	 */
	private NamePair backupSetItems[];

	/**
	 * Laid out like backupSetItems: index 0 is "All", then one entry per destination of the
	 * selected set.
	 */
	private NamePair destinationItems[] = null;
	private ComponentController parentWindow;

	/**
	 * Changed only through setRunning; JUtilitiesSectionPanel reads it through isRunning to decide
	 * whether closing needs confirmation.
	 */
	private boolean running = false;
	private boolean stopping = false;

	/**
	 * Evaluated once, when the class loads; it stays null if no project info exists at that
	 * moment, and View log then shows an error instead of the log popup.
	 */
	private static final ReportScheduler logger = ProjectHolder.getProjectInfo() == null ? null : ProjectHolder.getProjectInfo().getSystemLogger();

	public JSpaceFreeingUpUtilityPanel(ComponentController parentWindow)
	{
		this.parentWindow = parentWindow;
		profile = ProjectHolder.getProjectInfo().getProfile();

		try
		{
			// Must run first: every component field is null until jbInit creates it, and each call
			// below dereferences them.
			jbInit();

			resetButtons();

			// Replaces the English placeholder texts set in jbInit with localized messages.
			headerTitle.setText(UIResources.resources.getMessage("FREE_UP_STORAGE_SPACE"));
			descriptionText.setText(UIResources.resources.getMessage("FREE_UP_STORAGE_SPACE_MSG"));
			mergeDeltaCheckBox.setText(UIResources.resources.getMessage("MERGE_INFILE_DELTA_FILES"));
			backupSetLabel.setText(UIResources.resources.getMessage("SELECT_A_BACKUP_SET"));
			destinationLabel.setText(UIResources.resources.getMessage("SELECT_A_DESTINATION"));
			actionButton.setButtonText(UIResources.resources.getMessage("START"));

			// A new backup set brings a different destination list, and any finished run's View
			// log state is dropped so the button offers Start again for the new choice.
			backupSetComboBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					resetToStartView();
					loadDestinations();
				}
			});

			destinationComboBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					resetToStartView();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Needs the components built by jbInit, so it runs after the try block.
		loadBackupSets();
	}

	/**
	 * Puts the controls in their initial Start state; no other line in this class makes the
	 * merge-delta checkbox visible again.
	 */
	private void resetButtons()
	{
		try
		{
			mergeDeltaCheckBox.setVisible(false);
			actionButton.setButtonText(UIResources.resources.getMessage("START"));
			actionButton.setVisible(true);
			statusLabel.setVisible(false);

			scrollPane.getViewport().setBackground(Color.white);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the backup set list from the profile and then refreshes the destinations for
	 * whatever the new model selects. With two backup sets, for example, the array gets three
	 * entries: "All" first, then each set's ID paired with its name. JUtilitiesSectionPanel calls
	 * it again after settings reload.
	 */
	public final void loadBackupSets()
	{
		mergeDeltaCheckBox.setSelected(false);

		resetToStartView();

		ArrayList<BackupSet> backupSetList = profile.getBackupSets();

		// The extra slot is index 0, reserved for the "All" entry.
		backupSetItems = new NamePair[backupSetList.size() + 1];
		int i = 0;
		backupSetItems[i++] = new NamePair("All", UIResources.resources.getMessage("ALL"));

		for (BackupSet backupSet : backupSetList)
		{
			backupSetItems[i++] = new NamePair(backupSet.getID(), backupSet.getName());
		}

		backupSetComboBox.setModel(new DefaultComboBoxModel<NamePair>(backupSetItems));

		loadDestinations();
	}

	@Override
	public final String getKey()
	{
		return "Utilities_SpaceFreeUp.html";
	}

	/**
	 * With "All" selected, the destination chooser is hidden and its previous model is left as it
	 * was. Otherwise the chosen set's destinations are listed behind a leading "All" entry.
	 */
	private void loadDestinations()
	{
		String backupSetId = getSelectedBackupSetId();

		if ("All".equals(backupSetId))
		{
			jDestinationListPanel.setVisible(false);
		}
		else
		{
			jDestinationListPanel.setVisible(true);

			BackupSet backupSet = profile.getBackupSetById(backupSetId);
			ArrayList<AbstractDestination> destinations = backupSet.getDestinationSettings().getDestinations();

			destinationItems = new NamePair[destinations.size() + 1];
			int d = 0;
			destinationItems[d++] = new NamePair("All", UIResources.resources.getMessage("ALL"));
			for (AbstractDestination destination : destinations)
			{
				String name = destination.getName();
				String type = destination.getTypeName();
				// Labels differ by destination type. Dropbox gets the fixed suffix "
				// (App\AlreRo)", Pooled shows the bare name, and any other type appends its top
				// directory in parentheses when it is non-empty. A destination named "Office" with
				// top dir "backups" becomes "Office (backups)"; an empty top dir gives just
				// "Office".
				if (CloudType.Dropbox.name().equals(type))
				{
					destinationItems[d] = new NamePair(destination.getId(), name + " (" + "App\\AlreRo" + ")");
				}
				else if (CloudType.Pooled.name().equals(type))
				{
					destinationItems[d] = new NamePair(destination.getId(), name);
				}
				else
				{
					String topDir = destination.getTopDir();
					destinationItems[d] = new NamePair(destination.getId(), name + ("".equals(topDir) ? "" : (" (" + topDir + ")")));
				}
				// d starts at 1, so the k-th destination (counting from 0) lands at index k+1.
				d++;
			}

			destinationComboBox.setModel(new DefaultComboBoxModel<NamePair>(destinationItems));
		}
	}

	public final void setRunning(boolean running)
	{
		this.running = running;
	}

	public final void setStopping(boolean stopping)
	{
		this.stopping = stopping;
	}

	/**
	 * The status line and the action button (which turns into "View log"), for the worker.
	 */
	static JBulletLabel getStatusLabel(JSpaceFreeingUpUtilityPanel panel)
	{
		return panel.statusLabel;
	}

	static JIxdariaButton getViewLogButton(JSpaceFreeingUpUtilityPanel panel)
	{
		return panel.actionButton;
	}

	/** The profile holding the backup sets and proxy settings, for the worker. */
	static UserProfile getProfile(JSpaceFreeingUpUtilityPanel panel)
	{
		return panel.profile;
	}

	public final boolean isRunning()
	{
		return running;
	}

	/**
	 * Acts only in the View log state, so a selection change while the button shows Start or Stop
	 * leaves the button as it is.
	 */
	private void resetToStartView()
	{
		if (UIResources.resources.getMessage("VIEW_LOG").equals(actionButton.getButtonText()))
		{
			actionButton.setButtonText(UIResources.resources.getMessage("START"));
			actionButton.setVisible(true);
			statusLabel.setVisible(false);
		}
	}

	/**
	 * Dispatches on the button's current localized text, so the three branches are the Start, Stop
	 * and View log states.
	 */
	public final void onActionClicked()
	{
		if (UIResources.resources.getMessage("START").equals(actionButton.getButtonText()))
		{
			String backupSetId = getSelectedBackupSetId();
			// Stays empty when the destination combo box is disabled or its selection is not a
			// NamePair.
			String destinationIdOrAll = "";

			// Read before setSelectionEnabled(true) below disables this combo box; after that call
			// this check would always fail.
			if (destinationComboBox.isEnabled())
			{
				Object obj = destinationComboBox.getSelectedItem();
				if (obj instanceof NamePair)
				{
					destinationIdOrAll = ((NamePair) obj).getName();
				}
			}

			actionButton.setButtonText(UIResources.resources.getMessage("STOP"));
			statusLabel.setVisible(true);
			statusLabel.setBulletType(2);
			statusLabel.setText(UIResources.resources.getMessage("PENDING"));
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			setSelectionEnabled(true);

			try
			{
				// The worker receives the panel itself so it can update the status label and
				// button through the static accessors; the last argument is always false here.
				worker = new SpaceFreeUpWorker(this, backupSetId, destinationIdOrAll, false);
				worker.execute();
			}
			catch (Throwable t)
			{
				JUtilitiesSectionPanel.showErrorMessage(parentWindow, 0, t.getMessage());
			}
		}
		else if (UIResources.resources.getMessage("STOP").equals(actionButton.getButtonText()))
		{
			stopProcess();
		}
		else if (UIResources.resources.getMessage("VIEW_LOG").equals(actionButton.getButtonText()))
		{
			if (logger == null)
			{
				JUtilitiesSectionPanel.showErrorMessage(parentWindow, 0, UIResources.resources.getMessage("CANNOT_RETRIEVE_LOGGER_MSG"));
			}
			else
			{
				// Passes the shared system logger together with the "SpaceFreeUp" name to the log
				// popup.
				JUtilityLogPanel jLogPanel = new JUtilityLogPanel(parentWindow, UTILITIES_SECTION_COLOR, logger, "SpaceFreeUp");
				jLogPanel.showPopup();
			}
		}
	}

	/**
	 * Returns the selected NamePair's getName value, which loadDestinations uses as a backup set
	 * ID. Returns "" when the selection is anything else, such as null on an empty model.
	 */
	private String getSelectedBackupSetId()
	{
		Object obj = backupSetComboBox.getSelectedItem();
		if (obj instanceof NamePair)
		{
			return ((NamePair) obj).getName();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Expects Start to have created a worker. It switches the button straight to View log and
	 * shows a stopping message. The close-confirmation dialog in JUtilitiesSectionPanel also calls
	 * it.
	 */
	public final void stopProcess()
	{
		worker.abort();
		actionButton.setButtonText(UIResources.resources.getMessage("VIEW_LOG"));
		statusLabel.setVisible(true);
		statusLabel.setBulletType(5);
		statusLabel.setText(UIResources.resources.getMessage("STOPPING_THE_PROCESS") + " ...");
		// Passing null makes the component inherit its parent's cursor again, which undoes the
		// wait cursor set on Start.
		setCursor(null);
	}

	// Passing true locks the selection controls while a job is running
	protected final void setSelectionEnabled(boolean enabled)
	{
		// Each control takes the negation of the argument, so passing false re-enables all three.
		backupSetComboBox.setEnabled(!enabled);
		destinationComboBox.setEnabled(!enabled);
		mergeDeltaCheckBox.setEnabled(!enabled);
	}

	/**
	 * Creates every component and assembles the tree. The scroll pane holds the scrollable panel,
	 * which holds the content panel: header and selectors at the top, status in the center and the
	 * action button at the bottom. The English texts set here are placeholders that the
	 * constructor overwrites.
	 */
	private void jbInit()
	{
		new JIxdariaComboBox();

		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jFreeUpStorageSpacePanel = new JPanel();
		jHeaderSelectionPanel = new JPanel();
		headerTitle = new JSubTitleLabel();
		descriptionText = new JIxdariaTextParagraph();
		jSelectionPanel = new JPanel();
		mergeDeltaCheckBox = new JIxdariaCheckBox();
		jBackupSetListPanel = new JPanel();
		backupSetLabel = new JIxdariaTextLabel();
		backupSetComboBox = new JIxdariaComboBox();
		jDestinationListPanel = new JPanel();
		destinationLabel = new JIxdariaTextLabel();
		destinationComboBox = new JIxdariaComboBox();

		jProgressBarPanel = new JPanel();
		statusLabel = new JBulletLabel();

		// The anonymous subclass routes the button's click hook to onActionClicked, so all three
		// button states share one handler.
		actionButton = new JIxdariaButton()
		{
			@Override
			protected final void onClick(MouseEvent e)
			{
				onActionClicked();
			}
		};

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		scrollablePanel.setLayout(new BorderLayout());

		jFreeUpStorageSpacePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
		jFreeUpStorageSpacePanel.setOpaque(false);
		jFreeUpStorageSpacePanel.setLayout(new BorderLayout());

		jHeaderSelectionPanel.setOpaque(false);
		jHeaderSelectionPanel.setLayout(new BorderLayout());

		headerTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		headerTitle.setForeground(UTILITIES_SECTION_COLOR);
		headerTitle.setText("Free Up Storage Space");

		jHeaderSelectionPanel.add(headerTitle, BorderLayout.NORTH);

		descriptionText.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		descriptionText.setText("To remove obsolete files from your backup destination according to your retention policy setting to free up your storage space, select backup set(s), destination(s) and then press Start.");
		jHeaderSelectionPanel.add(descriptionText, BorderLayout.CENTER);

		jSelectionPanel.setOpaque(false);
		jSelectionPanel.setLayout(new GridBagLayout());

		mergeDeltaCheckBox.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		mergeDeltaCheckBox.setText("Merge In-File Delta files");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// In the selection grid the destination chooser sits at row 1 and this checkbox at row 2;
		// the backup set chooser is added with unset row and column.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0D;
		jSelectionPanel.add(mergeDeltaCheckBox, gridBagConstraints);

		jBackupSetListPanel.setOpaque(false);
		jBackupSetListPanel.setLayout(new BorderLayout(0, 4));

		backupSetLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		backupSetLabel.setText("Select a backup set");
		jBackupSetListPanel.add(backupSetLabel, BorderLayout.NORTH);

		backupSetComboBox.setPreferredSize(new Dimension(500, 19));
		jBackupSetListPanel.add(backupSetComboBox, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0D;

		jSelectionPanel.add(jBackupSetListPanel, gridBagConstraints);

		jDestinationListPanel.setOpaque(false);
		jDestinationListPanel.setLayout(new BorderLayout(0, 4));

		destinationLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		destinationLabel.setText("Select a destination");
		jDestinationListPanel.add(destinationLabel, BorderLayout.NORTH);

		jDestinationListPanel.add(destinationComboBox, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0D;

		jSelectionPanel.add(jDestinationListPanel, gridBagConstraints);

		jHeaderSelectionPanel.add(jSelectionPanel, BorderLayout.SOUTH);

		jFreeUpStorageSpacePanel.add(jHeaderSelectionPanel, BorderLayout.NORTH);

		jProgressBarPanel.setOpaque(false);
		jProgressBarPanel.setLayout(new BorderLayout());

		statusLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		statusLabel.setText("Completed successfully");
		statusLabel.setBulletType(5);
		jProgressBarPanel.add(statusLabel, BorderLayout.CENTER);
		jFreeUpStorageSpacePanel.add(jProgressBarPanel, BorderLayout.CENTER);

		actionButton.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		actionButton.setButtonText("Start");
		jFreeUpStorageSpacePanel.add(actionButton, BorderLayout.PAGE_END);

		scrollablePanel.add(jFreeUpStorageSpacePanel, BorderLayout.NORTH);

		scrollPane.setViewportView(scrollablePanel);

		this.add(scrollPane, BorderLayout.CENTER);
	}

	private JIxdariaComboBox backupSetComboBox;
	private JIxdariaTextLabel backupSetLabel;
	private JPanel jBackupSetListPanel;
	private JIxdariaComboBox destinationComboBox;
	private JIxdariaTextLabel destinationLabel;
	private JPanel jDestinationListPanel;

	private JIxdariaTextParagraph descriptionText;
	private JPanel jFreeUpStorageSpacePanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JSubTitleLabel headerTitle;
	private JPanel jHeaderSelectionPanel;

	private JIxdariaCheckBox mergeDeltaCheckBox;
	private JPanel jProgressBarPanel;
	private JBulletLabel statusLabel;
	private JPanel jSelectionPanel;
	private JIxdariaButton actionButton;
}
