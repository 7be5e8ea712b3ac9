/*
 * Shows the current license in a settings page: license key, online or offline mode, region,
 * product version with trial expiry, and per-module status. The constructor builds the component
 * tree in jbInit and then swaps the English placeholder texts for localized ones.
 * refreshFromProfile resolves the license manager from ProjectHolder and calls fillLicenseInfo,
 * which fills every value and picks one of two module views: a grid built by populateModules for
 * trial licenses, or licenseModuleList for full ones. The change-key and import dialogs get
 * licenseListener, so a new license refreshes this panel and is then re-sent through
 * eventMulticaster to listeners added with addLicenseListener.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.lic.LicModuleConstant;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.uicomponent.PaddedImageIcon;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.Keyed;
import com.alrero.backup.License;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseInfoSnapshot;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.ListItem;
import com.alrero.backup.ModuleUsageException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

/**
 * Read-only license page. Keyed supplies the help page key, and the panel's state is the license
 * manager plus any module-usage violation found by the last refresh.
 */
public class JLicenseSettingPanel extends JSettingsBasicPanel
	implements UIConstants, Keyed
{
	/**
	 * Title labels of the trial module grid, in row order; populateModules clears and refills this
	 * list each time it runs.
	 */
	private ArrayList<JIxdariaTextLabel> moduleLabels = new ArrayList<JIxdariaTextLabel>();
	/**
	 * Owner passed to the dialogs and to the error display calls; showViolationMessage acts only
	 * when this is a JMainFrame.
	 */
	private ComponentController controller;
	/**
	 * Null until initManager succeeds; fillLicenseInfo dereferences it without checks, so
	 * refreshFromProfile must run initManager first.
	 */
	private LicenseManager2 licenseManager;

	/**
	 * Sends events to listeners added through addLicenseListener: with the new License after a
	 * license change, and with no argument when the buy button is clicked.
	 */
	private SettingsEventMulticaster eventMulticaster = new SettingsEventMulticaster();

	/**
	 * Set only when fillLicenseInfo catches a ModuleUsageException and never cleared afterwards;
	 * the link that reads it sits in jViolationPanel, which is hidden unless the latest refresh
	 * raised that exception.
	 */
	private ModuleUsageException moduleUsageException = null;

	/**
	 * Shared warning icon loaded once from a classpath image and placed on the violation title
	 * label.
	 */
	public static final Icon warningTypeIcon = new PaddedImageIcon(JLicenseSettingPanel.class.getResource("/images/msgtype_warn_48.png"), 1, 0, 0, 0);

	/**
	 * jbInit must run first because every component field is null before it; the localized texts
	 * then overwrite its English placeholders. Any exception is only printed, so the panel can be
	 * left partly built.
	 */
	public JLicenseSettingPanel(ComponentController main) {
		controller = main;
		try {
			jbInit();

			// The details link gets the section color here; jbInit sets that color only for the
			// change-key link.
			showDetailsLink.setTextColor(SETTINGS_SECTION_COLOR);
			violationTitleLabel.setIcon(warningTypeIcon);

			violationTitleLabel.setText(UIResources.resources.getMessage("LICENSE_VIOLATION"));
			showDetailsLink.setText2(UIResources.resources.getMessage("SHOW_DETAILS"));
			licenseSubTitleLabel.setText(UIResources.resources.getMessage("LICENSE"));
			licenseKeyLabel.setText(UIResources.resources.getMessage("LICENSE_KEY"));
			changeLicenseKeyLink.setText2(UIResources.resources.getMessage("CHANGE_LICENSE_KEY"));
			modeLabel.setText(UIResources.resources.getMessage("MODE"));
			regionLabel.setText(UIResources.resources.getMessage("REGION"));
			versionLabel.setText(UIResources.resources.getMessage("VERSION"));
			buyFullVersionButton.setButtonText(UIResources.resources.getMessage("BUY_FULL_VERSION"));
			modulesLabel.setText(UIResources.resources.getMessage("MODULES"));
			installationsLabel.setText(UIResources.resources.getMessage("INSTALLATIONS"));
			importLicenseButton.setButtonText(UIResources.resources.getMessage("IMPORT_LICENSE_FILE"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Help page key for this settings page, required by Keyed.
	 */
	public final String getKey() {
		return "Settings_License.html";
	}

	/**
	 * Builds the nesting this > jLicenseMainPanel > scrollPane > scrollablePanel >
	 * jLicenseFullPanel, with the violation panel at the top and the license details below it. The
	 * button and link subclasses override onClick so that clicks go to this panel's handler
	 * methods.
	 */
	private void jbInit() throws Exception {
		jLicenseMainPanel = new JPanel();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jLicenseFullPanel = new JPanel();
		jViolationPanel = new JPanel();
		violationTitleLabel = new JSubTitleLabel();
		// The details link opens the violation dialog using the exception stored by the last
		// fillLicenseInfo.
		showDetailsLink = new JIxdariaTextLink() {
			protected final void onClick(MouseEvent e) {
				super.onClick(e);
				JLicenseSettingPanel.this.showViolationMessage(JLicenseSettingPanel.this);
			}
		};
		jLicensePanel = new JPanel();
		licenseSubTitleLabel = new JSubTitleLabel();
		jDetailPanel = new JPanel();
		licenseKeyLabel = new JBoldTextLabel();
		jLicenseKeyValuePanel = new JPanel();
		licenseKeyValueText = new JIxdariaTextParagraph();
		importLicenseButton = new JIxdariaButton() {
			protected final void onClick(MouseEvent e) {
				super.onClick(e);
				JLicenseSettingPanel.this.onImportLicenseClick(JLicenseSettingPanel.this, e);
			}
		};
		// Unlike the other two click overrides, this one does not call super.onClick before
		// opening the change-key dialog.
		changeLicenseKeyLink = new JIxdariaTextLink()
		{
			protected final void onClick(MouseEvent e)
			{
				JLicenseSettingPanel.this.showChangeLicenseKeyPanel();
			}
		};
		modeLabel = new JBoldTextLabel();
		modeValueLabel = new JIxdariaTextLabel();
		regionLabel = new JBoldTextLabel();
		regionValueLabel = new JIxdariaTextLabel();
		versionLabel = new JBoldTextLabel();
		jVersionValuePanel = new JPanel();
		versionValueLabel = new JIxdariaTextLabel();
		buyFullVersionButton = new JIxdariaButton() {
			protected final void onClick(MouseEvent e) {
				super.onClick(e);
				JLicenseSettingPanel.this.onBuyFullVersionClick(JLicenseSettingPanel.this, e);
			}
		};
		jModuleLabelPanel = new JPanel();
		modulesLabel = new JBoldTextLabel();
		installationsLabel = new JBoldTextLabel();
		jModuleListPanel = new JPanel();
		jTrialLicenseModuleList = new JPanel();
		licenseModuleList = new JLicenseModuleList();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		jLicenseMainPanel.setOpaque(false);
		jLicenseMainPanel.setLayout(new BorderLayout());

		// Without horizontal scrolling the content is fitted to the viewport width, so only
		// vertical scrolling can occur.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollablePanel.setLayout(new BorderLayout());

		jLicenseFullPanel.setOpaque(false);
		jLicenseFullPanel.setLayout(new BorderLayout());

		// The 50-pixel side insets match those of jLicensePanel below, so the violation block
		// lines up with the license details.
		jViolationPanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 0, 50));
		jViolationPanel.setOpaque(false);
		jViolationPanel.setLayout(new BorderLayout());

		violationTitleLabel.setForeground(SETTINGS_SECTION_COLOR);
		violationTitleLabel.setText("License violation");
		jViolationPanel.add(violationTitleLabel, BorderLayout.PAGE_START);

		showDetailsLink.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		showDetailsLink.setText2("Show details");
		jViolationPanel.add(showDetailsLink, BorderLayout.CENTER);

		jLicenseFullPanel.add(jViolationPanel, BorderLayout.NORTH);

		jLicensePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 15, 50));
		jLicensePanel.setOpaque(false);
		jLicensePanel.setLayout(new BorderLayout());

		licenseSubTitleLabel.setForeground(SETTINGS_SECTION_COLOR);
		licenseSubTitleLabel.setText("License");
		jLicensePanel.add(licenseSubTitleLabel, BorderLayout.NORTH);

		jDetailPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jDetailPanel.setOpaque(false);
		GridBagLayout jDetailPanelLayout = new GridBagLayout();
		// Column 0 holds the bold captions, column 1 is an empty 30-pixel gutter, and column 2
		// holds the values.
		jDetailPanelLayout.columnWidths = new int[] {0, 30, 0};
		// Even rows hold content and odd rows are 8-pixel spacers, so the five detail rows go at
		// gridy 0, 2, 4, 6 and 8.
		jDetailPanelLayout.rowHeights = new int[] {0, 8, 0, 8, 0, 8, 0, 8, 0};
		jDetailPanel.setLayout(jDetailPanelLayout);

		licenseKeyLabel.setText("License Key");
		GridBagConstraints licenseKeyLabelConstrains = new GridBagConstraints();
		licenseKeyLabelConstrains.gridx = 0;
		licenseKeyLabelConstrains.gridy = 0;
		licenseKeyLabelConstrains.fill = GridBagConstraints.HORIZONTAL;
		licenseKeyLabelConstrains.anchor = GridBagConstraints.FIRST_LINE_START;
		// Vertical weight with a first-line-start anchor keeps the caption at the top of its row
		// while the value panel beside it grows to several lines.
		licenseKeyLabelConstrains.weighty = 1.0;
		jDetailPanel.add(licenseKeyLabel, licenseKeyLabelConstrains);

		jLicenseKeyValuePanel.setOpaque(false);
		jLicenseKeyValuePanel.setLayout(new BorderLayout());

		licenseKeyValueText.setText("License Key Value");
		// Lets the key paragraph take keyboard focus.
		licenseKeyValueText.setFocusable(true);
		jLicenseKeyValuePanel.add(licenseKeyValueText, BorderLayout.NORTH);

		importLicenseButton.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		importLicenseButton.setButtonText("Import license file");
		jLicenseKeyValuePanel.add(importLicenseButton, BorderLayout.CENTER);

		changeLicenseKeyLink.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		changeLicenseKeyLink.setText2("Change license key");
		changeLicenseKeyLink.setTextColor(SETTINGS_SECTION_COLOR);
		jLicenseKeyValuePanel.add(changeLicenseKeyLink, BorderLayout.SOUTH);

		GridBagConstraints jLicenseKeyValuePanelConstrains = new GridBagConstraints();
		jLicenseKeyValuePanelConstrains.gridx = 2;
		jLicenseKeyValuePanelConstrains.gridy = 0;
		jLicenseKeyValuePanelConstrains.fill = GridBagConstraints.HORIZONTAL;
		jLicenseKeyValuePanelConstrains.anchor = GridBagConstraints.LINE_START;
		// The value column takes all extra width, so a long key or product name widens the values
		// and not the captions.
		jLicenseKeyValuePanelConstrains.weightx = 1.0;
		jDetailPanel.add(jLicenseKeyValuePanel, jLicenseKeyValuePanelConstrains);

		modeLabel.setText("Mode");
		GridBagConstraints modeLabelConstrains = new GridBagConstraints();
		modeLabelConstrains.gridx = 0;
		modeLabelConstrains.gridy = 2;
		modeLabelConstrains.fill = GridBagConstraints.HORIZONTAL;
		modeLabelConstrains.anchor = GridBagConstraints.LINE_START;
		jDetailPanel.add(modeLabel, modeLabelConstrains);

		modeValueLabel.setText("Mode Value");
		GridBagConstraints modeValuePanelConstrains = new GridBagConstraints();
		modeValuePanelConstrains.gridx = 2;
		modeValuePanelConstrains.gridy = 2;
		modeValuePanelConstrains.fill = GridBagConstraints.HORIZONTAL;
		modeValuePanelConstrains.anchor = GridBagConstraints.LINE_START;
		modeValuePanelConstrains.weightx = 1.0;
		jDetailPanel.add(modeValueLabel, modeValuePanelConstrains);

		regionLabel.setText("Region");
		GridBagConstraints regionLabelConstrains = new GridBagConstraints();
		regionLabelConstrains.gridx = 0;
		regionLabelConstrains.gridy = 4;
		regionLabelConstrains.fill = GridBagConstraints.HORIZONTAL;
		regionLabelConstrains.anchor = GridBagConstraints.LINE_START;
		jDetailPanel.add(regionLabel, regionLabelConstrains);

		regionValueLabel.setText("Region Value");
		GridBagConstraints regionValueConstrains = new GridBagConstraints();
		regionValueConstrains.gridx = 2;
		regionValueConstrains.gridy = 4;
		regionValueConstrains.fill = GridBagConstraints.HORIZONTAL;
		regionValueConstrains.anchor = GridBagConstraints.LINE_START;
		regionValueConstrains.weightx = 1.0;
		jDetailPanel.add(regionValueLabel, regionValueConstrains);

		versionLabel.setText("Version");
		GridBagConstraints versionLabelConstrains = new GridBagConstraints();
		versionLabelConstrains.gridx = 0;
		versionLabelConstrains.gridy = 6;
		versionLabelConstrains.fill = GridBagConstraints.HORIZONTAL;
		// Anchored like the license key caption, because the version value panel also holds a
		// second line, the buy button.
		versionLabelConstrains.anchor = GridBagConstraints.FIRST_LINE_START;
		versionLabelConstrains.weighty = 1.0;
		jDetailPanel.add(versionLabel, versionLabelConstrains);

		jVersionValuePanel.setOpaque(false);
		jVersionValuePanel.setLayout(new BorderLayout());

		versionValueLabel.setText("Version Value");
		jVersionValuePanel.add(versionValueLabel, BorderLayout.NORTH);

		buyFullVersionButton.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		buyFullVersionButton.setButtonText("Buy full version");
		jVersionValuePanel.add(buyFullVersionButton, BorderLayout.CENTER);

		GridBagConstraints jVersionValuePanelConstrains = new GridBagConstraints();
		jVersionValuePanelConstrains.gridx = 2;
		jVersionValuePanelConstrains.gridy = 6;
		jVersionValuePanelConstrains.fill = GridBagConstraints.HORIZONTAL;
		jVersionValuePanelConstrains.anchor = GridBagConstraints.LINE_START;
		jVersionValuePanelConstrains.weightx = 1.0;
		jDetailPanel.add(jVersionValuePanel, jVersionValuePanelConstrains);

		jModuleLabelPanel.setOpaque(false);
		jModuleLabelPanel.setLayout(new BorderLayout());

		modulesLabel.setText("Modules");
		jModuleLabelPanel.add(modulesLabel, BorderLayout.NORTH);

		installationsLabel.setText("Installations");
		jModuleLabelPanel.add(installationsLabel, BorderLayout.CENTER);

		GridBagConstraints jModuleLabelPanelConstrains = new GridBagConstraints();
		jModuleLabelPanelConstrains.gridx = 0;
		jModuleLabelPanelConstrains.gridy = 8;
		jModuleLabelPanelConstrains.fill = GridBagConstraints.HORIZONTAL;
		jModuleLabelPanelConstrains.anchor = GridBagConstraints.FIRST_LINE_START;
		jModuleLabelPanelConstrains.weighty = 1.0;
		jDetailPanel.add(jModuleLabelPanel, jModuleLabelPanelConstrains);

		jModuleListPanel.setOpaque(false);
		jModuleListPanel.setLayout(new BorderLayout());

		// Empty grid that populateModules fills for trial licenses; it sits above
		// licenseModuleList, and only one of the two is visible at a time.
		jTrialLicenseModuleList.setOpaque(false);
		jTrialLicenseModuleList.setLayout(new GridBagLayout());
		jModuleListPanel.add(jTrialLicenseModuleList, BorderLayout.NORTH);

		jModuleListPanel.add(licenseModuleList, BorderLayout.CENTER);

		GridBagConstraints jModuleListPanelConstrains = new GridBagConstraints();
		jModuleListPanelConstrains.gridx = 2;
		jModuleListPanelConstrains.gridy = 8;
		jModuleListPanelConstrains.fill = GridBagConstraints.HORIZONTAL;
		jModuleListPanelConstrains.anchor = GridBagConstraints.LINE_START;
		jModuleListPanelConstrains.weightx = 1.0;
		jDetailPanel.add(jModuleListPanel, jModuleListPanelConstrains);

		jLicensePanel.add(jDetailPanel, BorderLayout.CENTER);

		jLicenseFullPanel.add(jLicensePanel, BorderLayout.CENTER);

		scrollablePanel.add(jLicenseFullPanel, BorderLayout.CENTER);

		scrollPane.setViewportView(scrollablePanel);

		jLicenseMainPanel.add(scrollPane, BorderLayout.CENTER);

		this.add(jLicenseMainPanel, BorderLayout.CENTER);
	}

	/**
	 * Shows or hides the Modules caption together with the trial grid.
	 */
	private void setTrialModulesVisible(boolean bool)
	{
		modulesLabel.setVisible(bool);
		jTrialLicenseModuleList.setVisible(bool);
	}

	/**
	 * Shows or hides the Installations caption together with the full-license module list;
	 * fillLicenseInfo passes the opposite value to setTrialModulesVisible.
	 */
	private void setInstallationsVisible(boolean bool)
	{
		installationsLabel.setVisible(bool);
		licenseModuleList.setVisible(bool);
	}

	/**
	 * Makes the "Y"/"N" subtitle that populateModules compares against to choose enabled or
	 * disabled.
	 */
	private static String toYesNo(boolean b)
	{
		if (b)
			return "Y";
		return "N";
	}

	/**
	 * Rebuilds the trial grid from scratch with one row per item: the title in column 0 and the
	 * localized status in column 1. An item whose subtitle is "Y" also shows its detail after the
	 * title. For example, a title T with detail " (3 hosts)" and subtitle "Y" shows "T (3 hosts)"
	 * and ENABLED, and with "N" it shows just "T" and DISABLED. A null list leaves the grid empty
	 * and skips the scroll refresh, but updateUI still runs.
	 */
	private void populateModules(ArrayList<ListItem> moduleList)
	{
		jTrialLicenseModuleList.removeAll();

		moduleLabels.clear();

		if (moduleList != null)
		{

			for (int i = 0; i < moduleList.size(); i++)
			{
				JIxdariaTextLabel label0 = new JIxdariaTextLabel();

				JIxdariaTextLabel statusLabel = new JIxdariaTextLabel();

				String value0 = ((ListItem) moduleList.get(i)).getTitle();

				if ("Y".equals(((ListItem) moduleList.get(i)).getSubtitle()))
				{
					label0.setText(value0 + ((ListItem) moduleList.get(i)).getDetail());
					statusLabel.setText(UIResources.resources.getMessage("ENABLED"));
				}
				else
				{
					label0.setText(value0);
					statusLabel.setText(UIResources.resources.getMessage("DISABLED"));
				}

				// The first row keeps a zero top inset; later rows get -2 to pull them slightly
				// closer together, and every row keeps a 10-pixel gap before the status.
				if (i == 0)
					label0.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
				else
				{
					label0.setBorder(BorderFactory.createEmptyBorder(-2, 0, 0, 10));
				}

				GridBagConstraints moduleTypeColumnConstrains = new GridBagConstraints();
				moduleTypeColumnConstrains.gridx = 0;
				moduleTypeColumnConstrains.gridy = i;
				moduleTypeColumnConstrains.fill = 2;
				moduleTypeColumnConstrains.anchor = 21;
				moduleTypeColumnConstrains.weightx = 0.0D;
				moduleTypeColumnConstrains.weighty = 0.0D;
				GridBagConstraints moduleConstraints = moduleTypeColumnConstrains;
				jTrialLicenseModuleList.add(label0, moduleConstraints);

				GridBagConstraints moduleTypeColumnConstrains1 = new GridBagConstraints();
				moduleTypeColumnConstrains1.gridx = 1;
				moduleTypeColumnConstrains1.gridy = i;
				moduleTypeColumnConstrains1.fill = 2;
				moduleTypeColumnConstrains1.anchor = 22;
				// The status column takes all extra width and height, so titles stay at their
				// preferred width.
				moduleTypeColumnConstrains1.weightx = 1.0D;
				moduleTypeColumnConstrains1.weighty = 1.0D;
				GridBagConstraints modulePackageConstrains = moduleTypeColumnConstrains1;
				jTrialLicenseModuleList.add(statusLabel, modulePackageConstrains);

				moduleLabels.add(label0);
			}
			// Lets the scroll pane account for the new number of rows.
			scrollPane.refresh();
		}

		updateUI();
	}

	/**
	 * Does nothing while profile is null. initManager throws when no manager is available, so
	 * fillLicenseInfo never runs without a manager.
	 */
	protected final void refreshFromProfile()
	{
		if (profile == null)
			return;

		initManager();
		fillLicenseInfo();
	}

	/**
	 * Nothing to store: license changes happen inside the dialogs and come back through
	 * licenseListener.
	 */
	public final void onSave() {}

	/**
	 * Opens the change-key dialog wired to licenseListener. Any Throwable, including one from
	 * building the dialog, is passed to JSettingsSectionPanel.openSection together with its
	 * message.
	 */
	public final void showChangeLicenseKeyPanel()
	{
		try
		{
			JChangeLicenseKeyPanel dlgLic = new JChangeLicenseKeyPanel(controller);
			dlgLic.setLicenseListener(licenseListener);
			dlgLic.showChangeLicenseKey();
		}
		catch (Throwable ex)
		{
			JSettingsSectionPanel.openSection(controller, 0, ex.getMessage());
		}
	}

	/**
	 * A LicenseException from getLicenseManager is only printed and leaves the previous manager in
	 * place. The RuntimeException is thrown only when no manager was ever obtained, or when the
	 * project info is null.
	 */
	private void initManager()
	{
		try
		{
			ProjectInfo pi = ProjectHolder.getProjectInfo();
			this.licenseManager = (pi != null ? pi.getLicenseManager() : null);
		}
		catch (LicenseException le)
		{
			le.printStackTrace();
		}

		if (this.licenseManager == null)
			throw new RuntimeException("[JLicenseSettingPanel.initManager] Cannot retrieve license manager.");
	}

	/**
	 * Resets and refills every value from the current license. Both exception types carry a
	 * license, so the fields are still filled after a violation or a license error. After any
	 * other Throwable the license stays null and the defaults apply: ONLINE mode, the worldwide
	 * region, an empty version, a visible buy button and both module lists hidden.
	 */
	private void fillLicenseInfo()
	{
		// Hidden first so that a violation from an earlier refresh does not stay on screen.
		jViolationPanel.setVisible(false);

		License license = null;
		try
		{
			license = this.licenseManager.getLicense();
		}
		catch (ModuleUsageException mue)
		{
			license = mue.getLicense();
			moduleUsageException = mue;
			// Only a module-usage violation shows the violation block; a general license error
			// goes to JMainFrame.handleException instead.
			jViolationPanel.setVisible(true);
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
			JMainFrame.handleException(controller, SETTINGS_SECTION_COLOR, e);
		}
		catch (Throwable t)
		{
			JSettingsSectionPanel.openSection(controller, 0, t.getMessage());
		}

		boolean offlineMode = license != null ? license.isOfflineMode() : false;
		modeValueLabel.setText(offlineMode ? UIResources.resources.getMessage("OFFLINE") : UIResources.resources.getMessage("ONLINE"));

		boolean hasHKLocal = false;
		// The region is HONG_KONG only when the license's machine serial passes
		// LicenseManager2.isValidKeyFormat; otherwise, and when the license is null, it is the
		// worldwide text.
		if (license != null)
			hasHKLocal = LicenseManager2.isValidKeyFormat(license.getMachineSerial());

		String region = hasHKLocal ? UIResources.resources.getMessage("HONG_KONG") : UIResources.resources.getMessage("WORLDWIDE_EXCEPT_HONG_KONG");
		regionValueLabel.setText(region);

		String value = "";
		if (license != null)
		{
			value = license.getProductName();
			if (license.isTrialMode())
			{
				try
				{
					// For a trial of product P with 14 days left, this gives "P (" plus the
					// EXPIRES_IN_DAYS message filled with 14 plus ")". If the lookup or formatting
					// throws, the plain product name is kept.
					value = value + " (" + UIResources.resources.getMessage("EXPIRES_IN_DAYS", new Integer(this.licenseManager.getRemainingDays())) + ")";
				}
				catch (Exception ignored)
				{}
			}

		}

		versionValueLabel.setText(value);

		// Read even when license is null; initManager guarantees that the manager itself is set.
		LicenseInfoSnapshot info = this.licenseManager.getLicenseInfo();
		this.licenseKeyValueText.setText(info.getLicenseKey());

		// A missing license counts as a trial, so the buy button still appears.
		boolean isTrialLicense = (license == null) || (license.isTrialMode());
		buyFullVersionButton.setVisible(isTrialLicense);

		boolean isOffline = (license != null) && (license.isOfflineMode());
		boolean hasPending = this.licenseManager.hasPendingRequest();
		// Import is offered only for an offline license that also has a pending request with the
		// manager.
		importLicenseButton.setVisible((isOffline) && (hasPending));

		boolean bo = false;
		if (license == null)
		{
			setTrialModulesVisible(false);
			setInstallationsVisible(bo);
		}
		else
		{
			// Trial licenses build the module rows from the snapshot's enable flags. A CBP project
			// lists ten modules; any other project lists only BASIC, NOTES and WIN_SYS. Each
			// description is formatted with the project name.
			if (isTrialLicense)
			{
				ArrayList moduleUsage = new ArrayList();
				ProjectInfo pi = ProjectHolder.getProjectInfo();
				String assocPkgName = ProjectHolder.getProjectName();
				// In a CBP project the VMware row also carries a host-count detail; a count of 3
				// gives " (3 " plus UNIT_HOSTS plus ")". populateModules shows that detail only
				// when VMware is enabled.
				if (pi.isCBP())
				{
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.BASIC.getId()).formatDescription(assocPkgName), toYesNo(info.isBasicEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.DOMINO.getId()).formatDescription(assocPkgName), toYesNo(info.isDominoEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.NOTES.getId()).formatDescription(assocPkgName), toYesNo(info.isNotesEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.MSEX.getId()).formatDescription(assocPkgName), toYesNo(info.isMsExchangeEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.MSVM.getId()).formatDescription(assocPkgName), toYesNo(info.isMsvmEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.MSSQL.getId()).formatDescription(assocPkgName), toYesNo(info.isMssqlEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.WIN_SYS.getId()).formatDescription(assocPkgName), toYesNo(info.isWinSysEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.MYSQL.getId()).formatDescription(assocPkgName), toYesNo(info.isMysqlEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.ORACLE.getId()).formatDescription(assocPkgName), toYesNo(info.isOracleEnabled())));
					// a host count of Integer.MAX_VALUE stands for unlimited hosts
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.VMWARE.getId()).formatDescription(assocPkgName), toYesNo(info.isVmwareEnabled()), " (" + ((info.getVmwareHostCount() == 2147483647L) ? UIResources.resources.getMessage("UNLIMITED_HOSTS") : new StringBuilder().append(info.getVmwareHostCount()).append(" ").append(UIResources.resources.getMessage("UNIT_HOSTS")).toString()) + ")"));
				}
				else
				{
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.BASIC.getId()).formatDescription(assocPkgName), toYesNo(info.isBasicEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.NOTES.getId()).formatDescription(assocPkgName), toYesNo(info.isNotesEnabled())));
					moduleUsage.add(new ListItem(LicModuleConstant.fromId(LicModuleConstant.Module.WIN_SYS.getId()).formatDescription(assocPkgName), toYesNo(info.isWinSysEnabled())));
				}
				populateModules(moduleUsage);
			}
			else
			{
				// Full licenses show the manager's per-module usage in the installations list
				// instead of the trial grid.
				this.licenseModuleList.populateModuleList(this.licenseManager.getModuleUsage());
			}

			// Exactly one of the two module views stays visible: the trial grid for trial licenses
			// and the installations list otherwise.
			bo = !isTrialLicense;
			setTrialModulesVisible(isTrialLicense);
			setInstallationsVisible(bo);
		}
	}

	/**
	 * Registers a listener for both license-change and buy-click events.
	 */
	public final void addLicenseListener(SettingsEventAdapter licenseListener)
	{
		this.eventMulticaster.addListener(licenseListener);
	}

	/**
	 * Refreshes before firing, so listeners run while this panel already shows the new license.
	 */
	void onLicenseChanged(Object obj, License license)
	{
		refreshFromProfile();
		this.eventMulticaster.fireEvent(license);
	}

	/**
	 * Opens the main panel's violation dialog with the stored exception's message and module
	 * usages. It does nothing when the controller is not a JMainFrame or when no violation has
	 * been recorded.
	 */
	void showViolationMessage(Object obj)
	{
		if ((this.controller instanceof JMainFrame))
		{
			JMainPanel main = ((JMainFrame) this.controller).getMainPanel();
			if (this.moduleUsageException != null)
			{
				ComponentController dialogParent = this.controller;
				String errorMessage = this.moduleUsageException.getMessage();
				this.moduleUsageException.getLicense();
				main.showLicenseViolation(dialogParent, errorMessage, this.moduleUsageException.getModuleUsages());
			}
		}
	}

	/**
	 * Same flow as showChangeLicenseKeyPanel, but opens the dialog in license-file import mode; a
	 * successful import comes back through licenseListener.
	 */
	void onImportLicenseClick(Object obj, MouseEvent e)
	{
		try
		{
			JChangeLicenseKeyPanel dlgLic = new JChangeLicenseKeyPanel(this.controller);
			dlgLic.setLicenseListener(this.licenseListener);
			dlgLic.showImportLicense();
		}
		catch (Throwable ex)
		{
			JSettingsSectionPanel.openSection(this.controller, 0, ex.getMessage());
		}
	}

	/**
	 * Only notifies listeners; the buy action itself is up to whoever registered through
	 * addLicenseListener.
	 */
	void onBuyFullVersionClick(Object obj, MouseEvent e)
	{
		this.eventMulticaster.fireEvent();
	}

	private JPanel jLicenseMainPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jLicenseFullPanel;
	/**
	 * Violation block at the top of the page; fillLicenseInfo hides it on each refresh and shows
	 * it again only for a ModuleUsageException.
	 */
	private JPanel jViolationPanel;
	private JSubTitleLabel violationTitleLabel;
	private JIxdariaTextLink showDetailsLink;
	private JPanel jLicensePanel;
	private JSubTitleLabel licenseSubTitleLabel;
	private JPanel jDetailPanel;
	private JBoldTextLabel licenseKeyLabel;
	private JPanel jLicenseKeyValuePanel;
	private JIxdariaTextParagraph licenseKeyValueText;
	private JIxdariaButton importLicenseButton;
	private JIxdariaTextLink changeLicenseKeyLink;
	private JIxdariaButton buyFullVersionButton;
	private JBoldTextLabel modeLabel;
	private JIxdariaTextLabel modeValueLabel;
	private JBoldTextLabel regionLabel;
	private JIxdariaTextLabel regionValueLabel;
	private JBoldTextLabel versionLabel;
	private JIxdariaTextLabel versionValueLabel;
	private JPanel jVersionValuePanel;
	private JPanel jModuleLabelPanel;
	private JBoldTextLabel modulesLabel;
	private JPanel jModuleListPanel;
	private JBoldTextLabel installationsLabel;
	/**
	 * Trial module grid with one GridBag row per module, rebuilt by populateModules.
	 */
	private JPanel jTrialLicenseModuleList;
	/**
	 * Full-license module usage list, filled by fillLicenseInfo from the manager's module usage.
	 */
	private JLicenseModuleList licenseModuleList;
	/**
	 * Java runs field initializers before the constructor body whatever their position in the
	 * source, so this listener exists before any dialog receives it. Both dialogs are given this
	 * listener, and it sends every new license to onLicenseChanged.
	 */
	private SettingsListener licenseListener = new SettingsListener()
	{
		public final void onSettingsChanged(License license)
		{
			JLicenseSettingPanel.this.onLicenseChanged(JLicenseSettingPanel.this, license);
		}
	};
}
