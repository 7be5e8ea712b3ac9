package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Read-only text that wraps to the width it is given (TextEditorKit), in the theme's font.
 */
public class JIxdariaTextParagraph extends JTextPane implements Theme
{
	public JIxdariaTextParagraph()
	{
		this("");
	}

	public JIxdariaTextParagraph(String text)
	{
		super();
		setEditorKit(new TextEditorKit());
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBorder(null);
		setFont(textFont);
		setForeground(textColor);
		setText(text);
	}

	public void setParagraphText(String text, int alignment)
	{
		setText(text);
		setAlignment(alignment);
	}

	/**
	 * alignment is one of StyleConstants.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_JUSTIFIED.
	 */
	public void setAlignment(int alignment)
	{
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setAlignment(attrs, alignment);
		StyledDocument doc = getStyledDocument();
		doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
	}

	/**
	 * The width the text wraps at; its height follows from the text at that width.
	 */
	public void setPreferredWidth(int width)
	{
		setSize(width, Short.MAX_VALUE);
		Dimension d = super.getPreferredSize();
		setPreferredSize(new Dimension(width, d.height));
	}

	public Color getForegroundColor()
	{
		return getForeground();
	}

	public void setForegroundColor(Color color)
	{
		setForeground(color);
	}
}
