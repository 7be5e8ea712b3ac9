/*
 * Base listener with empty callbacks for tree action, selection, enable, refresh and change
 * events; subclasses override only what they handle.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.util.EventListener;

public abstract class TreeEventAdapter implements EventListener {
	public void onAction() { }
	public void onSelected(Object obj) { }
	public void onDeselected(Object obj) { }
	public void onEnabled(boolean enabled) { }
	public void onRefresh() { }
	public void onChanged(Object obj) { }
}
