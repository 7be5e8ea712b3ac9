package com.ixdaria.afc.uicomponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentListener;

/**
 * Password field in the theme's font inside a two pixel border (PasswordFieldAdapter) that darkens while it has focus.
 */
public class JIxdariaPasswordField extends JPanel implements Theme
{
	/**
	 * Shown in place of a secret that must not be displayed.
	 */
	public static final String MASK_TEXT = "********";

	boolean focused = false;
	protected final JPasswordField component;

	public JIxdariaPasswordField()
	{
		this(true);
	}

	public JIxdariaPasswordField(boolean editable)
	{
		super(new BorderLayout());
		component = new JPasswordField();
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
		setBorder(new PasswordFieldAdapter(this));
		add(component, BorderLayout.CENTER);
		component.setEditable(editable);
		component.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onEnterPressed();
			}
		});
	}

	public JPasswordField getField()
	{
		return component;
	}

	/**
	 * Called when Enter is pressed in the field.
	 */
	protected void onEnterPressed()
	{
	}

	public String getText()
	{
		return component.getText();
	}

	public void setText(String text)
	{
		component.setText(text);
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
