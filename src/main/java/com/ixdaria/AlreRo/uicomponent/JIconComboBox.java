package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.ListItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Combo box of ListItems, each shown with its icon before its title.
 */
public class JIconComboBox extends JIxdariaComboBox
{
	public JIconComboBox()
	{
		super();
		setRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof ListItem)
				{
					label.setIcon(((ListItem) value).getIcon());
					label.setText(((ListItem) value).getTitle());
				}
				label.setFont(textFont);
				return label;
			}
		});
	}
}
