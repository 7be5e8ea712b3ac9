/*
 * Serves as the base for each backup-set source page. It builds a title label above a content
 * holder inside a scroll pane. Subclasses put their own panel in that holder with
 * setSourceContent, and may call showScrollable to move the content out of the scroll pane. The
 * static createPanel picks the subclass from the set's type string and the platform flags. When a
 * set is assigned, a clone is kept so isUnchanged can ask AppResources about changes;
 * runWithProgress wraps the subclass's loadSourceContent in a wait mask and an error dialog, and
 * save rejects a set that has no source selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.PlatformFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lombok.SneakyThrows;

public abstract class JBSetSourcePanel extends JBSetBasicPanel
{
	protected ComponentController parentFrame;
	/**
	 * Field initializers run before the constructor body, so jbInit already sees this color when
	 * it styles the title label.
	 */
	protected Color sectionColor = JBSetSourcePanel.BACKUP_SETS_SECTION_COLOR;
	
	/**
	 * One-shot flag for showScrollable: once it is cleared, later calls return false and leave the
	 * layout untouched.
	 */
	private boolean notShownYet = true;
	/**
	 * Clone taken in setBackupSet and passed by isUnchanged to AppResources.isModified; it is null
	 * whenever no set is assigned.
	 */
	private BackupSet backupSetCopy = null;
	
	protected JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jBackupSourcePanel;
	private JSubTitleLabel titleLabel;
	private JPanel jBasicSourcePanel;
	
	public JBSetSourcePanel(ComponentController parentFrame)
	{
		this.parentFrame = parentFrame;
		// jbInit must run before refreshTitle because it creates titleLabel. Any exception is only
		// printed, which leaves the panel partly built. Subclass constructors add their content
		// after this returns, because their own fields are set up only then.
		try
		{
			jbInit();
			refreshTitle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Replaces the placeholder text set in jbInit with the localized message, and can be called
	 * again to read it afresh.
	 */
	public void refreshTitle()
	{		
		titleLabel.setText(UIResources.resources.getMessage("BACKUP_SOURCE"));
	}

	/**
	 * Shows or hides the part above the source content (the source title).
	 */
	protected final void setOptionsVisible(boolean visible)
	{
		titleLabel.setVisible(visible);
	}
	
	
	protected final void setSourceContent(JPanel component)
	{
		// A null component is ignored and the current content stays; otherwise the previous
		// content is cleared so that only one child sits in the center.
		if(component != null)
		{
			jBasicSourcePanel.removeAll();
			jBasicSourcePanel.add(component, BorderLayout.CENTER);
		}
	}
	
	
	/* 
	 * Creates the source panel matching the type of the given backup set;
	 * file backup sets and unknown types get the file panel of the current platform.
	 */
	public static JBSetSourcePanel createPanel(ComponentController parentFrame, BackupSet bSet)
	{
		// A null set falls back to the file panel. Every comparison puts the constant first, so a
		// null type from getType also reaches the final else.
		String bType = "FILE";
		
		if (bSet != null)
		{
			bType = bSet.getType();
		}
		
		// Example: type "Lotus Notes" returns JBSetLotusBuSrcPanel, while an unlisted type on a
		// Mac reaches the final branch and gets JBSetMacFileBuSrcPanel, the same panel a FILE set
		// gets there.
		if ("FILE".equals(bType))	
		{
			if (PlatformFlags.IS_WINDOWS)
			{
				return new JBSetWinFileBuSrcPanel(parentFrame);
			}
			else if (PlatformFlags.IS_MAC)
			{
				return new JBSetMacFileBuSrcPanel(parentFrame);
			}
			else
				return new JBSetLnxFileBuSrcPanel(parentFrame);
		}
		else if ("Microsoft Exchange Server".equals(bType))		// 1.
		{
			return new JBSetMSExchangeBuSrcPanel(parentFrame);
		}
		else if ("Microsoft Exchange Mail".equals(bType) || "Microsoft Exchange Mail (MAPI)".equals(bType))		// 2.
		{
			return new JBSetMSExchangeMailBuSrcPanel(parentFrame);
		}
		else if ("Lotus Domino".equals(bType) || "Lotus Notes".equals(bType))							// 3.
		{			
			return new JBSetLotusBuSrcPanel(parentFrame);
		}
		else if ("Microsoft SQL Server".equals(bType))							// 4.
		{
			return new JBSetMSSQLBuSrcPanel(parentFrame);
		}
		else if ("MySQL".equals(bType))							// 5.
		{
			return new JBSetMySQLBuSrcPanel(parentFrame);
		}
		else if ("Oracle Database Server".equals(bType))						    // 6.
		{
			return new JBSetOracleBuSrcPanel(parentFrame);
		}
		else if ("System State".equals(bType))							// 7.
		{
			return new JBSetSystemStateBuSrcPanel(parentFrame);
		}
		else if ("ShadowProtect Bare Metal".equals(bType)) 			// 8.
		{
			return new JBSetWinVolumeBuSrcPanel(parentFrame);
		}
		else if ("Microsoft Windows System Backup".equals(bType)) 				// 9.
		{
			return new JBSetWinServer2008BuSrcPanel(parentFrame);
		}
		else if ("Microsoft Windows Virtualization".equals(bType)) 								// 10.
		{
			return new JBSetMSVMBuSrcPanel(parentFrame);
		}
		else if ("VMware Virtualization".equals(bType)) 							// 11.
		{
			return new JBSetVMwareBuSrcPanel(parentFrame);
		}
		else
		{
			if (PlatformFlags.IS_WINDOWS)
			{
				return new JBSetWinFileBuSrcPanel(parentFrame);
			}
			else if (PlatformFlags.IS_MAC)
			{
				return new JBSetMacFileBuSrcPanel(parentFrame);				
			}
			else
				return new JBSetLnxFileBuSrcPanel(parentFrame);
		}
	}


	protected String getSelectPrompt()
	{
		return UIResources.resources.getMessage("PLEASE_SELECT_FILES_DIRS_TO_BACKUP");
	}
	
	protected void setBackupSet(BackupSet backupSet)
	{
		super.setBackupSet(backupSet);
		// The clone is taken at assignment so that later edits to backupSet can be detected
		// against it; a null set also clears the copy.
		this.backupSetCopy = backupSet != null ? backupSet.clone() : null;
	}
	
	public final boolean isUnchanged()
	{
		// With no set or no snapshot there is nothing to compare, so the panel reports no changes.
		if (backupSet == null || backupSetCopy == null) return true;
		return !AppResources.isModified(backupSetCopy);
	}
	
	
	protected final void reloadSettings()
	{
		if (backupSet == null)
		{
			throw new RuntimeException("[JBSetSourcePanel.showSetting] Backup Set cannot be NULL.");
		}

		// Hides the source title while the set's quota is exceeded and shows it again otherwise.
		boolean isQuotaExceeded = BackupSetActions.isQuotaExceeded(backupSet);
		titleLabel.setVisible(!isQuotaExceeded);
	}

	
	protected final boolean runWithProgress()
	{
		// The mask is shown before loading and hidden in finally, so it goes away on both success
		// and failure.
		JRunningPanel aliveMask = new JRunningPanel(parentFrame);
		aliveMask.showWait();
		try
		{
			loadSourceContent();
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, becomes an error dialog with its message, and false
			// tells the caller the content did not load.
			JBackupSetDetailsPanel.showMessage(parentFrame, JOptionPane.ERROR_MESSAGE, t.getMessage());
			return false;
		}
		finally
		{
			aliveMask.hideMask();
		}
		return true;
	}
	
	protected abstract void loadSourceContent() throws Exception;
	
	/**
	* ensure source selected
	*/
	@SneakyThrows
	public boolean save()
	{	
		// @SneakyThrows lets the checked Exception below escape although save declares none, and
		// the catch rethrows it unchanged. No set returns false, and a set with no selected source
		// throws with the subclass's getSelectPrompt text as the message.
		try
		{
			if (backupSet == null)
				return false;
			
			if (backupSet.isNoSrcSelected())
			{
				throw new Exception(getSelectPrompt());
			}
			return true;
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	protected final void showBackupSourceSection()
	{
		showSection(UIResources.resources.getMessage("BACKUP_SOURCE"));
	}
	
	private void showSection(String title)
	{	
		// Rebuilds the scrollable panel from scratch: its first side padding and BorderLayout are
		// replaced by a GridBagLayout that holds one fixed-width pad panel.
		scrollablePanel.setBorder(null);
		scrollablePanel.removeAll();
		scrollablePanel.setLayout(new GridBagLayout());
		
		JPanel padPanel = new JFixedWidthPanel();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Weights of 1 on both axes give the single cell all spare space, so the pad panel is
		// centered horizontally and stretched vertically.
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		padPanel.setLayout(new BorderLayout());
		padPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		// Adding jBackupSourcePanel here moves it out of its earlier parent, since a Swing
		// component has only one parent.
		padPanel.add(jBackupSourcePanel, BorderLayout.CENTER);
		scrollablePanel.add(padPanel, gridBagConstraints);		
		
		JSectionTitleLabel sectionTitleLabel = new JSectionTitleLabel();
		sectionTitleLabel.setText(title);
		sectionTitleLabel.setForegroundColor(sectionColor);
		sectionTitleLabel.setHorizontalAlignment(JLabel.CENTER);
		sectionTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
		// The section title goes above the scroll area in this panel and uses the current
		// sectionColor.
		this.add(sectionTitleLabel, BorderLayout.NORTH);
	}

	
	public void setSectionColor(Color value)
	{
		// A null color is ignored. Otherwise the title label changes now, and later section titles
		// from showSection use the new color.
		if (value == null)
		{
			return;
		}
		this.sectionColor=value;
		titleLabel.setForeground(value);
	}

	
	/**
	 * return true if it's the first time to show in scrollable
	 * return false if it's not the first time to show in scrollable
	 */
	protected final boolean showScrollable(boolean forViewOnly)
	{
		if (notShownYet == false)
		{
			return false;
		}
		notShownYet = false;
		
		// While this panel is still the scroll pane's parent, the pane is removed. scrollablePanel
		// is then added directly, which takes it out of the pane's viewport, so the pane no longer
		// scrolls the content.
		if (equals(scrollPane.getParent()))
		{
			JBSetSourcePanel.this.remove(scrollPane);
		}
		JBSetSourcePanel.this.add(scrollablePanel, BorderLayout.CENTER);
		JBSetSourcePanel.this.updateUI();
		return true;
	}
	
	
	public void showWhatToBackupSection()
	{
		showSection(UIResources.resources.getMessage("WHAT_TO_BACKUP"));
	}
	
	
	private void jbInit()
	{
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		{
			// Component tree: this panel holds the scroll pane, whose view is scrollablePanel.
			// scrollablePanel holds jBackupSourcePanel, with titleLabel on top and in the center
			// jBasicSourcePanel, the holder that setSourceContent fills.
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			{
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
				scrollablePanel.setLayout(new BorderLayout());
				{
					jBackupSourcePanel = new JPanel();
					{
						jBackupSourcePanel.setOpaque(false);
						jBackupSourcePanel.setLayout(new BorderLayout());
						{
							titleLabel = new JSubTitleLabel();
							{
								titleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
								titleLabel.setForeground(sectionColor);
								// Placeholder text; refreshTitle replaces it right after jbInit in
								// the constructor.
								titleLabel.setText("Backup Source");
							}
							jBackupSourcePanel.add(titleLabel, BorderLayout.NORTH);
						}
						{
							jBasicSourcePanel = new JPanel();
							{
								jBasicSourcePanel.setOpaque(false);
								jBasicSourcePanel.setLayout(new BorderLayout());
							}
							jBackupSourcePanel.add(jBasicSourcePanel, BorderLayout.CENTER);
						}
					}
					scrollablePanel.add(jBackupSourcePanel, BorderLayout.CENTER);
				}//end jBackupSourcePanel
				scrollPane.setViewportView(scrollablePanel);
			}//end scrollablePanel
			this.add(scrollPane, BorderLayout.CENTER);
		}
	}
	
}
