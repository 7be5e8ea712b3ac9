/*
 * Shows a source-selection tree for a backup set inside a scrollable, fixed-width page, and offers
 * it as a wizard popup. The constructor clones the given set, and the file tree explorer edits
 * only that clone, so the original keeps its sources until the popup's OK handler runs. On OK, a
 * background thread first checks Windows credentials when a selected source is a UNC path. It then
 * applies the clone to the original and calls onPopupClosed before the popup's own OK handling.
 * Subclasses can override onPopupClosed to react once the changes are in place.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileTreeExplorer;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EnvironmentFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetAdvancedBackupSourcePanel extends JPanel implements UIConstants
{
	private ComponentController uiContext;

	/**
	 * Colour for the title label and for the popup's section. It is assigned before initComponents
	 * runs because the title reads its colour from here.
	 */
	private Color sectionColor;

	protected BackupSet backupSet = null;
	/**
	 * Working copy handed to the file tree explorer. onOk copies it back through clone(backupSet),
	 * and only after any credential check passes.
	 */
	protected BackupSet backupSetClone = null;
	private JFileTreeExplorer sourceExplorer = null;

	private JSubTitleLabel titleLabel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jContentPanel;
	private JFixedWidthPanel fixedWidthPanel;

	public JBSetAdvancedBackupSourcePanel(ComponentController uiContext, Color sectionColor, BackupSet backupSet)
			throws Exception
	{
		super();
		this.uiContext = uiContext;
		this.sectionColor = sectionColor;
		this.backupSet = backupSet;
		this.backupSetClone = backupSet.clone();
		
		try
		{
			initComponents();

			// Replaces the fixed English title set in initComponents with the localized text. A
			// failure while building is only printed, and construction carries on.
			titleLabel.setText(UIResources.resources.getMessage("ADVANCED_BACKUP_SOURCE"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(sourceExplorer == null)
		{
			sourceExplorer = new JFileTreeExplorer(this.uiContext);
			if( this.backupSet != null )
			{
				sourceExplorer.setBackupSet(backupSetClone);
				sourceExplorer.loadTree();
			}
		}
		jContentPanel.removeAll();
		// The explorer fills the centre of the content panel, which sits below the title in the
		// fixed-width panel.
		jContentPanel.add(sourceExplorer, BorderLayout.CENTER);
	}
	
	public final void showPopup()
	{
		JBSetAdvancedBackupSourcePopupPanel popup = new JBSetAdvancedBackupSourcePopupPanel(uiContext, scrollablePanel);
		popup.requestClose();
	}

	public class JBSetAdvancedBackupSourcePopupPanel extends JWizardPopupBasePanel
	{
		public JBSetAdvancedBackupSourcePopupPanel(ComponentController context, JPanel contentPanel)
		{
			super(context);
			try
			{
				// Rebuild the panel's components
				JBSetAdvancedBackupSourcePanel.this.initComponents();
				this.setSectionColor(JBSetAdvancedBackupSourcePanel.this.sectionColor);
				helpButton.setVisible(false);
				deleteLink.setVisible(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			setContentPanel(contentPanel);
		}

		protected final void onOk()
		{
			// The credential check and the copy-back run on a separate thread, so the event
			// dispatch thread is not held while they work.
			new Thread()
			{
				public final void run()
				{
					// The UNC credential check is skipped for sets that
					// BackupSetActions.isUiBackupSet accepts, and also when
					// EnvironmentFlags.skipUncAuthCheck is set.
					if (!BackupSetActions.isUiBackupSet(JBSetAdvancedBackupSourcePanel.this.backupSet) && !EnvironmentFlags.skipUncAuthCheck)
					{
						boolean hasUNCPath = false;

						ArrayList sourceList = JBSetAdvancedBackupSourcePanel.this.backupSetClone.getSelectedSourceList();
						// The loop stops at the first selected source that is a UNC path. For
						// sources local, local, UNC it reads all three entries; for an empty list
						// it reads none, and hasUNCPath stays false.
						for (Iterator it = sourceList.iterator(); !hasUNCPath && it.hasNext();)
						{
							String source = it.next().toString();

							hasUNCPath = BackupSet.isUNCPath(source);
						}

						if (hasUNCPath)
						{
							if (!BackupSetActions.checkWindowsUserAuth(listener, JBSetAdvancedBackupSourcePanel.this.backupSetClone))
							{
								// A failed check returns before the copy-back, so the original set
								// keeps its old sources and the popup's base onOk is not called.
								return;
							}
						}

					}
					// Applies the edited clone to the original set before onPopupClosed runs, so
					// an override there sees the new sources.
					JBSetAdvancedBackupSourcePanel.this.backupSetClone.clone(JBSetAdvancedBackupSourcePanel.this.backupSet);
					JBSetAdvancedBackupSourcePanel.this.onPopupClosed();
					JBSetAdvancedBackupSourcePopupPanel.super.onOk();
				}
			}.start();
		}
	}
	
	public void onPopupClosed()
	{
		// Called after the popup's changes have been applied
	}

	/**
	 * Builds the component tree and reassigns the title, scroll pane, scrollable, fixed-width and
	 * content panel fields. Calling it again replaces the earlier references with new components.
	 */
	private void initComponents()
	{
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		titleLabel = new JSubTitleLabel();
		jContentPanel = new JPanel();

		setOpaque(false);
		setLayout(new BorderLayout());

		scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		scrollablePanel.setLayout(new GridBagLayout());

		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		fixedWidthPanel.setLayout(new BorderLayout(0, 20));

		titleLabel.setForeground(sectionColor);
		titleLabel.setText("Advanced Backup Source");
		fixedWidthPanel.add(titleLabel, BorderLayout.NORTH);

		jContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
		jContentPanel.setOpaque(false);
		jContentPanel.setLayout(new BorderLayout());
		fixedWidthPanel.add(jContentPanel, BorderLayout.CENTER);

		java.awt.GridBagConstraints gridBagConstraints;

		// With a single cell, weightx 1 and fill VERTICAL, the fixed-width panel keeps its
		// preferred width, is centred horizontally and stretches to the full height.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		scrollablePanel.add(fixedWidthPanel, gridBagConstraints);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, BorderLayout.CENTER);
	}
}
