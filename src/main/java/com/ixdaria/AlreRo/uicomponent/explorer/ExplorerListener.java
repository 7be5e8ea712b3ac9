/*
 * Adapter base for explorer events: each callback has an empty body, so subclasses override only
 * the ones they need.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.util.EventListener;

public abstract class ExplorerListener implements EventListener
{
	public void onChanged(ExplorerTreeNode node)
	{}


	public void onChanged()
	{}


	public void onValueChanged(Object entity)
	{}
}
