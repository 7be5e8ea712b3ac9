package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.uicomponent.JIxdaria4StatesCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws an explorer node as its check box (the node's selection state in the backup set), its icon
 * and its label. Resource nodes, which are only browsed, and unselectable nodes get no check box.
 */
public class ExplorerTreeCellRenderer extends JPanel implements TreeCellRenderer, Theme
{
	protected final JIxdaria4StatesCheckBox checkBox = new JIxdaria4StatesCheckBox();
	protected final JIxdariaTextLabel label = new JIxdariaTextLabel();

	public ExplorerTreeCellRenderer()
	{
		super(new BorderLayout(4, 0));
		setOpaque(false);
		checkBox.setOpaque(false);
		label.setIconTextGap(4);
		label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
		add(checkBox, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		if (value instanceof ExplorerTreeNode)
		{
			ExplorerTreeNode node = (ExplorerTreeNode) value;
			checkBox.setVisible(node.isSelectable() && !isResourceNode(node));
			checkBox.setCheckState(node.getSelectionState());
			label.setText(node.toString());
			label.setIcon(resolveIcon(node, leaf));
			label.setFont(resolveFont(node, tree.getFont()));
			label.setForeground(resolveColor(node));
			setToolTipText(getTooltip(node));
		}
		else
		{
			checkBox.setVisible(false);
			label.setText(value == null ? "" : value.toString());
			label.setIcon(null);
			label.setForeground(textColor);
			setToolTipText(null);
		}
		checkBox.setEnabled(tree.isEnabled());
		label.setEnabled(tree.isEnabled());
		label.setOpaque(selected);
		label.setBackground(LIGHT_GRAY_COLOR);
		return this;
	}

	/**
	 * Draws a node as a table cell (the first column of a source or restore table), with the
	 * table's font and without a tree to take the leaf and enabled states from.
	 */
	protected JComponent configure(ExplorerTreeNode node, Font font, boolean selected, boolean hasFocus)
	{
		checkBox.setVisible(node.isSelectable() && !isResourceNode(node));
		checkBox.setCheckState(node.getSelectionState());
		label.setText(node.toString());
		label.setIcon(resolveIcon(node, node.isLeaf()));
		label.setFont(resolveFont(node, font));
		label.setForeground(resolveColor(node));
		setToolTipText(getTooltip(node));
		label.setOpaque(selected);
		label.setBackground(LIGHT_GRAY_COLOR);
		return this;
	}

	protected boolean isResourceNode(ExplorerTreeNode node)
	{
		return false;
	}

	protected Font resolveFont(ExplorerTreeNode node, Font defaultFont)
	{
		return defaultFont != null ? defaultFont : textFont;
	}

	/**
	 * A node that the backup set's filter leaves out is drawn gray.
	 */
	protected Color resolveColor(ExplorerTreeNode node)
	{
		return node != null && node.isFilteredOut() ? disabledTextColor : textColor;
	}

	protected Icon resolveIcon(ExplorerTreeNode node, boolean leaf)
	{
		return node != null ? node.getIcon() : null;
	}

	protected String getTooltip(ExplorerTreeNode node)
	{
		return node != null ? node.toString() : null;
	}
}
