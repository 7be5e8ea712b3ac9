/*
 * Callback for SelectionModel, with one method for each level: item, parent, root and focus. Each
 * receives the new value, which may be null.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.VmLocationItem;

public interface SelectionListener
{
	public void onItemChanged(VmLocationItem item);
	public void onParentChanged(VmLocationItem parentItem);
	public void onRootChanged(VmLocationItem rootItem);
	public void onFocusChanged(VmLocationItem focusItem);
}
