package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Navigation button for a dark background: white text in a white border (BorderButtonBorder),
 * filled white with black text while pressed.
 */
public class JIxdariaBorderButton extends JIxdariaBasicButton
{
	private String buttonAction = null;
	private Color buttonColor = null;

	public JIxdariaBorderButton()
	{
		super();
		setBorder(new BorderButtonBorder(this));
	}

	public JIxdariaBorderButton(String text)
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
				if (pressed)
					return buttonColor != null ? buttonColor : navigationButtonPressedTextColor;
				return navigationButtonTextColor;
			}
		};
		label.setFont(navigationButtonFont);
		label.setHorizontalAlignment(JLabel.CENTER);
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

	/**
	 * The action is a key that the owner reads back to decide what a click does; it is not shown.
	 */
	public String getButtonAction()
	{
		return buttonAction;
	}

	public void setButtonAction(String buttonAction)
	{
		this.buttonAction = buttonAction;
	}

	/**
	 * The color of the section the button stands on; the pressed text takes it.
	 */
	public void setButtonColor(Color color)
	{
		this.buttonColor = color;
		repaint();
	}

	public void resetState()
	{
		rollover = false;
		pressed = false;
		repaint();
	}

	public void refresh()
	{
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		if (pressed && isEnabled())
		{
			Color old = g.getColor();
			g.setColor(navigationButtonPressedColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(old);
		}
		super.paintComponent(g);
	}
}
