/*
 * Draws each row of a backup set list with one item view that is reused for every row and held
 * inside this renderer panel. Each call copies the icon, title, subtitle, fonts and enabled state
 * from the row's BackupSetListItem into that view and returns the panel. Values of any other type
 * get an empty panel of zero size instead. The selected, enabled and focused flags inherited from
 * the base renderer are reset on every call, and cellHasFocus is never read.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.AlreRo.ui.backupsets.JBSetMainBSetListItem;
import com.alrero.backup.BackupSetListItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class JAddNewBSetList$AddNewBSetListCellRenderer extends JDefaultList$DefaultListCellRenderer implements ListCellRenderer {
    private JBSetMainBSetListItem itemView2;

    public JAddNewBSetList$AddNewBSetListCellRenderer() {
        // The view is built once and shared by all rows, so every field it shows must be set again
        // on each call, or the previous row's values would show through.
        itemView2 = new JBSetMainBSetListItem();
        jDummyPanel = new JPanel();
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout());
        setOpaque(false);
        add(itemView2, BorderLayout.CENTER);

        // A zero preferred size means rows that are not backup sets take up no visible space.
        jDummyPanel.setPreferredSize(new Dimension(0, 0));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        selected = isSelected;
        enabled = list.isEnabled();

        if (value instanceof BackupSetListItem) {
            BackupSetListItem listItem = (BackupSetListItem) value;

            // Here focused carries the item's checked state, not keyboard focus.
            focused = listItem.isChecked();

            Icon icon = listItem.getIcon();
            String title = listItem.getTitle();
            String detail = listItem.getSubtitle();
            itemView2.setIcon(icon);
            itemView2.setTitleFont(IxdariaTheme.bSetListItemTitleFont);
            itemView2.setName(title);
            itemView2.setDetailFont(IxdariaTheme.listItemFont);
            itemView2.setDetail(detail);

            itemView2.setEnabled(enabled);

            return this;
        } else {
            // Items other than backup sets are rendered as an empty placeholder
            return jDummyPanel;
        }
    }


}
