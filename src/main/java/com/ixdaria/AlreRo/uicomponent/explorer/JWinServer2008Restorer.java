/*
 * File restorer for Windows Server 2008. The constructor swaps the inherited tree for a
 * JWinServer2008TreeRestorer and installs a three-column name, size and creation-time table.
 * updateColumnHeaders relabels those columns in the current language.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.uicomponent.table.ArrayTableModel;

import java.awt.BorderLayout;

/**
 * <b>JWinServer2008Restorer</b> is the file restorer component
 * for Windows Server 2008 restore.
 *
 */
public class JWinServer2008Restorer extends JFileRestorer
{
	/* [static fields] */

	private static String[] columnNames = new String[]
		{"Name", "Size", "Creation Time"};
	/* [constructors] */

	public JWinServer2008Restorer(ComponentController controller, RestoreOption option)
	{
		super(controller, option);
		// Any exception is printed, and the constructor still returns with the panel as far as it
		// got.
		try
		{
			{
			// The old tree is removed first; otherwise both trees would sit in the panel.
			this.jFolderPanel.remove(this.treeRestorer);
			
			this.treeRestorer = new JWinServer2008TreeRestorer(this.componentController, this.restoreOption);
			this.treeRestorer.setBorder(null);
			this.jFolderPanel.add(this.treeRestorer, BorderLayout.CENTER);
			
				tableModel = new ArrayTableModel(columnNames);
				fileTable.setModel(tableModel);
				fileTable.setCellRenderer(new JFileRestorer.FileRestorerTableCellRenderer());
				// Preferred widths are 180, 50 and 150 for name, size and creation time.
				fileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
				fileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
				fileTable.getColumnModel().getColumn(2).setPreferredWidth(150);
				
				// Without this registration, events from the replacement tree would not reach the
				// listener.
				treeRestorer.addListener(this.listener);
				refresh();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/* [methods] */

	// Reloads the column headers in the current language.
	public final void updateColumnHeaders() {
		// Runs only when the table has exactly as many columns as columnNames. columnNames is
		// static, so the translated names also apply to every instance built later.
		if (columnNames != null && columnNames.length > 0
			&& columnNames.length == fileTable.getColumnModel().getColumnCount()) {
			for (int i = 0; i < columnNames.length; i++) {
				if (i == 0) {
					columnNames[0] = UIResources.resources.getMessage("NAME");
				} else if (i == 1) {
					columnNames[1] = UIResources.resources.getMessage("SIZE");
				} else if (i == 2) {
					columnNames[2] = UIResources.resources.getMessage("CREATION_TIME");
				} else {
					break;
				}
				fileTable.getColumnModel().getColumn(i).setHeaderValue(columnNames[i]);
			}
			fileTable.getTableHeader().repaint();
		}
	}
}
