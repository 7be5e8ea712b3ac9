/*
 * Prints a Swing component across as many pages as its scaled height needs, serving as both the
 * Pageable and the single Printable for every page. One PageFormat, portrait A4 with one-inch
 * margins unless the caller supplies one, is shared by all pages. getScaleFactor fits the
 * component to the imageable width, getNumberOfPages counts pages from the scaled height, and
 * print draws the whole component shifted up so that only the requested page's slice falls in the
 * imageable area.
 */
package com.ixdaria.AlreRo.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.JComponent;

public final class ComponentPrinter implements Pageable, Printable
{
	private JComponent jComponentToBePrinted;
	private PageFormat pageFormat;
	
	public ComponentPrinter(JComponent jComponentToBePrinted, PageFormat pageFormat)
	{
		this.jComponentToBePrinted = jComponentToBePrinted;
		if (jComponentToBePrinted == null)
		{
			throw new RuntimeException("[JPageablePanel] The component to be printed cannot be null.");
		}
		// A null format is replaced by the default, so every later method can read pageFormat
		// without a check.
		this.pageFormat = pageFormat != null ? pageFormat : createDefaultPageFormat();
	}
	
	/** Creates default page format - vertical A4. */
    public static PageFormat createDefaultPageFormat()
    {
        PageFormat pf = new PageFormat();
        Paper p = pf.getPaper();
        // A4 in points (72 points per inch) with 1 inch margins
        p.setSize(595.4399999999999, 841.68);
        p.setImageableArea(72.0, 72.0, 451.43999999999994, 697.68);
        pf.setPaper(p);
        pf.setOrientation(PageFormat.PORTRAIT);
        return pf;
    }

	private double getScaleFactor()
	{
		int imageWidth = jComponentToBePrinted.getWidth();
		double pageWidth = pageFormat.getImageableWidth();
		// The factor only shrinks and never enlarges: a 903-pixel-wide component on the
		// 451.44-point default width gives about 0.5, while a 300-pixel one stays at 1.
		double factor = (pageWidth > imageWidth) ? 1 : pageWidth / imageWidth;
		return factor;
	}

	public int getNumberOfPages()
	{
		int imageHeight = jComponentToBePrinted.getHeight();
		double pageHeight = pageFormat.getImageableHeight();
		// Worked example with factor 1 and the default 697.68-point imageable height: a
		// 900-pixel-tall component gives (int)(900 / 697.68) + 1 = 2 pages.
		int pages = (int)(getScaleFactor() * imageHeight / pageHeight) + 1;
		return pages;
	}

	public PageFormat getPageFormat(int pageIndex)
	{
		return pageFormat;
	}

	public Printable getPrintable(int pageIndex)
	{
		return this;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex)
	{
		if (pageIndex < 0 || pageIndex >= getNumberOfPages())
		{
			return NO_SUCH_PAGE;
		}
		else
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.translate(pf.getImageableX(), pf.getImageableY());
			// The shift is applied before scaling, so it is measured in scaled page units, which
			// matches the scaled height that getNumberOfPages divides.
			g2.translate(0, -pageIndex * pf.getImageableHeight());
			double factor = getScaleFactor();
			g2.scale(factor, factor);
			jComponentToBePrinted.printAll(g2);
			return PAGE_EXISTS;
		}
	}
}
