/*
 * List row for a backup set that shows a two-line name block, with the title above the detail, to
 * the right of the inherited icon label. The constructor lays out both labels with GridBag
 * constraints, sets the inherited minHeight to 100 and uses a 10-pixel icon gap. The setters only
 * change the fonts or texts of the two labels.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetMainBSetListItem extends JIconTextItem implements IxdariaTheme
{
	private JPanel jNamePanel;
	private JIxdariaTextLabel titleLabel;
	private JIxdariaTextLabel detailLabel;

	public JBSetMainBSetListItem()
	{
		jNamePanel = new JPanel();
		titleLabel = new JIxdariaTextLabel();
		detailLabel = new JIxdariaTextLabel();

		GridBagConstraints gridBagConstraints;

		// jNamePanel
		jNamePanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		jNamePanel.setOpaque(false);
		jNamePanel.setLayout(new GridBagLayout());

		titleLabel.setFont(bSetListItemTitleFont);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;

		jNamePanel.add(titleLabel, gridBagConstraints);

		detailLabel.setFont(listItemFont);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		// Only the detail cell has weights, so all extra space goes to column 0 and row 1. With
		// the anchors used here, both labels stay packed at the top-left and the title stays on
		// the first line.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;

		jNamePanel.add(detailLabel, gridBagConstraints);

		this.add(jNamePanel, BorderLayout.CENTER);
		this.add(iconLabel, BorderLayout.WEST);

		minHeight = 100;
		this.setIconGap(10);
	}

	public final void setTitleFont(Font font)
	{
		titleLabel.setFont(font);
	}

	public final void setDetailFont(Font font)
	{
		detailLabel.setFont(font);
	}

	/**
	 * Sets the visible title text. Because super.setName is never called, the component name
	 * returned by getName is not changed.
	 */
	public void setName(String name)
	{
		titleLabel.setText(name);
	}

	public final void setDetail(String detail)
	{
		detailLabel.setText(detail);
	}
}
