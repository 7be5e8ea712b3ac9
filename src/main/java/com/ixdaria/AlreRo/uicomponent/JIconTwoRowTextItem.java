package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.Theme;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A list row of an icon beside two lines of text: the name (setName) over the subtitle.
 */
public class JIconTwoRowTextItem extends JPanel implements Theme
{
	protected JLabel iconLabel = new JLabel();
	protected JIxdariaTextLabel titleLabel = new JIxdariaTextLabel();
	protected JIxdariaTextLabel subtitleLabel = new JIxdariaTextLabel();

	public JIconTwoRowTextItem()
	{
		this(10);
	}

	/**
	 * gap is the space between the icon and the text.
	 */
	public JIconTwoRowTextItem(int gap)
	{
		super(new BorderLayout());
		setOpaque(false);
		titleLabel.setFont(listItemTitleFont);
		subtitleLabel.setFont(listItemFont);
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, gap));
		JPanel jTextPanel = new JPanel(new GridLayout(2, 1));
		jTextPanel.setOpaque(false);
		jTextPanel.add(titleLabel);
		jTextPanel.add(subtitleLabel);
		add(iconLabel, BorderLayout.WEST);
		add(jTextPanel, BorderLayout.CENTER);
	}

	public void setIcon(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	public void setName(String name)
	{
		super.setName(name);
		titleLabel.setText(name);
	}

	public void setSubtitle(String subtitle)
	{
		subtitleLabel.setText(subtitle);
	}

	public void setTitleFont(Font font)
	{
		titleLabel.setFont(font);
	}

	/**
	 * The space between the icon and the text.
	 */
	public void setIconGap(int gap)
	{
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, gap));
	}

	public void setSubtitleFont(Font font)
	{
		subtitleLabel.setFont(font);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
		titleLabel.setEnabled(enabled);
		subtitleLabel.setEnabled(enabled);
	}
}
