/*
 * Renders the three columns of the volume table from an explorer node. Column 0 is drawn by the
 * inherited explorer tree renderer. Columns 1 and 2 reuse one right-aligned text label to show a
 * volume's total and used space, read from the file system statistics for the node's File path and
 * formatted by the size formatter. Any value that is not an explorer node, and any other column,
 * gets the shared label with empty text.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.SizeFormatter;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeCellRenderer;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.alrero.backup.AppResources;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JBSetWinVolumeBuSrcPanel$VolumeTableCellRenderer extends ExplorerTreeCellRenderer implements TableCellRenderer {
   /**
    * One label is shared by every text cell and reconfigured on each call, so a returned label is
    * only valid until the next cell is rendered.
    */
   private JIxdariaTextLabel textLabel;

   protected JBSetWinVolumeBuSrcPanel$VolumeTableCellRenderer() {
      this.textLabel = new JIxdariaTextLabel();
   }

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JComponent component = null;
      if (value instanceof ExplorerTreeNode) {
         // The application default font is used when no table is passed in.
         Font font = table == null ? AppResources.defaultFont : table.getFont();
         if (column == 0) {
            component = this.configure((ExplorerTreeNode)value, font, false, hasFocus);
         } else if (column == 1) {
            ExplorerTreeNode node1 = (ExplorerTreeNode)value;
            Font font1 = font;
            JBSetWinVolumeBuSrcPanel$VolumeTableCellRenderer renderer = this;
            // This covers a table whose own font is null, so the label always receives a font.
            font = font1 == null ? AppResources.defaultFont : font1;
            String s = getDisplayText(node1);
            renderer.textLabel.setFont(font);
            // The value 4 is SwingConstants.RIGHT, so the size figures line up on their right
            // edge.
            renderer.textLabel.setHorizontalAlignment(4);
            renderer.textLabel.setText(s);
            // An empty size, as for a root folder node or a failed lookup, shows no tooltip.
            renderer.textLabel.setToolTipText("".equals(s) ? null : s);
            component = renderer.textLabel;
         } else if (column == 2) {
            ExplorerTreeNode node1 = (ExplorerTreeNode)value;
            Font font1 = font;
            JBSetWinVolumeBuSrcPanel$VolumeTableCellRenderer renderer = this;
            font = font1 == null ? AppResources.defaultFont : font1;
            String s = getUsedSizeText(node1);
            renderer.textLabel.setFont(font);
            renderer.textLabel.setHorizontalAlignment(4);
            renderer.textLabel.setText(s);
            renderer.textLabel.setToolTipText("".equals(s) ? null : s);
            component = renderer.textLabel;
         }
      }

      // This is reached for non-node values and for columns other than 0 to 2. Only the text and
      // tooltip are reset here, so the font and alignment left by the last text cell stay in
      // place.
      if (component == null) {
         this.textLabel.setText("");
         this.textLabel.setToolTipText("");
         component = this.textLabel;
      }

      return component;
   }

   /**
    * Returns the formatted total space of the volume behind a File user object. Root folder nodes,
    * other user objects and any exception from the size lookup all give an empty string.
    */
   private static String getDisplayText(ExplorerTreeNode explorerNode) {
      String displayText = "";

      try {
         Object obj = explorerNode.getUserObject();
         if (obj instanceof RootFolderNode) {
            return displayText;
         }

         if (obj instanceof File) {
            File f = (File)obj;
            long totalSpace = FileSystemStat.getInstance().getTotalSpace(f.getPath());
            displayText = SizeFormatter.formatSize(totalSpace);
         }
      } catch (Exception ioe) {
      }

      return displayText;
   }

   private static String getUsedSizeText(ExplorerTreeNode explorerNode) {
      String displayText = "";

      try {
         Object obj = explorerNode.getUserObject();
         if (obj instanceof RootFolderNode) {
            return displayText;
         }

         if (obj instanceof File) {
            FileSystemStat fileSystemStat = FileSystemStat.getInstance();
            File f = (File)obj;
            String filePath = f.getPath();
            long freeSpace = fileSystemStat.getFreeSpace(filePath);
            long totalSpace = fileSystemStat.getTotalSpace(filePath);
            // Used space is total minus free, read in two separate calls; for example, a total of
            // 500 with 200 free formats 300. Root folder nodes, non-File objects and exceptions
            // give an empty string.
            long usedSpace = totalSpace - freeSpace;
            displayText = SizeFormatter.formatSize(usedSpace);
         }
      } catch (Exception ioe) {
      }

      return displayText;
   }
}
