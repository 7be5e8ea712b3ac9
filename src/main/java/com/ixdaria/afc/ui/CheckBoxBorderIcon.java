/*
 * Image icon that paints its image, then draws a one-pixel border over it. The border colour comes
 * from the owning check box and depends on whether it is enabled.
 */
package com.ixdaria.afc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;

/** Draw border(rectangular line)
 *
 */
final class CheckBoxBorderIcon extends ImageIcon
{
	private final JIxdariaExplorer4StatesCheckBox checkBox;
	public CheckBoxBorderIcon(final JIxdariaExplorer4StatesCheckBox checkBox, final URL location0)
	{
		super(location0);
		this.checkBox = checkBox;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		super.paintIcon(c, g, x, y);
		int w0 = this.getIconWidth();
		int h0 = this.getIconHeight();
		Color pg0 = g.getColor();
		if (checkBox.enabledState)
		{
			g.setColor(checkBox.borderColor);
		}
		else
		{
			g.setColor(checkBox.disabledBorderColor);
		}
		g.translate(x, y);
		// Each line stops one pixel short of both ends, so the four corner pixels keep what the
		// image drew; for example, on a 13x13 icon the top line runs from x=1 to x=11.
		g.drawLine(1, 0, w0 - 2, 0); // top
		g.drawLine(0, 1, 0, h0 - 2); // left
		g.drawLine(1, h0 - 1, w0 - 2, h0 - 1); // bottom
		g.drawLine(w0 -1, 1, w0 - 1, h0 - 2); // right
		g.translate(-x, -y);
		g.setColor(pg0);
	}
}
