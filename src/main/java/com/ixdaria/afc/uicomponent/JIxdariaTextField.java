package com.ixdaria.afc.uicomponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field in the theme's font inside a two pixel border (TextFieldAdapter) that darkens while it has focus.
 */
public class JIxdariaTextField extends JPanel implements Theme
{
	boolean focused = false;
	protected final JTextField component;

	public JIxdariaTextField()
	{
		this(true);
	}

	public JIxdariaTextField(boolean editable)
	{
		super(new BorderLayout());
		component = new JTextField();
		component.setFont(textFont);
		component.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		component.setDisabledTextColor(disabledTextColor);
		component.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				focused = true;
				repaint();
			}

			public void focusLost(FocusEvent e)
			{
				focused = false;
				repaint();
			}
		});
		setBackground(bgColor);
		setBorder(new TextFieldAdapter(this));
		add(component, BorderLayout.CENTER);
		component.setEditable(editable);
	}

	public JTextField getField()
	{
		return component;
	}

	public String getText()
	{
		return component.getText();
	}

	public void setText(String text)
	{
		component.setText(text);
	}

	/**
	 * The text as the user entered it, never null.
	 */
	public String getInputText()
	{
		String text = component.getText();
		return (text != null ? text : "");
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		component.setEnabled(enabled);
		repaint();
	}

	public void setEditable(boolean editable)
	{
		component.setEditable(editable);
	}

	public void setCaretPosition(int position)
	{
		component.setCaretPosition(position);
	}

	/**
	 * The callers give the field's width in pixels (e.g. 340 for a host name, 55 for a port).
	 */
	public void setColumns(int width)
	{
		setPreferredSize(new Dimension(width, component.getPreferredSize().height + getInsets().top + getInsets().bottom));
		revalidate();
	}

	public void setTextColor(Color color)
	{
		component.setForeground(color);
	}

	/**
	 * Text typed or pasted beyond the given number of characters is cut off.
	 */
	public void setMaxLength(final int maxLength)
	{
		((AbstractDocument) component.getDocument()).setDocumentFilter(new DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
			{
				replace(fb, offset, 0, text, attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				int room = maxLength - (fb.getDocument().getLength() - length);
				if (text != null && text.length() > room)
					text = text.substring(0, Math.max(0, room));
				super.replace(fb, offset, length, text, attrs);
			}
		});
	}

	public void addDocumentListener(DocumentListener l)
	{
		component.getDocument().addDocumentListener(l);
	}

	public void addFieldKeyListener(KeyListener l)
	{
		component.addKeyListener(l);
	}

	public void requestFocus()
	{
		component.requestFocus();
	}

	public boolean requestFocusInWindow()
	{
		return component.requestFocusInWindow();
	}
}
