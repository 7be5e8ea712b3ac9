/*
 * Source page for Linux file backup sets, made of a source item built by
 * createLinuxHomeSourceItem, a filter panel and a link to an advanced chooser. jbInit builds the
 * layout once. After that, setBackupSet passes the set to the source item, loadSourceContent
 * copies the set's filter settings into the filter panel, and save rejects a set with no source
 * selected. A click on the link starts JBSetLnxFileBuSrcPanel$1, which shows runningPanel, opens
 * the popup built by runAdvancedSelection and then hides runningPanel. Closing that popup calls
 * refreshSourceItem to update the item's check state.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.AppResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;
import lombok.SneakyThrows;

public class JBSetLnxFileBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JBSetFilterContentPanel filterPanel;
	private JPanel jLnxFileBuSrcPanel;
	private JPanel jRecommendedPanel;
	private JIxdariaTextLabel recommendedLabel;
	private JPanel jBackupSourceListPanel;
	private JPanel jAdvancedPanel;
	private JIxdariaTextLink advancedLink;
	/**
	 * Created at field initialisation, so it already exists when jbInit adds it to
	 * jBackupSourceListPanel and when setBackupSet forwards a set to it.
	 */
	private JBSetSource4StatesListItem sourceListItem = JBSetSource4StatesListItem.createLinuxHomeSourceItem();
	private JRunningPanel runningPanel;

	public JBSetLnxFileBuSrcPanel(ComponentController parentController) {
		super(parentController);
		// Construction errors are only printed, so a failing jbInit leaves a partly built panel
		// instead of failing the constructor.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshTitle() {
		super.refreshTitle();

		// The null checks let this run before jbInit has created these components.
		if (recommendedLabel != null)
			recommendedLabel.setText(AppResources.messages.getMessage("SELECT_FILES_AND_FOLDERS_TO_BACKUP"));
		if (advancedLink != null)
			advancedLink.setText2(AppResources.messages.getMessage("I_WOULD_LIKE_TO_CHOOSE_FILES_TO_BACKUP"));
		if(runningPanel != null){
			runningPanel.updateText();
		}
	}

	public void setSectionColor(Color c) {
		// A null colour is ignored completely, so neither the section colour nor the link colour
		// changes.
		if (c == null)
			return;

		super.setSectionColor(c);

		advancedLink.setTextColor(c);
	}

	public String getKey() {
		// The same key is returned for every set, unlike the Lotus panel, which picks its key from
		// the set's type.
		return "BS_Source_File.html";
	}

	protected void setBackupSet(BackupSet bs) {
		super.setBackupSet(bs);
		// Keeps the source item bound to the same set as this panel.
		sourceListItem.setBackupSet(bs);
	}

	protected void loadSourceContent() {
		if(backupSet == null) {
			return;
		}

		FilterSettings filters = backupSet.getFilterSettings();
		// Without filter settings the filter panel is cleared, so filters from a previously loaded
		// set do not stay on screen.
		if(filters == null) {
			filterPanel.clearFilters();
		} else {
			filterPanel.setSettings(backupSet, filters);
		}
	}

	protected void setControlsEnabled(boolean b) {
		sourceListItem.setEnabled(b);
		filterPanel.setEnabled(b);
		advancedLink.setEnabled(b);
	}

	// save data to object
	@SneakyThrows
	public boolean save() {
		// With no set there is nothing to save, and that is reported as false rather than as an
		// error.
		if(backupSet == null) {
			return false;
		}

		// Runs before isNoSrcSelected is checked, so the check sees the state after this update.
		filterPanel.updateSwitchState();

		if(backupSet.isNoSrcSelected()) {
			// Through @SneakyThrows this checked Exception leaves save carrying getSelectPrompt's
			// text for the caller.
			throw new Exception(getSelectPrompt());
		}

		return true;
	}
	
	/**
	 * Called from the popup's onPopupClosed, so the item's check state follows the advanced
	 * selection.
	 */
	public void refreshSourceItem(){
		sourceListItem.updateCheckState();
	}

	public void showWhatToBackupSection() {
		super.showWhatToBackupSection();
		// After the superclass shows the section, the filter panel is detached from the layout,
		// and nothing in this class adds it back.
		jLnxFileBuSrcPanel.remove(filterPanel);
	}

	/**
	 * Builds the layout: the label above the source list at north, filterPanel in the centre with
	 * a 32-pixel top gap, and the advanced link at south. The result goes to setSourceContent, and
	 * scrollPane fills this panel.
	 */
	private void jbInit() throws Exception {
		jLnxFileBuSrcPanel = new JPanel();

		jRecommendedPanel = new JPanel();
		recommendedLabel = new JIxdariaTextLabel();
		jBackupSourceListPanel = new JPanel();
		filterPanel = new JBSetFilterContentPanel(parentFrame);
		jAdvancedPanel = new JPanel();
		advancedLink = new JBSetLnxFileBuSrcPanel$3(this);

		jLnxFileBuSrcPanel.setOpaque(false);
		jLnxFileBuSrcPanel.setLayout(new BorderLayout());

		jRecommendedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jRecommendedPanel.setOpaque(false);
		jRecommendedPanel.setLayout(new BorderLayout());
		// This English default text is replaced by the localized message when refreshTitle runs at
		// the end.
		recommendedLabel.setText("Select the files and folders that you want to backup");
		jRecommendedPanel.add(recommendedLabel, BorderLayout.NORTH);

		jBackupSourceListPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jBackupSourceListPanel.setOpaque(false);
		jBackupSourceListPanel.setLayout(new BoxLayout(jBackupSourceListPanel, BoxLayout.Y_AXIS));
		jRecommendedPanel.add(jBackupSourceListPanel, BorderLayout.CENTER);
		jLnxFileBuSrcPanel.add(jRecommendedPanel, BorderLayout.NORTH);

		filterPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jLnxFileBuSrcPanel.add(filterPanel, BorderLayout.CENTER);

		jAdvancedPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jAdvancedPanel.setOpaque(false);
		jAdvancedPanel.setLayout(new BorderLayout());
		advancedLink.setText2("I would like to choose the files to backup");
		advancedLink.setTextColor(sectionColor);
		jAdvancedPanel.add(advancedLink, BorderLayout.CENTER);
		jLnxFileBuSrcPanel.add(jAdvancedPanel, BorderLayout.SOUTH);

		this.setLayout(new BorderLayout());
		// Created before the final refreshTitle so that its updateText call has a panel to update.
		runningPanel = new JRunningPanel(this.parentFrame);
		// Clearing first ensures the list holds exactly the one source item added next.
		jBackupSourceListPanel.removeAll();
		Border myBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0);
		jBackupSourceListPanel.add(sourceListItem);
		sourceListItem.setBorder(myBorder);
		scrollPane.refresh();

		this.setSourceContent(jLnxFileBuSrcPanel);

		// Showing Enhanced Filter options for What to Backup
		if(ProjectHolder.isCbpEdition()) {
			filterPanel.setExistingFiltersText(AppResources.messages.getMessage("EXISTING_FILTERS"));
		} else {
			filterPanel.setVisible(false);
		}

		this.add(scrollPane, BorderLayout.CENTER);
		// Runs last, once every component exists, so all the null-checked texts get their
		// localized values.
		refreshTitle();
	}

	/**
	 * Static accessor that lets the click thread reach the private runningPanel.
	 */
	static JRunningPanel getRunningPanel(JBSetLnxFileBuSrcPanel panel) {
		return panel.runningPanel;
	}

	static void onLinkClicked(JBSetLnxFileBuSrcPanel panel, MouseEvent e) {
		// The mouse event is not used. Each click starts a new thread, and the selection runs on
		// that thread rather than the caller's.
		new JBSetLnxFileBuSrcPanel$1(panel).start();
	}

	/**
	 * Run a advanced selection from source list
	 * @throws Exception
	 */
	static void runAdvancedSelection(JBSetLnxFileBuSrcPanel panel) throws Exception {
		// Built from the panel's current frame, section colour and backup set. The subclass
		// refreshes the source item when the popup closes.
		JBSetAdvancedBackupSourcePanel advancedPanel = new JBSetLnxFileBuSrcPanel$2(panel, panel.parentFrame,
				panel.sectionColor, panel.backupSet);

		advancedPanel.showPopup();
	}
}
