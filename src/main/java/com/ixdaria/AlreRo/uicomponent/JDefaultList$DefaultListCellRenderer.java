/*
 * Paints each ListItem row as an icon with a title and subtitle, and fills a background colour
 * behind selected or hovered rows. A single instance serves the whole list.
 * getListCellRendererComponent stores the row's selected, hovered and enabled flags in fields, and
 * paint reads them right after. So the fields only describe the row currently being drawn.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class JDefaultList$DefaultListCellRenderer
extends JPanel
implements ListCellRenderer {
    protected boolean selected = false;
    protected boolean focused = false;
    protected boolean enabled = false;
    protected JIconTwoRowTextItem itemView;
    protected JPanel jDummyPanel;
    protected Color selectedBgColor = BackupSetActions.parseColor("B3B3B3");
    /**
     * Used for the row whose ListItem is checked, which JDefaultList sets on the row under the
     * mouse.
     */
    protected Color focusedBgColor = BackupSetActions.parseColor("CCCCCC");

    public JDefaultList$DefaultListCellRenderer() {
        this.itemView = new JIconTwoRowTextItem(5);
        this.jDummyPanel = new JPanel();
        this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        this.setLayout(new BorderLayout());
        this.setOpaque(false);
        this.itemView.setBorder(BorderFactory.createEmptyBorder(3, 0, 2, 0));
        this.add(this.itemView, "Center");
        // This zero-size panel is returned for values that are not ListItems, so such entries take
        // no visible space.
        this.jDummyPanel.setPreferredSize(new Dimension(0, 0));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        this.selected = isSelected;
        this.enabled = list.isEnabled();
        if (!(value instanceof ListItem)) {
            return this.jDummyPanel;
        }
        ListItem listItem = (ListItem)value;
        // The hover flag comes from the item's checked state rather than from cellHasFocus.
        this.focused = listItem.isChecked();
        Icon icon = listItem.getIcon();
        String string = listItem.getTitle();
        String string2 = listItem.getSubtitle();
        this.itemView.setIcon(icon);
        this.itemView.setTitleFont(IxdariaTheme.listItemTitleFont);
        this.itemView.setName(string);
        this.itemView.setSubtitleFont(IxdariaTheme.listItemFont);
        this.itemView.setSubtitle(string2);
        this.itemView.setEnabled(this.enabled);
        return this;
    }

    @Override
    public void paint(Graphics g) {
        int n = this.getWidth();
        int n2 = this.getHeight();
        Color color = g.getColor();
        // Disabled lists get no background at all; selection wins over hover, so a selected row
        // under the cursor uses selectedBgColor.
        if (this.enabled) {
            if (this.selected) {
                g.setColor(this.selectedBgColor);
                g.fillRect(0, 0, n, n2);
                g.setColor(color);
            } else if (this.focused) {
                g.setColor(this.focusedBgColor);
                g.fillRect(0, 0, n, n2);
                g.setColor(color);
            }
        }
        super.paint(g);
    }

}
