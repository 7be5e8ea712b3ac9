/*
 * Installs BSetTableHeaderMouseHandler as the header's mouse listener; the cast means it only
 * works on a BSetTableHeader.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableHeaderUI;

public final class BSetTableHeaderUI extends BasicTableHeaderUI
{

	@Override
	protected final MouseInputListener createMouseInputListener()
	{
		return new BSetTableHeaderMouseHandler(this, (BSetTableHeader) header);
	}

}
