package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestoreTreeChooser;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JOptionPane;

/**
 * Box for choosing a folder of a restore set from the set's tree. display blocks until the box
 * is closed; getSelectedPath then gives the chosen path, or null when the box was cancelled.
 */
public class JRestoreChooserPanel extends JMessagePanel
{
	private final JFileRestoreTreeChooser treeChooser = new JFileRestoreTreeChooser();
	private String selectedPath = null;

	public JRestoreChooserPanel(ComponentController controller, Color sectionColor, RestoreSet restoreSet, String title, String path)
	{
		super(controller);
		setMessageHeader(title);
		treeChooser.setPreferredSize(new Dimension(540, 300));
		jMsgPanel.add(treeChooser, BorderLayout.SOUTH);
		jNavigationButtonPanel.add(cancelButton);
		applyColor(sectionColor);
		treeChooser.setRestoreSet(restoreSet);
	}

	public final void display()
	{
		showMessage(JOptionPane.PLAIN_MESSAGE, "", true);
	}

	public final String getSelectedPath()
	{
		return selectedPath;
	}

	protected void onOk()
	{
		ExplorerTreeNode node = treeChooser.getSelectedNode();
		if (node != null && node.getUserObject() instanceof RestoreFile)
			selectedPath = ((RestoreFile) node.getUserObject()).getFullPath();
		super.onOk();
	}
}
