/*
 * Draws destination list rows. For a pooled destination it builds a fresh panel tree each call:
 * the pool's 32 pixel type icon, its name, and a row of 16 pixel icons, one for each member
 * destination. Other destinations and plain list items go back into the base renderer's itemView
 * and are filled by the superclass. Any other value gets the empty dummy panel. Because this one
 * component is reused for every row, each call clears its children first, and the new tree's
 * enabled state is copied from the list.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;

public class JAddNewDestGroupList$AddNewDestGroupListCellRenderer extends JDefaultList$DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        selected = isSelected;
        enabled = list.isEnabled();

        // Without this, the panels from earlier rows would pile up inside this shared component.
        this.removeAll();

        if (value instanceof DestinationListItem) {
            DestinationListItem item = (DestinationListItem) value;

            AbstractDestination dest = item.getDestination();

            // Only pooled destinations get the group layout; a null or non-pooled destination
            // takes the default path below.
            if (dest != null && dest instanceof PooledDestination) {
                PooledDestination driveDest = (PooledDestination) dest;

                focused = item.isChecked();

                JPanel panel0 = new JPanel();
                JPanel panel1 = new JPanel();

                JPanel panel2 = new JPanel();
                JPanel panel21 = new JPanel();

                JIxdariaTextLabel label0 = new JIxdariaTextLabel();
                JIxdariaTextLabel label1 = new JIxdariaTextLabel();

                panel0.setOpaque(false);
                panel0.setLayout(new BorderLayout(5, 0));
                panel0.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
                Icon tempIcon = DestinationListItem.lookupIcon(driveDest.getTypeName(), 32);
                label0.setIcon(tempIcon);
                panel0.add(label0, BorderLayout.WEST);
                panel1.setOpaque(false);
                panel1.setLayout(new BorderLayout());
                // Negative top and bottom insets take one pixel off each side of the label's
                // preferred height, so the name and the icon row sit closer together.
                label1.setBorder(BorderFactory.createEmptyBorder(-1, 0, -1, 0));
                label1.setFont(IxdariaTheme.listItemTitleFont);
                label1.setText(driveDest.getName());
                panel1.add(label1, BorderLayout.NORTH);
                panel2.setOpaque(false);
                panel2.setLayout(new BorderLayout());

                ArrayList<AbstractDestination> destList = driveDest.getDestinations();
                // When the member list is null or empty, panel2 stays empty and the row shows only
                // the pool icon and name.
                if (destList != null && destList.isEmpty() == false) {
                    panel21.setOpaque(false);
                    panel21.setBorder(BorderFactory.createEmptyBorder(-1, 0, -1, 0));
                    GridBagLayout groupNameLayout = new GridBagLayout();
                    // Example with 3 members: the widths are {0,5,0,5,0}, and j << 1 puts the
                    // icons in columns 0, 2 and 4, with 5 pixel spacers between them.
                    int[] columnWidths = createGridWidths(destList.size());
                    groupNameLayout.columnWidths = columnWidths;
                    groupNameLayout.rowHeights = new int[]{0};
                    panel21.setLayout(groupNameLayout);

                    for (int j = 0; j < destList.size(); j++) {
                        JIxdariaTextLabel label = new JIxdariaTextLabel();
                        Icon icon = DestinationListItem.lookupIcon(((AbstractDestination) destList.get(j)).getTypeName(), 16);
                        label.setIcon(icon);
                        GridBagConstraints c = new GridBagConstraints();
                        c.gridx = j << 1;
                        c.gridy = 0;

                        panel21.add(label, c);
                    }

                    panel2.add(panel21, BorderLayout.WEST);
                }

                panel1.add(panel2, BorderLayout.CENTER);
                panel0.add(panel1, BorderLayout.CENTER);

                // The panels are new on every call, so their enabled state must be set explicitly
                // to match the list's.
                setChildrenEnabled(panel0, enabled);
                add(panel0, BorderLayout.CENTER);

                return this;
            } else {
                // removeAll above also removed itemView, so it is added back before the superclass
                // fills it in.
                add(itemView, BorderLayout.CENTER);

                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        } else if (value instanceof ListItem) {
            add(itemView, BorderLayout.CENTER);

            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        } else {
            // Values that are neither destinations nor list items get the empty shared panel.
            return jDummyPanel;
        }
    }

    // Icon columns alternate with 5 pixel spacer columns
    private static int[] createGridWidths(int groupCount) {
        // The array has 2n+1 entries. For n = 2 it is {0,5,0,5,0}, and for n = 0 it is just {0}.
        // Even columns get width 0, so they take their size from the icon in them.
        int[] gridList = new int[(groupCount << 1) + 1];

        for (int i = 0; i < (groupCount << 1) + 1; i++) {
            if (i % 2 == 0) {
                gridList[i] = 0;
            } else {
                gridList[i] = 5;
            }
        }

        return gridList;
    }

    /**
     * Walks the component tree depth first, setting the flag on every component and recursing into
     * each one that is a Container. This makes nested labels grey out too.
     */
    private void setChildrenEnabled(Container c, boolean enabled) {
        Component[] comps = c.getComponents();
        int k = comps.length;

        for (int l = 0; l < k; l++) {
            Component comp = comps[l];
            comp.setEnabled(enabled);
            if (comp instanceof Container) {
                setChildrenEnabled((Container) comp, enabled);
            }
        }
    }
}
