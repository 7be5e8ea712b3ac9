package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A list row of an icon (iconLabel, WEST) and a name (CENTER). setName sets the visible name.
 */
public class JIconTextItem extends JPanel implements Theme
{
	protected JLabel iconLabel = new JLabel();
	protected JIxdariaTextLabel textLabel = new JIxdariaTextLabel();
	private int itemHeight = -1;
	/** The least height of the row; -1 for none. */
	protected int minHeight = -1;

	public JIconTextItem()
	{
		super(new BorderLayout());
		setOpaque(false);
		iconLabel.setVerticalAlignment(JLabel.CENTER);
		textLabel.setFont(listItemFont);
		add(iconLabel, BorderLayout.WEST);
		add(textLabel, BorderLayout.CENTER);
	}

	public void setIcon(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	public void setIconSize(int size)
	{
		iconLabel.setPreferredSize(new Dimension(size + iconLabel.getInsets().left + iconLabel.getInsets().right, size));
	}

	public void setIconGap(int gap)
	{
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, gap));
		iconLabel.setPreferredSize(null);
	}

	public void setItemHeight(int height)
	{
		itemHeight = height;
		revalidate();
	}

	public void setItemFont(Font font)
	{
		textLabel.setFont(font);
	}

	public void setName(String name)
	{
		super.setName(name);
		textLabel.setText(name);
	}

	public void setForeground(Color color)
	{
		super.setForeground(color);
		if (textLabel != null)
			textLabel.setForeground(color);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
		textLabel.setEnabled(enabled);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (itemHeight > 0)
			d.height = itemHeight;
		if (minHeight > d.height)
			d.height = minHeight;
		return d;
	}
}
