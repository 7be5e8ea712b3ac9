package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Check box with four states, painted by CheckBoxIcon: 0 unchecked, 1 checked, 2 unchecked on
 * gray, 3 checked on gray. A click is passed to onMouseClicked; the state changes only through
 * setCheckState.
 */
public class JIxdaria4StatesCheckBox extends JIxdariaBasicComponent
{
	static final Color uncheckedWhiteBgColor = bgColor;
	static final Color uncheckedGrayBgColor = LIGHT_GRAY_COLOR;
	static final Image checkedImage = loadImage("/images/lnf/chkbox_checked.png");
	static final Image disabledCheckedImage = loadImage("/images/lnf/chkbox_checked_disabled.png");
	static final Image checkedGrayImage = loadImage("/images/lnf/chkbox_checked_gray.png");
	static final Image disabledCheckedGrayImage = loadImage("/images/lnf/chkbox_checked_gray_disabled.png");

	private int checkState = 0;

	static Image loadImage(String path)
	{
		return new ImageIcon(JIxdaria4StatesCheckBox.class.getResource(path)).getImage();
	}

	protected JComponent createComponent()
	{
		CheckBoxIcon icon = new CheckBoxIcon(this);
		JIxdariaTextLabel label = new JIxdariaTextLabel("", icon);
		// a disabled label shows its disabled icon, which Swing makes only from an image icon
		label.setDisabledIcon(icon);
		label.setIconTextGap(8);
		return label;
	}

	public int getCheckState()
	{
		return checkState;
	}

	public void setCheckState(int checkState)
	{
		this.checkState = checkState;
		repaint();
	}

	public void setLabelText(String text)
	{
		((JIxdariaTextLabel) component).setText(text);
	}

	protected void mouseClicked(MouseEvent me)
	{
		onMouseClicked(me);
	}

	protected void onMouseClicked(MouseEvent me)
	{
	}
}
