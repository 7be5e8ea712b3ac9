/*
 * Builds a scrollable panel that hosts one VMware tree explorer for one of four location kinds:
 * inventory location, host/cluster, resource pool or storage, chosen by the locationType string.
 * The constructor checks its inputs, lays out the title and content area, and creates the matching
 * explorer seeded from the shared SelectionModel. The nested popup puts the scrollable part inside
 * a wizard dialog. When OK is pressed, it checks that the explorer has a location, writes the
 * explorer's choice back into the same SelectionModel, and then runs the base OK handling. It can
 * do this on a worker thread behind a wait mask.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeAlternateExplorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeAlternateExplorer$HostCluster;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeAlternateExplorer$InventoryLocation;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeAlternateExplorer$ResourcePool;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeAlternateExplorer$Storage;
import com.ixdaria.AlreRo.uicomponent.explorer.SelectionModel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.alrero.backup.VMHostBrowser;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JRestoreVMwareAlternateLocationSourcePanel extends JPanel implements UIConstants
{
	private ErrorReporter parent;

	private JRunningPanel runningPanel;

	private String locationType;

	private VMHostBrowser restoreTargetUtil = null;

	/**
	 * Shared with the caller: the explorer reads its starting items from it, and applySelection
	 * writes the accepted choice back into it.
	 */
	private SelectionModel selectedLocation = null;

	private JVMwareTreeAlternateExplorer explorer = null;

	/**
	 * parent must be non-null because its frame is passed to the explorer, while restoreTargetUtil
	 * and selectedLocation are checked below. An unknown locationType throws only after the
	 * components are built.
	 */
	public JRestoreVMwareAlternateLocationSourcePanel(ErrorReporter parent, JRunningPanel runningPanel, String locationType, VMHostBrowser restoreTargetUtil,
			SelectionModel selectedLocation)
		throws Exception
	{
		if (restoreTargetUtil == null)
		{
			throw new Exception("Undefined VmRestoreTargetUtil");
		}
		if (selectedLocation == null)
		{
			throw new Exception("Undefined VSphereSelectedLocation");
		}

		this.parent = parent;
		this.runningPanel = runningPanel;
		this.locationType = locationType;
		this.restoreTargetUtil = restoreTargetUtil;
		this.selectedLocation = selectedLocation;

		try
		{
			initComponents();

			// If locationType matches none of the four known values, the raw string is used as the
			// title, so "FOLDER" would be shown as is.
			String title = locationType;
			if ("INVENTORY_LOCATION".equals(this.locationType))
			{
				title = JRestoreVMwareAlternateLocationPanel.inventoryLocationText();
			}
			else if ("HOST_CLUSTER".equals(this.locationType))
			{
				title = JRestoreVMwareAlternateLocationPanel.hostClusterText();
			}
			else if ("RESOURCE_POOL".equals(this.locationType))
			{
				title = JRestoreVMwareAlternateLocationPanel.resourcePoolText();
			}
			else if ("STORAGE".equals(this.locationType))
			{
				title = JRestoreVMwareAlternateLocationPanel.storageText();
			}
			subTitleLabel.setText(title);
		}
		catch (Exception e)
		{
			// Title failures are only printed; construction goes on, so the explorer is still
			// created.
			e.printStackTrace();
		}

		// Clearing the content area before adding the explorer keeps a single explorer in the
		// centre slot.
		jContentPanel.removeAll();
		if ("INVENTORY_LOCATION".equals(this.locationType))
		{
			// Each explorer is seeded with selection items for its own level and a neighbouring
			// level. For example, host/cluster gets item and parentItem, resource pool gets
			// parentItem and rootItem, and storage gets parentItem and focusItem.
			this.explorer = new JVMwareTreeAlternateExplorer$InventoryLocation(parent.getFrame(), this.restoreTargetUtil, null, this.selectedLocation.getItem());
		}
		else if ("HOST_CLUSTER".equals(this.locationType))
		{
			this.explorer = new JVMwareTreeAlternateExplorer$HostCluster(parent.getFrame(), this.restoreTargetUtil, this.selectedLocation.getItem(), this.selectedLocation.getParentItem());
		}
		else if ("RESOURCE_POOL".equals(this.locationType))
		{
			this.explorer = new JVMwareTreeAlternateExplorer$ResourcePool(parent.getFrame(), this.restoreTargetUtil, this.selectedLocation.getParentItem(), this.selectedLocation.getRootItem());
		}
		else if ("STORAGE".equals(this.locationType))
		{
			this.explorer = new JVMwareTreeAlternateExplorer$Storage(parent.getFrame(), this.restoreTargetUtil, this.selectedLocation.getParentItem(), this.selectedLocation.getFocusItem());
		}
		else
		{
			this.explorer = null;
		}
		// Reached only for an unrecognised locationType; throwing here stops a panel without an
		// explorer from being built, because the popup's onOk reads explorer directly.
		if (this.explorer == null)
		{
			throw new Exception("Fail to create explorer");
		}
		jContentPanel.add(this.explorer, BorderLayout.CENTER);
	}

	/**
	 * Places scrollablePanel, not this whole panel, inside the popup, then calls requestClose on
	 * the popup.
	 */
	public final void showPopup()
	{
		JRestoreVMwareAlternateLocationSourcePopupPanel popupPanel = new JRestoreVMwareAlternateLocationSourcePopupPanel(this, parent, scrollablePanel);
		popupPanel.requestClose();
	}

	/**
	 * Static nested class that reaches the outer panel only through sourcePanel, reading its
	 * private explorer, selectedLocation and runningPanel fields directly.
	 */
	public static class JRestoreVMwareAlternateLocationSourcePopupPanel extends JWizardPopupBasePanel
	{
		private ErrorReporter parent;

		private final JRestoreVMwareAlternateLocationSourcePanel sourcePanel;

		public JRestoreVMwareAlternateLocationSourcePopupPanel(JRestoreVMwareAlternateLocationSourcePanel sourcePanel, ErrorReporter parent, JPanel contentPanel)
		{
			super(parent.getFrame());
			this.parent = parent;
			this.sourcePanel = sourcePanel;

			JRestoreVMwareAlternateLocationSourcePopupPanel self = this;
			try
			{
				sourcePanel.initComponents();
				self.setSectionColor(RESTORE_SECTION_COLOR);
				self.helpButton.setVisible(false);
				self.deleteLink.setVisible(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			self.setContentPanel(contentPanel);
		}

		/**
		 * Copies the explorer's choice into the shared SelectionModel first, so the model is
		 * already updated when the base OK handling runs.
		 */
		private void applySelection()
		{
			sourcePanel.explorer.populate(sourcePanel.selectedLocation);
			super.onOk();
		}

		/**
		 * When the explorer has no location, applySelection is not called; instead an error with
		 * code 0 and the NO_DESTINATION_SELECTED_MSG text is reported.
		 */
		protected final void onOk()
		{
			if (sourcePanel.explorer.hasLocation())
			{
				// With a running panel, the work runs on a new thread while the wait mask is
				// shown; without one, it runs directly on the caller's thread.
				if (sourcePanel.runningPanel != null)
				{
					Thread t = new Thread()
					{
						public final void run()
						{
							sourcePanel.runningPanel.showWait();
							try
							{
								applySelection();
							}
							finally
							{
								// Kept in finally so the mask is removed even when populate or the
								// base onOk throws.
								sourcePanel.runningPanel.hideMask();
							}
						}
					};
					t.start();
				}
				else
				{
					applySelection();
				}
			}
			else
			{
				parent.reportError(0, UIResources.resources.getMessage("NO_DESTINATION_SELECTED_MSG"));
			}
		}
	}

	// -- GUI components
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jContentPanel;
	private JFixedWidthPanel fixedWidthPanel;
	private JSubTitleLabel subTitleLabel;

	// ---------------------- GUI -----------------------

	private void initComponents()
	{
		// Creates each component anew; the constructor depends on these fields being non-null
		// afterwards, for example subTitleLabel when the title is set.
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		subTitleLabel = new JSubTitleLabel();
		jContentPanel = new JPanel();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		scrollablePanel.setLayout(new GridBagLayout());

		// Adds 32 pixels of empty space above the title, with a 20-pixel vertical gap between the
		// title and the content area.
		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		fixedWidthPanel.setLayout(new BorderLayout(0, 20));

		subTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		// Default text that the constructor overwrites with the location-specific title.
		subTitleLabel.setText("Inventory");
		fixedWidthPanel.add(subTitleLabel, BorderLayout.NORTH);

		jContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
		jContentPanel.setOpaque(false);
		jContentPanel.setLayout(new BorderLayout());
		fixedWidthPanel.add(jContentPanel, BorderLayout.CENTER);

		// Weights of 1.0 give the fixed-width panel all spare space in its grid cell. VERTICAL
		// fill stretches it to full height, while its width stays at its preferred size, centred
		// by the default anchor.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		scrollablePanel.add(fixedWidthPanel, gridBagConstraints);

		scrollPane.setViewportView(scrollablePanel);

		this.add(scrollPane, BorderLayout.CENTER);
	}
}
