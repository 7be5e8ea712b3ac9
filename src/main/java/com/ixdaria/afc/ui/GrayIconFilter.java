package com.ixdaria.afc.ui;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/** Translate colors to gray, turning the background color white on a white icon background
 *
 */
final class GrayIconFilter extends RGBImageFilter
{

	private final GrayIcon grayIcon;

	public GrayIconFilter(GrayIcon grayIcon)
	{
		super();
		this.grayIcon = grayIcon;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		// Pixels matching this exact opaque color are treated as background and only turn white
		// when bgColor is white.
		if (rgb == 0xffd4d0c8) // background color
		{
			return grayIcon.bgColor == Color.white ? 0xffffffff : 0xffd4d0c8;
		}
		else
		{
			// Gray is the plain average of red, green and blue, e.g. (200+100+30)/3 = 110; alpha
			// is kept.
			int gray = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
			return (rgb & 0xff000000) | (Math.min(255, gray) << 16) | (Math.min(255, gray) << 8) | Math.min(255, gray);
		}
	}

}
