package com.ixdaria.afc.uicomponent.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Table cell that shows one label: an icon and/or a text with the alignment set for the cell.
 */
public class JLabelTableCellRenderer extends IxdariaTableCellRenderer
{
	protected final JLabel label = new JLabel();

	public JLabelTableCellRenderer()
	{
		super();
		setLayout(new BorderLayout());
		setOpaque(true);
		add(label, BorderLayout.CENTER);
	}

	public void setCellIcon(Icon icon)
	{
		label.setIcon(icon);
	}

	public void setCellText(String text)
	{
		label.setText(text);
	}

	public void setCellAlignment(int alignment)
	{
		label.setHorizontalAlignment(alignment);
	}

	protected void applyTextColor(Color color)
	{
		label.setForeground(color);
	}

	protected void applyFont(Font font)
	{
		label.setFont(font);
	}
}
