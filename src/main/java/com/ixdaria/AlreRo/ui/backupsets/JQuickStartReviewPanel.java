/*
 * Builds a read-only review screen that sums up a backup set: its sources, its destinations, and
 * whether the user profile has a lock password. The constructor builds the component tree in
 * jbInit, makes the destination list and lock switch display-only, and swaps the built-in English
 * texts for localized messages. Passing a non-null set to setBackupSet runs reloadSettings, which
 * rebuilds the source items, the path box, the destination list and the switch state from the set
 * and the profile. Each of the three Change links forwards its click to the shared listeners
 * dispatcher, which callers join through addListener.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JDefaultList;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.Environment;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class JQuickStartReviewPanel extends JBSetBasicPanel implements UIConstants
{
	/**
	 * Colors the title, the three subtitles and the switch; jbInit reads it, so it must be
	 * assigned before jbInit runs.
	 */
	private Color sectionColor;
	/**
	 * Paths taken out of the selected source list before it is shown; the caller's list is stored
	 * as passed, not copied.
	 */
	private ArrayList<String> excludedSources;
	/**
	 * Read only for its lock password; reloadSettings refuses to run while this is null.
	 */
	private UserProfile profile;
	/**
	 * Created at declaration so it already exists when the anonymous link classes built in jbInit
	 * reference it.
	 */
	private LifecycleEventDispatcher listeners = new LifecycleEventDispatcher();
	
	public JQuickStartReviewPanel(ComponentController controlRef, Color sectionColor, ArrayList<String> excludedSources, UserProfile profile)
	{
		super();
		
		// These assignments must come before jbInit, which reads sectionColor while building the
		// labels and switch.
		this.sectionColor = sectionColor;
		this.excludedSources = excludedSources;
		this.profile = profile;
		
		try {
			jbInit();
			// Removing the mouse and motion listeners and turning scrolling off leaves the
			// destination list as a display of items only.
			destinationList.removeMouseListeners();
			destinationList.removeMouseMotionListeners();
			destinationList.setScrollEnabled(false);
			
			// The switch only shows the lock state; reloadSettings sets it, and the user cannot
			// toggle it here.
			privacyLockSwitch.setEnabled(false);
			
			// Localized messages replace the English defaults set in jbInit, so these calls must
			// run after jbInit has created the components.
			titleLabel.setText(UIResources.resources.getMessage("OKAY_READY") + "!");
			whatToBackupLabel.setText(UIResources.resources.getMessage("WHAT_TO_BACKUP"));
			changeBackupSourceLink.setText2(UIResources.resources.getMessage("CHANGE"));
			backupToWhereLabel.setText(UIResources.resources.getMessage("BACKUP_TO_WHERE"));
			changeDestinationLink.setText2(UIResources.resources.getMessage("CHANGE"));
			// The subtitle's message key depends on the product edition, so the one label reads
			// differently across editions.
			privacyLockLabel.setText(UIResources.resources.getMessage(ProjectInfo.getConstant().isFullEdition() ? "PASSWORD_LOCK" : "PRIVACY_LOCK"));
			changePrivacyLockLink.setText2(UIResources.resources.getMessage("CHANGE"));
		}
		catch(Exception e)
		{
			// Any exception from jbInit or the message lookups is printed and swallowed, so
			// construction still finishes, possibly with a partly built tree or default texts.
			e.printStackTrace();
		}
	}
	
	protected final void setControlsEnabled(boolean enabled)
	{
	}

	/**
	 * A null set is stored without a reload, so the previously shown contents stay on screen; a
	 * non-null set rebuilds everything.
	 */
	protected final void setBackupSet(BackupSet backupSet)
	{
		if(backupSet == null)
		{
			this.backupSet = backupSet;
			return;
		}

		this.backupSet = backupSet;
		reloadSettings();
	}
	
	/**
	 * Throws RuntimeException when the set or profile is null or the set's application settings
	 * are not FileSettings. The source item panel is cleared before the FileSettings check, so
	 * that failure leaves the source section empty.
	 */
	protected final void reloadSettings()
	{
		if(backupSet == null)
		{
			throw new RuntimeException("[JQuickStartReviewPanel.showSetting] Backup Set cannot be NULL.");
		}
		if(profile == null)
		{
			throw new RuntimeException("[JQuickStartReviewPanel.showSetting] User Profile cannot be NULL.");
		}
		
		// Show Backup Sources
		jBackupSourceListItemPanel.removeAll();
		AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
		if(!(appSettings instanceof FileSettings))
		{
			throw new RuntimeException("[JQuickStartReviewPanel.loadRecommendedBackupSources] File settings is invalid.");
		}

		FileSettings fileSettings = (FileSettings)appSettings;
		// On Windows, one fixed item is added for each matching shortcut in the file settings,
		// shown disabled and without a check box. Other platforms add four-state items, which
		// appear only when their selection state is non-zero.
		if (Environment.IS_WINDOWS)
		{
			if (BackupSrcShortCutManager.hasDesktop(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createDesktopItem(), false, true);
			}
			if (BackupSrcShortCutManager.hasDocuments(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createMyDocumentsItem(), false, true);
			}
			if (BackupSrcShortCutManager.hasMusic(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createFavoritesItem(), false, true);
			}
			if (BackupSrcShortCutManager.hasPictures(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createOutlookItem(), false, true);
			}
			// Either shortcut adds the same single item, so having both still yields one entry.
			if (BackupSrcShortCutManager.hasVideos(fileSettings) || BackupSrcShortCutManager.hasDownloads(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createMailItem(), false, true);
			}
			if (BackupSrcShortCutManager.hasFavorites(fileSettings))
			{
				addSourceListItem(JBSetSourceListItem.createWindowsLiveMailItem(), false, true);
			}
		}
		else if (Environment.IS_MAC)
		{
			addStatesSourceItem(JBSetSource4StatesListItem.createDesktopSourceItem());
			addStatesSourceItem(JBSetSource4StatesListItem.createHomeSourceItem());
			addStatesSourceItem(JBSetSource4StatesListItem.createDocumentsSourceItem());
			addStatesSourceItem(JBSetSource4StatesListItem.createMoviesSourceItem());
			addStatesSourceItem(JBSetSource4StatesListItem.createMusicSourceItem());
			addStatesSourceItem(JBSetSource4StatesListItem.createPicturesSourceItem());
		}
		else
		{
			addStatesSourceItem(JBSetSource4StatesListItem.createLinuxHomeSourceItem());
		}
		
		// Backup Source Path
		refreshSourcePath();
		
		// Show Destinations
		ArrayList<ListItem> destinations = new ArrayList<ListItem>();
		// Pooled destinations are flattened, so the list shows only their member destinations.
		collectDestinations(destinations, backupSet.getDestinationSettings().getDestinations());
		destinationList.setItems(destinations);
		
		// Show Privacy Lock status
		String pLock = profile.getLockPassword();
		// The switch is on only for a non-null, non-empty lock password; for example, both null
		// and "" leave it off.
		privacyLockSwitch.setSwitchOn(pLock != null && !"".equals(pLock));
	}
	
	/**
	 * The item gets the backup set first because its selection state is read from that set; state
	 * 0 means it is left out.
	 */
	private void addStatesSourceItem(JBSetSource4StatesListItem itemJBSetSourceItem)
	{
		itemJBSetSourceItem.setBackupSet(backupSet);
		if (itemJBSetSourceItem.getSelectionState() != 0)
		{
			addSourceListItem(itemJBSetSourceItem, true, false);
		}
	}
	
	/**
	 * Every item gets 5 px of top spacing and is stacked vertically by the panel's Y-axis
	 * BoxLayout.
	 */
	private void addSourceListItem(JBSetSourceListItem item, boolean checkVisible, boolean enabled)
	{
		item.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		item.setCheckVisible(checkVisible);
		item.setEnabled(enabled);
		jBackupSourceListItemPanel.add(item);
	}
	
	/**
	 * Joins the selected sources, minus the excluded ones, into one newline-separated text. The
	 * path box stays hidden when nothing is left.
	 */
	private void refreshSourcePath()
	{
		boolean visible = false;
		String sources = "";
		ArrayList<String> selectedSources = backupSet.getSelectedSourceList();
		// A copy is made so that removeAll below never alters the backup set's own list; a null
		// selection becomes an empty list.
		ArrayList<String> sourcePaths = selectedSources != null ? new ArrayList<String>(selectedSources) : new ArrayList<String>(0);
		if (excludedSources != null && !excludedSources.isEmpty())
		{
			// removeAll drops every occurrence of each excluded path. For example, selected [A, B,
			// C] with excluded [B] leaves [A, C], shown as "A\nC".
			sourcePaths.removeAll(excludedSources);
		}
		if (!sourcePaths.isEmpty())
		{
			for (int i = 0; i < sourcePaths.size(); i++)
			{
				if (i > 0)
					sources += "\n";
				sources += (String)sourcePaths.get(i);
			}
			visible = true;
			
			// The path box gets a 15 px top gap when source items sit above it, and 5 px when it
			// is first in the section.
			Border border = jBackupSourceListItemPanel.getComponentCount() > 0 ?
					BorderFactory.createEmptyBorder(15, 0, 0, 0) :
					BorderFactory.createEmptyBorder(5, 0, 0, 0);
			jBackupSourcePathPanel.setBorder(border);
		}
		// Set even when the list is empty, so text left over from an earlier reload is cleared.
		backupSourcePathText.setText(sources);
		
		jBackupSourcePathPanel.setVisible(visible);
	}
	
	/**
	 * Walks the destinations depth-first and appends each non-pooled one, descending into pools
	 * recursively. For example, [D1, Pool(D2, D3), D4] yields D1, D2, D3, D4; a null or empty list
	 * adds nothing.
	 */
	private void collectDestinations(ArrayList<ListItem> result, ArrayList<AbstractDestination> destinations)
	{
		if (destinations == null || destinations.isEmpty())
		{
			return;
		}
		
		for (AbstractDestination dest : destinations)
		{
			if (dest instanceof PooledDestination)
			{
				PooledDestination pgDest = (PooledDestination)dest;
				collectDestinations(result, pgDest.getDestinations());
			}
			else
			{
				result.add(new DestinationListItem(dest));
			}
		}
	}
	
	/**
	 * Registered listeners are told about Change clicks: sources fire start, destinations fire
	 * stop, and privacy lock fires reset.
	 */
	public final void addListener(LifecycleEventListener listener)
	{
		listeners.addListener(listener);
	}
	
	// ----------------------------------------------------------------------
	
	// GUI components
	
	private JPanel jReviewPanel;
	private JSectionTitleLabel titleLabel;
	private JIxdariaScrollPane reviewScrollPane;
	private JIxdariaScrollablePanel reviewScrollablePanel;
	private JFixedWidthPanel reviewContentPanel;
	
	// Backup Sources
	private JPanel jReviewBackupSourcePanel;
	private JPanel jBackupSourceLabelPanel;
	private JSubTitleLabel whatToBackupLabel;
	private JIxdariaTextLink changeBackupSourceLink;
	private JPanel jBackupSourcePanel;
	private JPanel jBackupSourceListItemPanel;
	private JPanel jBackupSourcePathPanel;
	private JIxdariaScrollPane backupSourcePathScrollPane;
	private JIxdariaTextParagraph backupSourcePathText;
	
	// Destinations
	private JPanel jReviewDestinationPanel;
	private JPanel jDestinationLabelPanel;
	private JSubTitleLabel backupToWhereLabel;
	private JIxdariaTextLink changeDestinationLink;
	private JPanel jDestinationListPanel;
	private JDefaultList destinationList;
	
	// Privacy Lock
	private JPanel jReviewPrivacyLockPanel;
	private JPanel jPrivacyLockLabelPanel;
	private JSubTitleLabel privacyLockLabel;
	private JIxdariaTextLink changePrivacyLockLink;
	private JIxdariaSwitch privacyLockSwitch;
	
	/**
	 * Layout: the title sits at the north and a vertical-only scroll pane in the center. The
	 * content panel inside holds sources at the north, destinations in the center and the lock
	 * section at the south.
	 */
	private void jbInit() throws Exception {
		jReviewPanel = new JPanel();
		titleLabel = new JSectionTitleLabel();
		reviewScrollPane = new JIxdariaScrollPane();
		reviewScrollablePanel = new JIxdariaScrollablePanel();
		reviewContentPanel = new JFixedWidthPanel();
		
		// Backup Sources
		jReviewBackupSourcePanel = new JPanel();
		jBackupSourceLabelPanel = new JPanel();
		whatToBackupLabel = new JSubTitleLabel();
		// Each Change link overrides the click hook only to fire one dispatcher event; it does
		// nothing else itself.
		changeBackupSourceLink = new JIxdariaTextLink() {
			protected final void onLinkClicked(MouseEvent e)
			{
				listeners.fireStart();
			}
		};
		jBackupSourcePanel = new JPanel();
		jBackupSourceListItemPanel = new JPanel();
		jBackupSourcePathPanel = new JPanel();
		// Preferred height is pinned at 100 px while the width comes from the superclass, so
		// longer path lists scroll inside the box.
		backupSourcePathScrollPane = new JIxdariaScrollPane() {
			public Dimension getPreferredSize()
			{
				Dimension size = super.getPreferredSize();
				size.height = 100;
				return size;
			}
		};
		// Returning false keeps the text at its preferred width, so long paths scroll sideways
		// instead of wrapping to the viewport width.
		backupSourcePathText = new JIxdariaTextParagraph() {
			public boolean getScrollableTracksViewportWidth()
			{
				return false;
			}
		};
		
		// Destinations
		jReviewDestinationPanel = new JPanel();
		jDestinationLabelPanel = new JPanel();
		backupToWhereLabel = new JSubTitleLabel();
		changeDestinationLink = new JIxdariaTextLink() {
			protected final void onLinkClicked(MouseEvent e)
			{
				listeners.fireStop();
			}
		};
		jDestinationListPanel = new JPanel();
		destinationList = new JDefaultList();
		
		// Privacy Lock
		jReviewPrivacyLockPanel = new JPanel();
		jPrivacyLockLabelPanel = new JPanel();
		privacyLockLabel = new JSubTitleLabel();
		changePrivacyLockLink = new JIxdariaTextLink() {
			protected final void onLinkClicked(MouseEvent e)
			{
				listeners.fireReset();
			}
		};
		privacyLockSwitch = new JIxdariaSwitch();
		
		setOpaque(false);
		setLayout(new BorderLayout());
		
		jReviewPanel.setOpaque(false);
		jReviewPanel.setLayout(new BorderLayout());
		
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 41, 0));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// English defaults here are overwritten with localized messages by the constructor after
		// jbInit returns.
		titleLabel.setText("Okay, ready!");
		titleLabel.setForegroundColor(sectionColor);
		jReviewPanel.add(titleLabel, BorderLayout.NORTH);
		
		reviewScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		reviewScrollablePanel.setLayout(new GridBagLayout());
		reviewContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		reviewContentPanel.setLayout(new BorderLayout());
		
		jReviewBackupSourcePanel.setOpaque(false);
		jReviewBackupSourcePanel.setLayout(new BorderLayout());
		
		jBackupSourceLabelPanel.setOpaque(false);
		jBackupSourceLabelPanel.setLayout(new BorderLayout());
		
		whatToBackupLabel.setText("What to Backup");
		whatToBackupLabel.setForegroundColor(sectionColor);
		jBackupSourceLabelPanel.add(whatToBackupLabel, BorderLayout.WEST);
		
		changeBackupSourceLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		changeBackupSourceLink.setText2("Change");
		changeBackupSourceLink.setTextColor(GRAY_COLOR);
		jBackupSourceLabelPanel.add(changeBackupSourceLink, BorderLayout.CENTER);
		
		jReviewBackupSourcePanel.add(jBackupSourceLabelPanel, BorderLayout.NORTH);
		
		jBackupSourcePanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		jBackupSourcePanel.setOpaque(false);
		jBackupSourcePanel.setLayout(new BorderLayout());
		
		jBackupSourceListItemPanel.setOpaque(false);
		jBackupSourceListItemPanel.setLayout(new BoxLayout(jBackupSourceListItemPanel, BoxLayout.Y_AXIS));
		jBackupSourcePanel.add(jBackupSourceListItemPanel, BorderLayout.NORTH);
		
		jBackupSourcePathPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		jBackupSourcePathPanel.setOpaque(false);
		jBackupSourcePathPanel.setLayout(new BorderLayout());
		
		backupSourcePathScrollPane.setBorder(BorderFactory.createLineBorder(borderColor));
		backupSourcePathText.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		backupSourcePathScrollPane.setViewportView(backupSourcePathText);
		jBackupSourcePathPanel.add(backupSourcePathScrollPane, BorderLayout.CENTER);
		
		jBackupSourcePanel.add(jBackupSourcePathPanel, BorderLayout.CENTER);
		
		jReviewBackupSourcePanel.add(jBackupSourcePanel, BorderLayout.CENTER);
		reviewContentPanel.add(jReviewBackupSourcePanel, BorderLayout.NORTH);
		
		jReviewDestinationPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jReviewDestinationPanel.setOpaque(false);
		jReviewDestinationPanel.setLayout(new BorderLayout());
		
		jDestinationLabelPanel.setOpaque(false);
		jDestinationLabelPanel.setLayout(new BorderLayout());
		
		backupToWhereLabel.setText("Backup to Where");
		backupToWhereLabel.setForegroundColor(sectionColor);
		jDestinationLabelPanel.add(backupToWhereLabel, BorderLayout.WEST);
		
		changeDestinationLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		changeDestinationLink.setText2("Change");
		changeDestinationLink.setTextColor(GRAY_COLOR);
		jDestinationLabelPanel.add(changeDestinationLink, BorderLayout.CENTER);
		
		jReviewDestinationPanel.add(jDestinationLabelPanel, BorderLayout.NORTH);
		
		// Negative side and bottom insets let the list extend 5 px past the panel's left, right
		// and bottom edges, offsetting its own padding.
		jDestinationListPanel.setBorder(BorderFactory.createEmptyBorder(9, -5, -5, -5));
		jDestinationListPanel.setOpaque(false);
		jDestinationListPanel.setLayout(new BorderLayout());
		jDestinationListPanel.add(destinationList, BorderLayout.CENTER);
		
		jReviewDestinationPanel.add(jDestinationListPanel, BorderLayout.CENTER);
		
		reviewContentPanel.add(jReviewDestinationPanel, BorderLayout.CENTER);
		
		jReviewPrivacyLockPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jReviewPrivacyLockPanel.setOpaque(false);
		jReviewPrivacyLockPanel.setLayout(new BorderLayout());
		
		jPrivacyLockLabelPanel.setOpaque(false);
		jPrivacyLockLabelPanel.setLayout(new BorderLayout());
		
		privacyLockLabel.setText("Privacy Lock");
		privacyLockLabel.setForegroundColor(sectionColor);
		jPrivacyLockLabelPanel.add(privacyLockLabel, BorderLayout.WEST);
		
		changePrivacyLockLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		changePrivacyLockLink.setText2("Change");
		changePrivacyLockLink.setTextColor(GRAY_COLOR);
		jPrivacyLockLabelPanel.add(changePrivacyLockLink, BorderLayout.CENTER);
		
		jReviewPrivacyLockPanel.add(jPrivacyLockLabelPanel, BorderLayout.NORTH);
		
		privacyLockSwitch.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		privacyLockSwitch.setSwitchColor(sectionColor);
		privacyLockSwitch.setSwitchOn(false);
		jReviewPrivacyLockPanel.add(privacyLockSwitch, BorderLayout.CENTER);
		
		reviewContentPanel.add(jReviewPrivacyLockPanel, BorderLayout.SOUTH);
		
		// With weight in both directions and only vertical fill, the content panel keeps its own
		// width and is centered horizontally, while it stretches to the full viewport height.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 1.0;
		c.weighty = 1.0;
		reviewScrollablePanel.add(reviewContentPanel, c);
		// The scrollable panel becomes the viewport view; the horizontal bar is disabled above, so
		// only vertical scrolling happens.
		reviewScrollPane.setViewportView(reviewScrollablePanel);
		
		jReviewPanel.add(reviewScrollPane, BorderLayout.CENTER);
		
		add(jReviewPanel, BorderLayout.CENTER);
	}
}
