/*
 * Mirrors a location selection into the fields of a JRestoreVMwareAlternateLocationPanel through
 * that panel's static accessors. Each callback writes one level's name into its text field. The
 * inventory item and parent callbacks also enable or disable the controls of the levels below
 * them. A null item clears the text and disables those controls, so the lower levels cannot be
 * picked through them until the level above is set.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.uicomponent.explorer.SelectionListener;
import com.alrero.backup.VmLocationItem;

public final class LocationSelectionHandler
	implements SelectionListener
{
	LocationSelectionHandler(JRestoreVMwareAlternateLocationPanel panel)
	{
		this.panel = panel;
	}

	/**
	 * A selected inventory item unlocks the host/cluster controls; for example, a null item clears
	 * the inventory text and disables both the host/cluster field and its button.
	 */
	public final void onItemChanged(VmLocationItem item)
	{
		// Each control is null-checked and skipped when absent, so a panel lacking some of these
		// fields does not cause a NullPointerException.
		if (JRestoreVMwareAlternateLocationPanel.getInventoryLocationField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getInventoryLocationField(panel).setText(item != null ? item.getName() : null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getHostClusterField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getHostClusterField(panel).setEnabled(item != null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getHostClusterButton(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getHostClusterButton(panel).setEnabled(item != null);
		}
	}

	/**
	 * A parent change controls resource pool and storage together; both are enabled only while a
	 * parent item is set.
	 */
	public final void onParentChanged(VmLocationItem item)
	{
		if (JRestoreVMwareAlternateLocationPanel.getHostClusterField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getHostClusterField(panel).setText(item != null ? item.getName() : null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getResourcePoolField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getResourcePoolField(panel).setEnabled(item != null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getResourcePoolButton(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getResourcePoolButton(panel).setEnabled(item != null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getStorageField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getStorageField(panel).setEnabled(item != null);
		}
		if (JRestoreVMwareAlternateLocationPanel.getStorageButton(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getStorageButton(panel).setEnabled(item != null);
		}
	}

	/**
	 * Root and focus changes only fill text and enable nothing.
	 */
	public final void onRootChanged(VmLocationItem item)
	{
		if (JRestoreVMwareAlternateLocationPanel.getResourcePoolField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getResourcePoolField(panel).setText(item != null ? item.getName() : null);
		}
	}

	public final void onFocusChanged(VmLocationItem item)
	{
		if (JRestoreVMwareAlternateLocationPanel.getStorageField(panel) != null)
		{
			JRestoreVMwareAlternateLocationPanel.getStorageField(panel).setText(item != null ? item.getName() : null);
		}
	}

	// Package-visible entry point used by JRestoreVMwareAlternateLocationPanel
	LocationSelectionHandler(JRestoreVMwareAlternateLocationPanel panel, byte marker)
	{
		// The marker byte is ignored; this behaves exactly like the one-argument constructor.
		this(panel);
	}

	/**
	 * Final and set once, so the handler always updates the panel it was created for.
	 */
	private final JRestoreVMwareAlternateLocationPanel panel;

}
