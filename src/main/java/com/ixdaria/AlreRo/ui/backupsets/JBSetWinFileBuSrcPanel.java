/*
 * Shows the source choices for a Windows file backup set: a fixed list of checkable shortcut
 * items, a filter panel, and a link that opens an advanced source dialog. The constructor builds
 * the components, fills the item list, installs the content in the inherited scrollPane, then sets
 * the localized texts. loadSourceContent copies flags from the backup set's FileSettings and
 * filter settings into the controls, and save validates the ticks and writes them back. The
 * backupSet, parentFrame, scrollPane and sectionColor fields all come from the base panel.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager;
import com.ixdaria.obc.core.bset.file.RegistryFolders;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This panel is to display the backup source for Windows File backup set
 * 
 */
public class JBSetWinFileBuSrcPanel extends JBSetSourcePanel implements Keyed
{
	/**
	 * Root content panel, built in jbInit and handed to setSourceContent; the description, item
	 * list, filter panel and advanced link all sit inside it.
	 */
	private JPanel jWinFileBuSrcPanel;
	private JBSetFilterContentPanel filterPanel;
	private JIxdariaTextLabel descriptionLabel;
	private JIxdariaTextLink advancedLink;
	private JPanel jRecommendedPanel, jBackupSourceListPanel, jAdvancedPanel;
	private JRunningPanel runningPanel;
	private ArrayList<JBSetSourceListItem> sourceItems = new ArrayList<JBSetSourceListItem>();
	/**
	 * The six item instances are created once per panel and reused, so repeated initScrollPane
	 * calls re-add the same objects rather than new ones.
	 */
	private JBSetSourceListItem fileItem = JBSetSourceListItem.createDesktopItem();
	private JBSetSourceListItem folderItem = JBSetSourceListItem.createMyDocumentsItem();
	private JBSetSourceListItem symlinkItem = JBSetSourceListItem.createFavoritesItem();
	private JBSetSourceListItem hiddenItem = JBSetSourceListItem.createOutlookItem();
	private JBSetSourceListItem networkItem = JBSetSourceListItem.createMailItem();
	private JBSetSourceListItem ownerItem = JBSetSourceListItem.createWindowsLiveMailItem();

	public JBSetWinFileBuSrcPanel(ComponentController main)
	{
		super(main);

		// Any setup failure is printed and swallowed, which can leave a half-built panel.
		try
		{
			// jbInit must run before initScrollPane, because initScrollPane adds items to
			// jBackupSourceListPanel, which jbInit creates.
			jbInit();
			initScrollPane();
			setSourceContent(jWinFileBuSrcPanel);

			// Outside the CBP edition the filter panel is only hidden, so loadSourceContent, save
			// and setControlsEnabled still call it.
			if (ProjectHolder.isCbpEdition())
			{
				filterPanel.setExistingFiltersText(UIResources.resources.getMessage("EXISTING_FILTERS"));
			}
			else
			{
				filterPanel.setVisible(false);
			}

			add(scrollPane, BorderLayout.CENTER);

			refreshTitle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initScrollPane()
	{
		// Clearing the list first keeps repeated calls from adding the same items twice.
		jBackupSourceListPanel.removeAll();
		sourceItems.clear();

		// A 5-pixel top gap goes on every item except the first, which rests on the list panel's
		// own 4-pixel border.
		Border headerItemBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0);

		jBackupSourceListPanel.add(fileItem);

		folderItem.setBorder(headerItemBorder);
		jBackupSourceListPanel.add(folderItem);

		symlinkItem.setBorder(headerItemBorder);
		jBackupSourceListPanel.add(symlinkItem);

		hiddenItem.setBorder(headerItemBorder);
		jBackupSourceListPanel.add(hiddenItem);

		// only shown when one of the related registry folder groups is available
		if (RegistryFolders.isGroupOneEnabled() || RegistryFolders.isGroupTwoEnabled())
		{
			// Whether this item and ownerItem are added depends on the RegistryFolders checks;
			// save applies the same checks before writing their values.
			networkItem.setBorder(headerItemBorder);
			jBackupSourceListPanel.add(networkItem);
		}

		if (RegistryFolders.isGroupThreeEnabled())
		{
			ownerItem.setBorder(headerItemBorder);
			jBackupSourceListPanel.add(ownerItem);
		}

		scrollPane.refresh();
	}

	/**
	 * The null checks let this run before jbInit has created the components; once they exist, the
	 * hard-coded English texts from jbInit are replaced with resource messages.
	 */
	public final void refreshTitle()
	{
		super.refreshTitle();

		if (descriptionLabel != null)
		{
			descriptionLabel.setText(UIResources.resources.getMessage("SELECT_FILES_AND_FOLDERS_TO_BACKUP"));
		}

		if (advancedLink != null)
		{
			advancedLink.setText2(UIResources.resources.getMessage("I_WOULD_LIKE_TO_CHOOSE_FILES_TO_BACKUP"));
		}

		if (runningPanel != null)
		{
			runningPanel.updateText();
		}
	}

	public final void setSectionColor(Color sectionColor)
	{
		// A null color is ignored, so the previous section and link colors stay; advancedLink is
		// used without a check, so it must not be called before jbInit.
		if (sectionColor == null)
		{
			return;
		}

		super.setSectionColor(sectionColor);

		advancedLink.setTextColor(sectionColor);
	}

	public final String getKey()
	{
		return "BS_Source_File.html";
	}

	/**
	 * Every flag starts false, so when there is no backup set, or its settings are not
	 * FileSettings, all six items end up unchecked.
	 */
	protected final void loadSourceContent()
	{
		boolean fileItemChecked = false;
		boolean folderItemChecked = false;
		boolean symlinkItemChecked = false;
		boolean hiddenItemChecked = false;
		boolean networkItemChecked = false;
		boolean ownerItemChecked = false;

		AbstractApplicationSettings appSv = backupSet == null ? null : backupSet.getApplicationSettings();
		if (appSv instanceof FileSettings)
		{
			FileSettings settings = (FileSettings) appSv;
			fileItemChecked = BackupSrcShortCutManager.hasDesktop(settings);
			folderItemChecked = BackupSrcShortCutManager.hasDocuments(settings);
			symlinkItemChecked = BackupSrcShortCutManager.hasMusic(settings);
			hiddenItemChecked = BackupSrcShortCutManager.hasPictures(settings);
			// This item is ticked when either videos or downloads are present, e.g. downloads only
			// gives true.
			networkItemChecked = BackupSrcShortCutManager.hasVideos(settings) || BackupSrcShortCutManager.hasDownloads(settings);
			ownerItemChecked = BackupSrcShortCutManager.hasFavorites(settings);
		}

		fileItem.setChecked(fileItemChecked);
		folderItem.setChecked(folderItemChecked);
		symlinkItem.setChecked(symlinkItemChecked);
		hiddenItem.setChecked(hiddenItemChecked);
		networkItem.setChecked(networkItemChecked);
		ownerItem.setChecked(ownerItemChecked);

		// With no backup set, the filter panel keeps whatever it showed before.
		if (backupSet != null)
		{
			FilterSettings filterSettings = backupSet.getFilterSettings();

			if (filterSettings == null)
			{
				// Null filter settings clear the panel so filters from a previously loaded set do
				// not linger.
				filterPanel.clearFilters();
			}
			else
			{
				filterPanel.setSettings(backupSet, filterSettings);
			}
		}
	}

	protected final void setControlsEnabled(boolean boo)
	{
		fileItem.setEnabled(boo);
		folderItem.setEnabled(boo);
		symlinkItem.setEnabled(boo);
		hiddenItem.setEnabled(boo);
		networkItem.setEnabled(boo);
		ownerItem.setEnabled(boo);
		filterPanel.setEnabled(boo);
		advancedLink.setEnabled(boo);
	}

	/**
	 * Returns false when there is no backup set or the Windows user check fails, true once the
	 * settings are written or when the settings are not FileSettings; validation errors are
	 * thrown.
	 */
	public final boolean save()
	{
		try
		{
			if (backupSet == null)
			{
				return false;
			}

			// The filter switch is updated before the settings type check, so it happens even when
			// the method returns early with true.
			filterPanel.updateSwitchState();

			AbstractApplicationSettings appSv = backupSet.getApplicationSettings();

			if (!(appSv instanceof FileSettings))
			{
				return true;
			}

			boolean isBackupSrcDeselected = backupSet.isNoSrcSelected();
			boolean isBackupSrcNothingChecked = !fileItem.isChecked() && !folderItem.isChecked() && !symlinkItem.isChecked() && !hiddenItem.isChecked() && !networkItem.isChecked() && !ownerItem.isChecked();
			// Fails only when both are empty: a set with no selected source and all six items
			// unticked throws the select prompt, while a set with any selected source path passes
			// with nothing ticked.
			if (isBackupSrcDeselected && isBackupSrcNothingChecked)
			{
				throw new Exception(getSelectPrompt());
			}

			// ask for the Windows user authentication when the schedule runs on this computer
			if (!BackupSetActions.isUiBackupSet(backupSet) && !EnvironmentFlags.skipUserAuthCheck && backupSet.isRunScheduleOnThisComputer() && !isBackupSrcNothingChecked && !BackupSetActions.checkWindowsUserAuth(parentFrame, backupSet))
			{
				// Returning here leaves the FileSettings untouched; the check is skipped for UI
				// backup sets, when the environment flag disables it, when the schedule runs
				// elsewhere, or when nothing is ticked.
				return false;
			}

			FileSettings settings = (FileSettings) appSv;
			// These four values are written on every successful save, whatever the registry groups
			// report.
			settings.setWindowsDesktop(fileItem.isChecked());
			settings.setWindowsMyDocuments(folderItem.isChecked());
			settings.setWindowsFavourites(symlinkItem.isChecked());
			settings.setWindowsOutlook(hiddenItem.isChecked());

			// Group one takes precedence, so with both groups enabled only the Outlook Express
			// value is written; with neither, networkItem's tick is not stored.
			if (RegistryFolders.isGroupOneEnabled())
			{
				settings.setWindowsOutlookExpress(networkItem.isChecked());
			}
			else if (RegistryFolders.isGroupTwoEnabled())
			{
				settings.setWindowsMail(networkItem.isChecked());
			}

			if (RegistryFolders.isGroupThreeEnabled())
			{
				settings.setWindowsLiveMail(ownerItem.isChecked());
			}

			return true;
		}
		catch (Exception ode)
		{
			// Checked exceptions, including the select prompt thrown above, reach the caller
			// unwrapped with their message intact.
			throw JBSetWinFileBuSrcPanel.<RuntimeException>rethrow(ode);
		}
	}

	public final void showWhatToBackupSection()
	{
		super.showWhatToBackupSection();

		// Takes the filter panel out of the layout; the field stays set and is still loaded and
		// saved.
		jWinFileBuSrcPanel.remove(filterPanel);
	}

	/**
	 * Builds the component tree: jRecommendedPanel (description above the item list) at the top,
	 * filterPanel in the middle and the advanced link at the bottom. The default English texts
	 * here are replaced by refreshTitle.
	 */
	private void jbInit()
	{
		jWinFileBuSrcPanel = new JPanel();

		jRecommendedPanel = new JPanel(); // contains descriptionLabel and jBackupSourceListPanel
		descriptionLabel = new JIxdariaTextLabel();

		jBackupSourceListPanel = new JPanel(); // contains the source items

		filterPanel = new JBSetFilterContentPanel(parentFrame);

		jAdvancedPanel = new JPanel();
		// The anonymous subclass routes link clicks to onAdvancedLinkClick.
		advancedLink = new JIxdariaTextLink()
		{
			protected final void onLinkClicked(MouseEvent e)
			{
				onAdvancedLinkClick(e);
			}
		};

		// jWinFileBuSrcPanel
		jWinFileBuSrcPanel.setOpaque(false);
		jWinFileBuSrcPanel.setLayout(new BorderLayout());

		// jRecommendedPanel
		jRecommendedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jRecommendedPanel.setOpaque(false);
		jRecommendedPanel.setLayout(new BorderLayout());

		// descriptionLabel
		descriptionLabel.setText("Select the files and folders that you want to backup");
		jRecommendedPanel.add(descriptionLabel, BorderLayout.NORTH);

		// jBackupSourceListPanel
		jBackupSourceListPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jBackupSourceListPanel.setOpaque(false);
		jBackupSourceListPanel.setLayout(new BoxLayout(jBackupSourceListPanel, BoxLayout.Y_AXIS));
		jRecommendedPanel.add(jBackupSourceListPanel, BorderLayout.CENTER);

		jWinFileBuSrcPanel.add(jRecommendedPanel, BorderLayout.NORTH);

		// filterPanel
		filterPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jWinFileBuSrcPanel.add(filterPanel, BorderLayout.CENTER);

		// jAdvancedPanel
		jAdvancedPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jAdvancedPanel.setOpaque(false);
		jAdvancedPanel.setLayout(new BorderLayout());

		// advancedLink
		advancedLink.setText2("I would like to choose the files to backup");
		// Uses the section color current at construction; setSectionColor updates the link
		// afterwards.
		advancedLink.setTextColor(sectionColor);
		jAdvancedPanel.add(advancedLink, BorderLayout.CENTER);

		jWinFileBuSrcPanel.add(jAdvancedPanel, BorderLayout.SOUTH);

		// The BorderLayout on this panel is what lets the constructor put scrollPane in CENTER.
		setLayout(new BorderLayout());

		// runningPanel
		runningPanel = new JRunningPanel(parentFrame);
	}

	private JRunningPanel getRunningPanel()
	{
		return runningPanel;
	}

	private void openAdvancedSourcePanel() throws Exception
	{
		// The dialog receives the live backup set, not a copy.
		JBSetAdvancedBackupSourcePanel dlg = new JBSetAdvancedBackupSourcePanel(parentFrame, sectionColor, backupSet);
		dlg.showPopup();
	}

	private void onAdvancedLinkClick(MouseEvent e)
	{
		// The dialog is opened on a new thread so the click handler returns at once; hideMask sits
		// in finally so the wait mask goes away even when opening fails.
		new Thread()
		{
			public void run()
			{
				getRunningPanel().showWait();

				try
				{
					openAdvancedSourcePanel();
				}
				catch (Exception ee)
				{
					// Any failure is reported to the user through a message dialog with the
					// exception text.
					JBackupSetDetailsPanel.showMessage(parentFrame, 0, ee.getMessage());
				}
				finally
				{
					getRunningPanel().hideMask();
				}
			}
		}.start();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so the original exception object is thrown as is;
		// the RuntimeException return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
