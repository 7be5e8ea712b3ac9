/*
 * Builds the restore step that shows the chosen backup set at the top and a list of that set's
 * destinations below it in a scroll pane. setBackupSet fills the header item and the list. The
 * list rebuilds only when the trimmed backup set ID changes. An action on the list goes through
 * selectionListener to handleDestinationChange. That method either reports an error or broadcasts
 * the chosen destination's ID to every handler added with setSelectionHandler, then clears the
 * list selection. A viewport listener pads the header panel by the width of the vertical scroll
 * bar so the header stays centred over the list.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ActionEventListener;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JDefaultList;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JIconTwoRowTextItem;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JRestoreSelectBSetDestPanel extends JPanel implements UIConstants, IxdariaTheme {
	/**
	 * Receives the error report when a list action has no destination selected.
	 */
	private ErrorReporter parentFrame;

	private BackupSet backupSet;

	/**
	 * Broadcasts the selected destination's ID to the listeners added through setSelectionHandler.
	 */
	private MessageBroadcaster selectionHandler = new MessageBroadcaster();

	/**
	 * Registered on destinationList at the end of the constructor, and delegates each list action
	 * to the static handleDestinationChange.
	 */
	private ActionEventListener selectionListener = new ActionEventListener() {
		public final void onAction() {
			handleDestinationChange(JRestoreSelectBSetDestPanel.this);
		}
	};

	private JIconTwoRowTextItem backupSetItem;
	private JFixedWidthPanel backupSetItemPanel;

	private JPanel jBSetPanel;

	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaScrollPane scrollPane;

	private JFixedWidthPanel destinationWrapper;
	private JDefaultList destinationList;
	private JPanel jDestinationPanel;

	private JPanel jSelectBSetDestPanel;
	private JSectionTitleLabel titleLabel;

	public JRestoreSelectBSetDestPanel(ErrorReporter parentFrame) {
		this.parentFrame = parentFrame;
		// If any step of construction throws, the exception is only printed and the panel stays
		// partly built.
		try {
			titleLabel = new JSectionTitleLabel();

			jSelectBSetDestPanel = new JPanel();
			jBSetPanel = new JPanel();
			backupSetItemPanel = new JFixedWidthPanel();
			backupSetItem = new JIconTwoRowTextItem();

			scrollPane = new JIxdariaScrollPane();

			scrollablePanel = new JIxdariaScrollablePanel();

			destinationWrapper = new JFixedWidthPanel();
			jDestinationPanel = new JPanel();
			destinationList = new JDefaultList();

			this.setOpaque(false);
			this.setLayout(new BorderLayout());
			titleLabel.setForeground(RESTORE_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// This literal title is temporary, because the localized message set later in the
			// constructor replaces it.
			titleLabel.setText("Select The Destination From Which To Restore Data");
			this.add(titleLabel, BorderLayout.NORTH);

			jSelectBSetDestPanel.setOpaque(false);
			jSelectBSetDestPanel.setLayout(new BorderLayout());

			jBSetPanel.setOpaque(false);
			jBSetPanel.setLayout(new GridBagLayout());
			// The 49 pixel top gap separates the backup set item from the title.
			backupSetItemPanel.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
			backupSetItemPanel.setLayout(new BorderLayout());
			backupSetItem.setTitleFont(bSetListItemTitleFont);
			backupSetItem.setIconGap(48);
			backupSetItemPanel.add(backupSetItem, BorderLayout.CENTER);

			// With default constraints the item sits alone in one centred cell.
			GridBagConstraints lc = new GridBagConstraints();
			lc.gridx = 0;
			lc.gridy = 0;
			jBSetPanel.add(backupSetItemPanel, lc);

			jSelectBSetDestPanel.add(jBSetPanel, BorderLayout.NORTH);

			scrollPane.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
			scrollablePanel.setLayout(new GridBagLayout());

			destinationWrapper.setLayout(new BorderLayout());

			jDestinationPanel.setOpaque(false);
			jDestinationPanel.setLayout(new BorderLayout());
			jDestinationPanel.add(destinationList, BorderLayout.CENTER);

			destinationWrapper.add(jDestinationPanel, BorderLayout.CENTER);

			// Vertical fill with both weights at 1 stretches the wrapper to the viewport height
			// while it keeps its own width, centred horizontally.
			GridBagConstraints dc = new GridBagConstraints();
			dc.fill = GridBagConstraints.VERTICAL;
			dc.weightx = 1.0;
			dc.weighty = 1.0;
			scrollablePanel.add(destinationWrapper, dc);

			scrollPane.setViewportView(scrollablePanel);

			jSelectBSetDestPanel.add(scrollPane, BorderLayout.CENTER);

			this.add(jSelectBSetDestPanel, BorderLayout.CENTER);

			scrollPane.getViewport().setBackground(Color.WHITE);

			destinationList.setScrollEnabled(false);

			titleLabel.setText(UIResources.resources.getMessage("SELECT_DESTINATION_FROM_WHICH_TO_RESTORE_TITLE"));

			// keep the backup set item aligned with the list when the vertical scroll bar appears
			scrollPane.getViewport().addChangeListener(new ChangeListener() {
				// When the vertical bar shows, the header panel gets a right border as wide as the
				// bar (for a 17 pixel bar, 0,0,0,17), so the header and the list are centred over
				// the same width; otherwise the border is reset to zero.
				public final void stateChanged(ChangeEvent e) {
					if (getScrollPane(JRestoreSelectBSetDestPanel.this).getVerticalScrollBar().isVisible()) {
						int vScrollBarWidth = getScrollPane(JRestoreSelectBSetDestPanel.this).getVerticalScrollBar().getWidth();
						getBSetPanel(JRestoreSelectBSetDestPanel.this).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, vScrollBarWidth));
					} else {
						getBSetPanel(JRestoreSelectBSetDestPanel.this).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
					}
					// Refreshes the whole panel so the changed border takes effect in the layout.
					JRestoreSelectBSetDestPanel.this.updateUI();
				}
			});

			// The handler is hooked up last, after the list has been placed in the layout.
			destinationList.setHandler(selectionListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * IDs are trimmed and a blank ID counts as null, so " A " and "A" match, and null matches "".
	 * When the IDs match, nothing changes, and the stored object stays the old one even if a
	 * different instance was passed in.
	 */
	public final void setBackupSet(BackupSet backupSet) {
		String newId = backupSet != null ? backupSet.getID() : null;
		String oldId = this.backupSet != null ? this.backupSet.getID() : null;

		if (newId != null && "".equals((newId = newId.trim()))) {
			newId = null;
		}
		if (oldId != null && "".equals((oldId = oldId.trim()))) {
			oldId = null;
		}

		if (!StringUtil.isEqual(newId, oldId)) {
			this.backupSet = backupSet;

			// A null backup set clears both the icon and the name of the header item.
			backupSetItem.setIcon(backupSet != null ? BackupSetListItem.getTypeIcon(backupSet.getType(), 1) : null);
			backupSetItem.setName(backupSet != null ? backupSet.getName() : null);

			BackupSet aBackupSet = backupSet;
			// setItems is called with this list even when it is empty (null set or no
			// destinations), so entries from the previous set do not remain.
			ArrayList destinationListItems = new ArrayList();
			if (aBackupSet != null) {
				ArrayList destinations = null;
				if ((destinations = aBackupSet.getDestinationSettings().getDestinations()) != null) {
					Iterator iterator = destinations.iterator();
					while (iterator.hasNext()) {
						// Each element must be an AbstractDestination, or the cast throws
						// ClassCastException.
						AbstractDestination destination = (AbstractDestination) iterator.next();
						destinationListItems.add(new DestinationListItem(destination));
					}
				}
			}
			destinationList.setItems(destinationListItems);
		}
	}

	/**
	 * Handlers accumulate, so every handler added receives each destination ID.
	 */
	public final void setSelectionHandler(MessageListener handler) {
		selectionHandler.addListener(handler);
	}

	/**
	 * A missing selection, or a selected item that is not a DestinationListItem, is reported with
	 * code 2; otherwise the destination's ID is fired. The selection is cleared in both cases.
	 */
	static void handleDestinationChange(JRestoreSelectBSetDestPanel panel) {
		ListItem object = panel.destinationList.getSelectedItem();
		DestinationListItem destinationListItem = object instanceof DestinationListItem ? ((DestinationListItem) object) : null;
		if (destinationListItem == null) {
			panel.parentFrame.reportError(2, UIResources.resources.getMessage("NO_DESTINATION_SELECTED_MSG"));
		} else {
			panel.selectionHandler.fireMessage(destinationListItem.getDestination().getId());
		}
		panel.destinationList.clearSelection();
	}

	/**
	 * Accessor used by the anonymous viewport listener.
	 */
	static JIxdariaScrollPane getScrollPane(JRestoreSelectBSetDestPanel panel) {
		return panel.scrollPane;
	}

	/**
	 * Accessor used by the anonymous viewport listener to change the header panel's border.
	 */
	static JPanel getBSetPanel(JRestoreSelectBSetDestPanel panel) {
		return panel.jBSetPanel;
	}
}
