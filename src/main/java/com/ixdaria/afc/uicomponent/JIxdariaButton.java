package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Text button filled with the theme's button colors: gray, lighter on rollover and focus, black
 * with white text while pressed.
 */
public class JIxdariaButton extends JIxdariaBasicButton
{
	protected Color color = buttonColor;
	private String actionName = null;

	public JIxdariaButton()
	{
		super();
	}

	public JIxdariaButton(String text)
	{
		this();
		setButtonText(text);
	}

	protected JComponent createLabel()
	{
		JIxdariaTextLabel label = new JIxdariaTextLabel()
		{
			public Color getForeground()
			{
				if (!JIxdariaButton.this.isEnabled())
					return buttonDisabledTextColor;
				return pressed ? buttonPressedTextColor : buttonTextColor;
			}
		};
		label.setFont(buttonFont);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(8, 20, 8, 20));
		return label;
	}

	public String getButtonText()
	{
		return ((JLabel) component).getText();
	}

	public void setButtonText(String text)
	{
		((JLabel) component).setText(text);
	}

	public String getActionName()
	{
		return actionName;
	}

	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		Color old = g.getColor();
		Color fill;
		if (!isEnabled())
			fill = buttonDisabledColor;
		else if (pressed)
			fill = buttonPressedColor;
		else if (rollover)
			fill = buttonRolloverColor;
		else if (isFocusOwner())
			fill = buttonFocusedColor;
		else
			fill = color;
		g.setColor(fill);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(old);
		super.paintComponent(g);
	}
}
