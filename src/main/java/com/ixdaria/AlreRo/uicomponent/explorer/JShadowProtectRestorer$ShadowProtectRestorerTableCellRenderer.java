/*
 * Renders the file table, filling five columns from an ExplorerTreeNode: name, size, two values
 * from the restore file's mail-from and mail-to fields, and a date. The two extra columns reuse
 * the inherited shared label. Each parses its field as a long and shows it through SizeFormatter.
 * Unparsable text or a user object that is not a RestoreFile yields an empty cell.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.SizeFormatter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backup.AppResources;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;

public class JShadowProtectRestorer$ShadowProtectRestorerTableCellRenderer extends JFileRestorer.FileRestorerTableCellRenderer
{

    protected JShadowProtectRestorer$ShadowProtectRestorerTableCellRenderer()
    {}

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        JComponent cellComponent = null;
        ExplorerTreeNode treeNode = null;
        if (value instanceof ExplorerTreeNode)
            treeNode = (ExplorerTreeNode) value;
        if (treeNode != null)
        {
            // The table's font is preferred; a null table falls back to AppResources.defaultFont.
            Font font = table == null ? AppResources.defaultFont : table.getFont();
            // Columns 0 to 4 map to name, size, from, to and date; any other column index leaves
            // cellComponent null.
            if (column == 0)
                cellComponent = getNameComponent(treeNode, font, false, hasFocus);
            else
            if (column == 1)
                cellComponent = getSizeComponent(treeNode, font);
            else
            if (column == 2)
                cellComponent = getFromTimeComponent(treeNode, font);
            else
            if (column == 3)
                cellComponent = getToTimeComponent(treeNode, font);
            else
            if (column == 4)
                cellComponent = getDateComponent(treeNode, font);
        }
        // Non-node values, unknown columns and null helper results all end here with the shared
        // label blanked, so text from an earlier cell is not shown.
        if (cellComponent == null)
        {
            label.setText("");
            label.setToolTipText("");
            cellComponent = label;
        }
        return cellComponent;
    }

    private JComponent getFromTimeComponent(ExplorerTreeNode treeNode, Font font)
    {
        Font cellFont = font == null ? AppResources.defaultFont : font;
        String text = getFromTimeText(treeNode);
        label.setFont(cellFont);
        // Alignment 4 is SwingConstants.RIGHT, so the formatted value is right-aligned.
        label.setHorizontalAlignment(4);
        label.setText(text);
        // An empty text becomes a null tooltip, which Swing treats as no tooltip rather than an
        // empty one.
        if ("".equals(text))
            text = null;
        label.setToolTipText(text);
        return label;
    }

    private JComponent getToTimeComponent(ExplorerTreeNode treeNode, Font font)
    {
        Font cellFont = font == null ? AppResources.defaultFont : font;
        String text = getToTimeText(treeNode);
        label.setFont(cellFont);
        label.setHorizontalAlignment(4);
        label.setText(text);
        if ("".equals(text))
            text = null;
        label.setToolTipText(text);
        return label;
    }

    private static String getFromTimeText(ExplorerTreeNode treeNode)
    {
        String text = "";
        Object userObj = treeNode.getUserObject();
        if (userObj != null)
            if (userObj instanceof RestoreFile)
            {
                RestoreFile entry = (RestoreFile) userObj;
                try
                {
                    // The field is parsed as a byte count; for example "2048" becomes 2048 and
                    // goes to SizeFormatter, while null or non-numeric text throws and leaves the
                    // empty string.
                    long fsize = Long.parseLong(entry.getExMailFrom());
                    text = SizeFormatter.formatSize(fsize);
                } catch (Exception exception) {}
            }
        return text;
    }

    private static String getToTimeText(ExplorerTreeNode treeNode)
    {
        String text = "";
        Object userObj = treeNode.getUserObject();
        if (userObj != null)
            if (userObj instanceof RestoreFile)
            {
                RestoreFile entry = (RestoreFile) userObj;
                try
                {
                    // Same parsing as the from column, applied to the mail-to field.
                    long fsize = Long.parseLong(entry.getExMailTo());
                    text = SizeFormatter.formatSize(fsize);
                } catch (Exception exception) {}
            }
        return text;
    }
}
