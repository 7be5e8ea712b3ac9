/*
 * Grey version of another icon. On first paint it draws the source icon over the component's
 * background into an off-screen image the size of the component. It then passes that image through
 * GrayIconFilter and caches the result for later paints.
 */
package com.ixdaria.afc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;

import javax.swing.Icon;

/** Generate gray scale icon
 *
 */
public final class GrayIcon implements Icon
{
	Icon icon = null; // source icon
	Image image = null; // converted icon
	Color bgColor = null;

	public GrayIcon(Icon icon)
	{
		this.icon = icon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.getClipBounds();
		// Built only once, so a later change to the component's size or background does not show
		// in the cached image.
		if (image == null)
		{
			Image image0;
			image0 = c.createImage(c.getWidth(), c.getHeight());
			Graphics g0 = image0.getGraphics();
			g0.setColor(c.getBackground());
			g0.fillRect(0, 0, c.getWidth(), c.getHeight());
			icon.paintIcon(c, g0, 0, 0);
			GrayIconFilter filter = new GrayIconFilter(this);
			image = c.createImage(new FilteredImageSource(image0.getSource(), filter));
		}
		g.drawImage(image, x, y, null);
	}

	public int getIconWidth()
	{
		return icon.getIconWidth();
	}

	public int getIconHeight()
	{
		return icon.getIconHeight();
	}

}
