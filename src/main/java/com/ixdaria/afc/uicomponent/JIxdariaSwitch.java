package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * On/off switch drawn by SwitchIcon, with its state text beside it. A click flips the state.
 */
public class JIxdariaSwitch extends JIxdariaBasicComponent
{
	boolean focused = false;
	boolean switchedOn = false;
	Color color = switchColor;
	private final String onText = "ON";
	private final String offText = "OFF";

	public JIxdariaSwitch()
	{
		super();
		updateText();
	}

	protected JComponent createComponent()
	{
		JIxdariaTextLabel label = new JIxdariaTextLabel("", new SwitchIcon(this));
		label.setFont(switchFont);
		label.setIconTextGap(10);
		label.setHorizontalAlignment(JLabel.LEADING);
		return label;
	}

	protected void mouseEntered(MouseEvent me)
	{
		focused = true;
		super.mouseEntered(me);
	}

	protected void mouseExited(MouseEvent me)
	{
		focused = false;
		super.mouseExited(me);
	}

	protected void onMouseClick(MouseEvent me)
	{
		setSwitchOn(!switchedOn);
	}

	public boolean isSwitchOn()
	{
		return switchedOn;
	}

	public void setSwitchOn(boolean on)
	{
		switchedOn = on;
		updateText();
		repaint();
	}

	public Color getSwitchColor()
	{
		return color;
	}

	public void setSwitchColor(Color color)
	{
		this.color = color;
		repaint();
	}

	public void refreshText()
	{
		updateText();
		repaint();
	}

	private void updateText()
	{
		if (component != null)
			((JLabel) component).setText(switchedOn ? onText : offText);
	}
}
