/*
 * Sets up a file restorer whose constructor replaces the inherited tree and table setup. It
 * installs a JShadowProtectTreeRestorer, plus a SortedRowModel over five columns with its own cell
 * renderer and widths. It then loads the tree and applies the backup job. Any exception in that
 * setup is printed and swallowed, so the panel is still built. updateColumnHeaders replaces the
 * header texts with localized ones.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

public class JShadowProtectRestorer extends JFileRestorer
{
    /**
     * Shared by all instances and rewritten in place by updateColumnHeaders; its order must match
     * the renderer's column indexes 0 to 4.
     */
    private static String columnNames[] = {
            "Name", "Size", "Total Size", "Used", "Creation Time"
    };

    public JShadowProtectRestorer(ComponentController componentcontroller, RestoreOption restoreoption)
    {
        super(componentcontroller, restoreoption);
        try
        {
            JShadowProtectRestorer _this = this;
            jFolderPanel.remove(_this.treeRestorer);
            _this.treeRestorer = new JShadowProtectTreeRestorer(_this.componentController, _this.restoreOption);
            _this.treeRestorer.setBorder(null);
            _this.jFolderPanel.add(_this.treeRestorer, "Center");
            // The five-column model goes on first; the width calls below reach columns 0 to 4
            // through the column model.
            _this.tableModel = new SortedRowModel(columnNames);
            _this.fileTable.setModel(_this.tableModel);
            _this.fileTable.setCellRenderer(new JShadowProtectRestorer$ShadowProtectRestorerTableCellRenderer());
            _this.fileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
            _this.fileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
            _this.fileTable.getColumnModel().getColumn(2).setPreferredWidth(50);
            _this.fileTable.getColumnModel().getColumn(3).setPreferredWidth(50);
            _this.fileTable.getColumnModel().getColumn(4).setPreferredWidth(150);
            // The tree is loaded before the backup job is applied to the tree restorer.
            _this.loadTree();
            _this.treeRestorer.restoreFromBackupJob(_this.backupJob);
        } catch (Exception e)
        {
            Exception exception = e;
            e.printStackTrace();
        }
    }

    public final void updateColumnHeaders()
    {
        if ((columnNames == null) || (columnNames.length <= 0))
            return;
        // Headers change only when the table has exactly as many columns as names, so getColumn(i)
        // below stays in range.
        if (columnNames.length != fileTable.getColumnModel().getColumnCount())
            return;
        for (int i = 0; i < columnNames.length; i++)
        {
            String newHeader = "";
            if (i == 0)
                newHeader = UIResources.resources.getMessage("NAME");
            else
            if (i == 1)
                newHeader = UIResources.resources.getMessage("SIZE");
            else
            if (i == 2)
                newHeader = UIResources.resources.getMessage("TOTAL_SIZE");
            else
            if (i == 3)
                newHeader = UIResources.resources.getMessage("USED");
            else
            if (i == 4)
                newHeader = UIResources.resources.getMessage("CREATION_TIME");
            else
                break;
            // The localized text overwrites the static array, so later instances start with the
            // localized names too.
            columnNames[i] = newHeader;
            fileTable.getColumnModel().getColumn(i).setHeaderValue(columnNames[i]);
        }

        // Repaints the header so it shows the new values.
        fileTable.getTableHeader().repaint();
    }

}
