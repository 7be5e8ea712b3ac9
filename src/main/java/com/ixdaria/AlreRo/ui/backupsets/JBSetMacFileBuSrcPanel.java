/*
 * Backup-source panel for file backups that offers six preset folder items, a filter panel and a
 * link to a popup where files are chosen. The constructor builds the layout and registers one
 * shared listener on every item; when an item fires, deselectOthers unchecks every other item.
 * setBackupSet passes the set to all six items, loadSourceContent fills the filter panel from the
 * set's filter settings, and save checks that a source is selected. The link opens the popup on a
 * new thread behind a wait mask, and closing the popup unchecks all items.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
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

public class JBSetMacFileBuSrcPanel extends JBSetSourcePanel implements Keyed
{
	private JPanel jMacFileBuSrcPanel;

	private JPanel jRecommendedPanel;
	private JIxdariaTextLabel recommendedLabel;
	private JPanel jBackupSourceListPanel;

	private JBSetFilterContentPanel filterPanel;

	private JPanel jAdvancedPanel;
	private JIxdariaTextLink chooseFilesLink;

	// Running Panel
	private JRunningPanel runningPanel;

	// Recommended Backup Files Type Items
	private JBSetSource4StatesListItem sourceItem1 = JBSetSource4StatesListItem.createDesktopSourceItem();
	/**
	 * The six preset items are created as fields, before the constructor body runs, and are added
	 * to the list panel in this order.
	 */
	private JBSetSource4StatesListItem sourceItem2 = JBSetSource4StatesListItem.createHomeSourceItem();
	private JBSetSource4StatesListItem sourceItem3 = JBSetSource4StatesListItem.createDocumentsSourceItem();
	private JBSetSource4StatesListItem sourceItem4 = JBSetSource4StatesListItem.createMoviesSourceItem();
	private JBSetSource4StatesListItem sourceItem5 = JBSetSource4StatesListItem.createMusicSourceItem();
	private JBSetSource4StatesListItem sourceItem6 = JBSetSource4StatesListItem.createPicturesSourceItem();

	public JBSetMacFileBuSrcPanel(ComponentController aParent)
	{
		super(aParent);
		try
		{
			jMacFileBuSrcPanel = new JPanel();
			jRecommendedPanel = new JPanel();
			recommendedLabel = new JIxdariaTextLabel();
			jBackupSourceListPanel = new JPanel();

			filterPanel = new JBSetFilterContentPanel(parentFrame);

			jAdvancedPanel = new JPanel();
			chooseFilesLink = new JIxdariaTextLink()
			{
				protected void onClicked(MouseEvent e)
				{
					// The popup work runs on a new thread. The finally block hides the mask
					// whether the popup opens or fails, and a failure's message is shown through
					// showMessage.
					new Thread()
					{
						public void run()
						{
							runningPanel.showWait();

							try
							{
								JBSetAdvancedBackupSourcePanel filePopup = new JBSetAdvancedBackupSourcePanel(parentFrame, sectionColor, backupSet)
								{
									public void onPopupClosed()
									{
										// clearSelection calls deselectOthers with null, which no
										// item equals, so all six items are unchecked.
										JBSetMacFileBuSrcPanel.this.clearSelection();
									}
								};
								filePopup.showPopup();
							}
							catch (Exception e2)
							{
								JBackupSetDetailsPanel.showMessage(parentFrame, 0, e2.getMessage());
							}
							finally
							{
								runningPanel.hideMask();
							}
						}
					}.start();
				}
			};

			this.jMacFileBuSrcPanel.setOpaque(false);
			this.jMacFileBuSrcPanel.setLayout(new BorderLayout());

			this.jRecommendedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			this.jRecommendedPanel.setOpaque(false);
			this.jRecommendedPanel.setLayout(new BorderLayout());

			// This literal and the link text below are replaced by refreshTitle at the end of the
			// constructor.
			this.recommendedLabel.setText("Select the files and folders that you want to backup");
			this.jRecommendedPanel.add(recommendedLabel, BorderLayout.NORTH);

			this.jBackupSourceListPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			this.jBackupSourceListPanel.setOpaque(false);
			this.jBackupSourceListPanel.setLayout(new BoxLayout(jBackupSourceListPanel, BoxLayout.Y_AXIS));

			this.jRecommendedPanel.add(jBackupSourceListPanel, BorderLayout.CENTER);

			this.jMacFileBuSrcPanel.add(jRecommendedPanel, BorderLayout.NORTH);

			this.filterPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));

			this.jMacFileBuSrcPanel.add(filterPanel, BorderLayout.CENTER);

			this.jAdvancedPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
			this.jAdvancedPanel.setOpaque(false);
			this.jAdvancedPanel.setLayout(new BorderLayout());
			this.chooseFilesLink.setText2("I would like to choose the files to backup");
			this.chooseFilesLink.setTextColor(sectionColor);
			this.jAdvancedPanel.add(chooseFilesLink, BorderLayout.CENTER);

			this.jMacFileBuSrcPanel.add(jAdvancedPanel, BorderLayout.SOUTH);

			this.setLayout(new BorderLayout());

			// Running Panel
			runningPanel = new JRunningPanel(parentFrame);

			jBackupSourceListPanel.removeAll();
			// The first item gets no top border, and items 2 to 6 share one border instance with a
			// 5-pixel top gap.
			Border border = BorderFactory.createEmptyBorder(5, 0, 0, 0);
			jBackupSourceListPanel.add(sourceItem1);
			sourceItem2.setBorder(border);
			jBackupSourceListPanel.add(sourceItem2);
			sourceItem3.setBorder(border);
			jBackupSourceListPanel.add(sourceItem3);
			sourceItem4.setBorder(border);
			jBackupSourceListPanel.add(sourceItem4);
			sourceItem5.setBorder(border);
			jBackupSourceListPanel.add(sourceItem5);
			sourceItem6.setBorder(border);
			jBackupSourceListPanel.add(sourceItem6);

			scrollPane.scrollToTop();

			this.setSourceContent(jMacFileBuSrcPanel);

			// Outside the CBP edition the filter panel is only hidden: it stays in the layout and
			// loadSourceContent still fills it.
			if (ProjectHolder.isCbpEdition())
			{
				filterPanel.setExistingFiltersText(UIResources.resources.getMessage("EXISTING_FILTERS"));
			}
			else
			{
				filterPanel.setVisible(false);
			}

			this.add(scrollPane, BorderLayout.CENTER);

			// runningPanel exists by this point, so its updateText also runs.
			this.refreshTitle();

			// Selection Listener
			sourceItem1.setSelectionListener(selectionListener);
			sourceItem2.setSelectionListener(selectionListener);
			sourceItem3.setSelectionListener(selectionListener);
			sourceItem4.setSelectionListener(selectionListener);
			sourceItem5.setSelectionListener(selectionListener);
			sourceItem6.setSelectionListener(selectionListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each field is checked for null, so any part not yet created is skipped and the rest is still
	 * updated.
	 */
	public final void refreshTitle()
	{
		super.refreshTitle();

		// recommendedLabel, chooseFilesLink
		if (recommendedLabel != null)
		{
			recommendedLabel.setText(UIResources.resources.getMessage("SELECT_FILES_AND_FOLDERS_TO_BACKUP"));
		}

		if (chooseFilesLink != null)
		{
			chooseFilesLink.setText2(UIResources.resources.getMessage("I_WOULD_LIKE_TO_CHOOSE_FILES_TO_BACKUP"));
		}

		if (runningPanel != null)
		{
			runningPanel.updateText();
		}
	}

	public final void setSectionColor(Color color)
	{
		// A null color is ignored entirely, including the base-class update.
		if (color == null)
		{
			return;
		}

		super.setSectionColor(color);
		chooseFilesLink.setTextColor(color);
	}

	public final String getKey()
	{
		return "BS_Source_File.html";
	}

	/**
	 * The base class stores the set first, then the same set is handed to each of the six items.
	 */
	protected final void setBackupSet(BackupSet backupSet)
	{
		super.setBackupSet(backupSet);
		sourceItem1.setBackupSet(backupSet);
		sourceItem2.setBackupSet(backupSet);
		sourceItem3.setBackupSet(backupSet);
		sourceItem4.setBackupSet(backupSet);
		sourceItem5.setBackupSet(backupSet);
		sourceItem6.setBackupSet(backupSet);
	}

	/**
	 * With no backup set the filter panel is left unchanged; with no filter settings it is
	 * cleared, and otherwise it is loaded from them.
	 */
	protected final void loadSourceContent()
	{
		if (backupSet != null)
		{
			FilterSettings fSettings = backupSet.getFilterSettings();
			if (fSettings == null)
			{
				filterPanel.clearFilters();
			}
			else
			{
				filterPanel.setSettings(backupSet, fSettings);
			}
		}
	}

	protected final void setControlsEnabled(boolean isEnabled)
	{
		sourceItem1.setEnabled(isEnabled);
		sourceItem2.setEnabled(isEnabled);
		sourceItem3.setEnabled(isEnabled);
		sourceItem4.setEnabled(isEnabled);
		sourceItem5.setEnabled(isEnabled);
		sourceItem6.setEnabled(isEnabled);
		filterPanel.setEnabled(isEnabled);
		chooseFilesLink.setEnabled(isEnabled);
	}

	@SneakyThrows
	public final boolean save()
	{
		if (backupSet == null)
		{
			return false;
		}

		// updateSwitchState runs before isNoSrcSelected is checked.
		filterPanel.updateSwitchState();

		boolean b = backupSet.isNoSrcSelected();

		if (b)
		{
			throw new Exception(getSelectPrompt());
		}

		return true;
	}

	/****************************************************************
	 * This method should show the backup to BackupSet section only. *
	 ****************************************************************/
	public final void showWhatToBackupSection()
	{
		super.showWhatToBackupSection();

		// Do not show the filter panel
		jMacFileBuSrcPanel.remove(filterPanel);
	}

	/**
	 * Instance field initializers run before the constructor body, so this listener already exists
	 * when the constructor registers it on the items.
	 */
	private ObjectEventListener selectionListener = new ObjectEventListener()
	{
		public void onObjectEvent(Object obj)
		{
			deselectOthers(obj);
		}
	};

	public final void clearSelection()
	{
		deselectOthers(null);
	}

	/**
	 * Compares each item to obj with equals. For example, passing sourceItem3 unchecks items 1, 2,
	 * 4, 5 and 6 and leaves 3 unchanged, while null or any other object unchecks all six.
	 */
	public final void deselectOthers(Object obj)
	{
		if (!sourceItem1.equals(obj))
		{
			sourceItem1.setChecked(false);
		}
		if (!sourceItem2.equals(obj))
		{
			sourceItem2.setChecked(false);
		}
		if (!sourceItem3.equals(obj))
		{
			sourceItem3.setChecked(false);
		}
		if (!sourceItem4.equals(obj))
		{
			sourceItem4.setChecked(false);
		}
		if (!sourceItem5.equals(obj))
		{
			sourceItem5.setChecked(false);
		}
		if (!sourceItem6.equals(obj))
		{
			sourceItem6.setChecked(false);
		}
	}
}
