/*
 * Forwards font measurement to a wrapped FontMetrics but lets a subclass fix the line height
 * through computeHeight. The ascent is then derived from that height: any space beyond ascent plus
 * descent is split, and half of it goes above the baseline. Leading is reported as zero, and the
 * max ascent and descent follow the adjusted values. Widths, bounds and line metrics come straight
 * from the wrapped object.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

public abstract class FontMetricsWrapper
extends FontMetrics
{
	/**
	 * Package-private and not final; every delegated call reads it at call time.
	 */
	FontMetrics fontMetrics;
	public FontMetricsWrapper(FontMetrics fontMetrics)
	{
		// The superclass font is taken from the delegate, so a null delegate throws a
		// NullPointerException here.
		super(fontMetrics.getFont());
		this.fontMetrics = fontMetrics;
	}
	
	public Font getFont()
	{
		return fontMetrics.getFont();
	}
	
	public FontRenderContext getFontRenderContext()
	{
		return fontMetrics.getFontRenderContext();
	}
	
	public int getLeading()
	{
		// With zero leading, callers that add leading between lines get only the height from
		// computeHeight.
		return 0;
	}
	
	public int getAscent()
	{
		int w = fontMetrics.getAscent();
		int d = fontMetrics.getDescent();
		// Example: ascent 12, descent 4 and height 22 give m = 6, so the ascent becomes 15 and the
		// glyphs sit centered. With a height under 16, m clamps to 0 and the ascent stays 12. An
		// odd m loses one pixel to integer division.
		int m = getHeight() - w - d;
		if(m < 0)
			m = 0;
		return w + m/2;
	}
	
	public int getDescent()
	{
		return fontMetrics.getDescent();
	}
	
	public int getHeight()
	{
		// getAscent calls this too, so computeHeight must not call back into getAscent or it will
		// recurse.
		return computeHeight();
	}

	public abstract int computeHeight();
	
	public int getMaxAscent()
	{
		// The max values mirror the adjusted ascent and the plain descent, not the delegate's
		// maximums.
		return getAscent();
	}
	
	public int getMaxDescent()
	{
		return getDescent();
	}
	
	public int getMaxDecent()
	{
		return getMaxDescent();
	}
	
	public int getMaxAdvance()
	{
		return fontMetrics.getMaxAdvance();
	}
	
	public int charWidth(int ch)
	{
		return fontMetrics.charWidth(ch);
	}
	
	public int charWidth(char ch)
	{
		return fontMetrics.charWidth(ch);
	}
	
	public int stringWidth(String str)
	{
		return fontMetrics.stringWidth(str);
	}
	
	public int charsWidth(char[] data, int off, int len)
	{
		return fontMetrics.charsWidth(data, off, len);
	}
	
	public int bytesWidth(byte[] data, int off, int len)
	{
		return fontMetrics.bytesWidth(data, off, len);
	}
	
	public int[] getWidths()
	{
		return fontMetrics.getWidths();
	}
	
	public boolean hasUniformLineMetrics()
	{
		return fontMetrics.hasUniformLineMetrics();
	}
	
	public LineMetrics getLineMetrics(String str, Graphics context)
	{
		return fontMetrics.getLineMetrics(str, context);
	}
	
	public LineMetrics getLineMetrics(String str, int beginIndex, int limit, Graphics context)
	{
		return fontMetrics.getLineMetrics(str, beginIndex, limit, context);
	}
	
	public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, Graphics context)
	{
		return fontMetrics.getLineMetrics(chars, beginIndex, limit, context);
	}
	
	public LineMetrics getLineMetrics(
		CharacterIterator ci, 
		int beginIndex, 
		int limit, 
		Graphics context)
	{
		return fontMetrics.getLineMetrics(ci, beginIndex, limit, context);
	}
	
	public Rectangle2D getStringBounds(String str, Graphics context)
	{
		return fontMetrics.getStringBounds(str, context);
	}
	
	public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context)
	{
		return fontMetrics.getStringBounds(str, beginIndex, limit, context);
	}
	
	public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context)
	{
		return fontMetrics.getStringBounds(chars, beginIndex, limit, context);
	}
	
	public Rectangle2D getStringBounds(
		CharacterIterator ci, 
		int beginIndex, 
		int limit, 
		Graphics context)
	{
		return fontMetrics.getStringBounds(ci, beginIndex, limit, context);
	}
	
	public Rectangle2D getMaxCharBounds(Graphics context)
	{
		return fontMetrics.getMaxCharBounds(context);
	}
	
	public String toString()
	{
		return fontMetrics.toString();
	}
}
