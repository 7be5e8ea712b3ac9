/*
 * Split pane look whose divider paints itself as one solid rectangle in dividerColor, covering its
 * whole size.
 */
package com.ixdaria.afc.uicomponent;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public final class FlatSplitPaneUI
extends BasicSplitPaneUI
{

	protected Color dividerColor = BackupSetActions.parseColor("CECECE");

	public final BasicSplitPaneDivider createDefaultDivider()
	{
		return new BasicSplitPaneDivider(this)
		{
			public final void paint(Graphics g)
			{
				Dimension d = getSize();
				Color oldColor = g.getColor();
				g.setColor(dividerColor);
				g.fillRect(0, 0, d.width, d.height);
				// Restores the caller's color because the same Graphics is used for later
				// painting.
				g.setColor(oldColor);
			}
		};
	}
}
