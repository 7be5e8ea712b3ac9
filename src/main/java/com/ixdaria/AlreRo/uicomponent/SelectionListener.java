/*
 * Base for selection listeners; onSelection ignores the items and job ID unless a subclass
 * overrides it.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.util.ArrayList;
import java.util.EventListener;

public abstract class SelectionListener implements EventListener
{
	public void onSelection(ArrayList<String> selectedItems, int jobID)
	{
	}
}
