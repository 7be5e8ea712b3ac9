/*
 * Hosts the utility pages under one menu section and guards closing while a job runs. The four
 * menu items carry indexes 0 to 3, which loadSection maps to the data integrity, space freeing,
 * export/import and delete-data panels. Each panel is created on first selection and then reused,
 * so its state survives switching. confirmClose asks for confirmation when the shown
 * data-integrity or space-freeing panel reports a running job; confirming stops that job before
 * finishClose performs the base close and resets the delete-data panel.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;

public class JUtilitiesSectionPanel extends JMenuSectionBasePanel
{
	private JMenuSectionBasePanel.MenuItem dataIntegrityItem;
	private JMenuSectionBasePanel.MenuItem spaceFreeingItem;
	private JMenuSectionBasePanel.MenuItem exportImportItem;
	private JMenuSectionBasePanel.MenuItem deleteDataItem;

	private JDataIntegrityCheckUtilityPanel dataIntegrityPanel;
	private JSpaceFreeingUpUtilityPanel spaceFreeingPanel;
	private JExportImportSettingsUtilityPanel exportImportPanel;
	private JDeleteBackedUpDataUtilityPanel deleteDataPanel;

	public JUtilitiesSectionPanel(ComponentController parent)
	{
		super(parent);

		// The indexes 0 to 3 given here match the cases handled in loadSection below.
		dataIntegrityItem = new JMenuSectionBasePanel.MenuItem(this, 0, "Data Integrity Check");
		spaceFreeingItem = new JMenuSectionBasePanel.MenuItem(this, 1, "Space Freeing Up");
		exportImportItem = new JMenuSectionBasePanel.MenuItem(this, 2, "Export/Import Settings");
		deleteDataItem = new JMenuSectionBasePanel.MenuItem(this, 3, "Delete Backed Up Data");

		try
		{
			// English text first; the localized messages below replace it.
			titleLabel.setText("Utilities");

			addMenuItem(dataIntegrityItem);
			addMenuItem(spaceFreeingItem);
			addMenuItem(exportImportItem);
			addMenuItem(deleteDataItem);
			saveButton.setVisible(false);
			cancelButton.setVisible(false);
			closeButton.setButtonText("Close");

			setSectionColor(UTILITIES_SECTION_COLOR);

			titleLabel.setText(UIResources.resources.getMessage("UTILITIES"));
			dataIntegrityItem.setTitle(UIResources.resources.getMessage("UTILITIES_TAB_DATA_INTEGRITY_CHECK"));
			spaceFreeingItem.setTitle(UIResources.resources.getMessage("UTILITIES_TAB_SPACE_FREEING_UP"));
			// The export tab's title depends on whether the build constant reports import support.
			exportImportItem.setTitle(UIResources.resources.getMessage(ProjectInfo.getConstant().isImportSupported() ? "UTILITIES_TAB_EXPORT_IMPORT_SETTINGS" : "UTILITIES_TAB_EXPORT_SETTINGS"));
			deleteDataItem.setTitle(UIResources.resources.getMessage("UTILITIES_TAB_DELETE_BACKED_UP_DATA"));
			closeButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected final void confirmClose()
	{
		// Set when a dialog takes over; the close then waits for that dialog's OK instead of
		// finishing here.
		boolean confirmShown = false;

		JPanel panel = getContentPanel();

		if (panel instanceof JDataIntegrityCheckUtilityPanel && ((JDataIntegrityCheckUtilityPanel) panel).isRunning())
		{
			ConfirmTerimateJobPanel dialog = new ConfirmTerimateJobPanel(this, controller);
			dialog.showMessage(2, UIResources.resources.getMessage("DATA_INTEGRITY_CHECK_PROCESS_STILL_RUNNING_MSG"), false);
			confirmShown = true;
		}

		if (panel instanceof JSpaceFreeingUpUtilityPanel && ((JSpaceFreeingUpUtilityPanel) panel).isRunning())
		{
			ConfirmTerimateJobPanel dialog = new ConfirmTerimateJobPanel(this, controller);
			dialog.showMessage(2, UIResources.resources.getMessage("SPACE_FREEING_UP_PROCESS_STILL_RUNNING_MSG"), false);
			confirmShown = true;
		}

		if (!confirmShown)
		{
			finishClose();
		}
	}

	/**
	 * Performs the real close through the base class, then lets the delete-data panel close its
	 * open restore set if that panel was ever built. ConfirmTerimateJobPanel can call this private
	 * method because it is nested in this class.
	 */
	private void finishClose()
	{
		super.confirmClose();
		refreshDeleteDataPanel();
	}

	public final void refreshDeleteDataPanel()
	{
		if (deleteDataPanel != null)
		{
			deleteDataPanel.closeRestoreSet();
		}
	}

	@Override
	protected final void loadSection(int paramInt) throws InterruptedException, ExecutionException
	{
		// Base handling runs first. The panel for the chosen index is then created once and
		// installed; an index outside 0 to 3 gets only the base handling.
		super.loadSection(paramInt);

		switch (paramInt)
		{
			case 0:
				if (dataIntegrityPanel == null)
				{
					dataIntegrityPanel = new JDataIntegrityCheckUtilityPanel(controller);
				}
				setContentPanel(dataIntegrityPanel);
				break;

			case 1:
				if (spaceFreeingPanel == null)
				{
					spaceFreeingPanel = new JSpaceFreeingUpUtilityPanel(controller);
				}
				setContentPanel(spaceFreeingPanel);
				break;

			case 2:
				if (exportImportPanel == null)
				{
					exportImportPanel = new JExportImportSettingsUtilityPanel(controller);
				}
				setContentPanel(exportImportPanel);
				break;

			case 3:
				if (deleteDataPanel == null)
				{
					deleteDataPanel = new JDeleteBackedUpDataUtilityPanel(controller);
				}
				setContentPanel(deleteDataPanel);
				break;

		}
	}

	@Override
	public final void loadSettings()
	{
		// Any failure while refreshing goes to handleError, so super.loadSettings may be
		// skipped.
		try
		{
			// Only panels already built are refreshed; pages never opened are created fresh, and
			// therefore current, on first selection.
			if (dataIntegrityPanel != null)
			{
				dataIntegrityPanel.reloadBackupSets();
			}

			if (spaceFreeingPanel != null)
			{
				spaceFreeingPanel.loadBackupSets();
			}

			if (deleteDataPanel != null)
			{
				deleteDataPanel.loadBackupSets();
			}

			if (exportImportPanel != null)
			{
				exportImportPanel.refreshImportControls();
			}

			// Returns the section to its first page after the refresh.
			loadSection(0);

			super.loadSettings();
		}
		catch (Throwable t)
		{
			handleError(t);
		}
	}

	/**
	 * Shows the message through JMainPanel, drawn in the utilities section colour.
	 */
	public static void showErrorMessage(ComponentController parentWindow, int messageType, String message)
	{
		JMainPanel.showColoredMessageWait(parentWindow, UTILITIES_SECTION_COLOR, messageType, message, false);
	}

	/**
	 * Confirmation dialog used by confirmClose. Its OK button stops the running job on the current
	 * page and then completes the close.
	 */
	public static class ConfirmTerimateJobPanel extends JBasicConfirmPanel
	{
		private final JUtilitiesSectionPanel section;

		public ConfirmTerimateJobPanel(JUtilitiesSectionPanel section, ComponentController parentWindow)
		{
			super(parentWindow);
			this.section = section;
			setSectionColor(UTILITIES_SECTION_COLOR);
			setOkText(UIResources.resources.getMessage("CLOSE"));
			setCancelText(UIResources.resources.getMessage("CANCEL"));
		}

		@Override
		protected final void onOk()
		{
			// Reads the content panel at OK time rather than holding it from construction.
			JPanel panel = section.getContentPanel();

			if (panel instanceof JDataIntegrityCheckUtilityPanel)
			{
				((JDataIntegrityCheckUtilityPanel) panel).stopCheck();
			}

			if (panel instanceof JSpaceFreeingUpUtilityPanel)
			{
				((JSpaceFreeingUpUtilityPanel) panel).stopProcess();
			}

			// The base OK handling runs after the job has been told to stop and before the section
			// finishes closing.
			super.onOk();
			section.finishClose();
		}
	}
}
