/*
 * The destination version of the add-new list turns scrolling on and keeps a constant 50 pixel
 * right margin beside the rows. It lets callers move items up or down, switch between vertical and
 * horizontal-wrap layout, and read a combined preferred height. A viewport listener recomputes the
 * margin on each viewport change as the scroll bar appears or disappears.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.ListItem;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JAddNewDestList extends JAddNewList {

    public JAddNewDestList() {
        super();

        try {
            scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 50));
            // This reverses the setScrollEnabled(false) done by the superclass constructor.
            setScrollEnabled(true);

            // Keep the right margin constant whether or not the vertical scroll bar is shown
            scrollPane.getViewport().addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent e) {
                    if (scrollPane.getVerticalScrollBar().isVisible()) {
                        int scrollbarWidth = scrollPane.getVerticalScrollBar().getWidth();
                        // Example: a 17 pixel scroll bar gives a 33 pixel border, so the bar and
                        // border together still take 50 pixels.
                        scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 50 - scrollbarWidth));
                    } else {
                        scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 50));
                    }
                    updateUI();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void moveItemUp(int selectedIndex) {
        // Index 0 and -1 are ignored, and entries that are not ListItems stay where they are.
        if (selectedIndex > 0) {
            Object item = listModel.getElementAt(selectedIndex);
            if (!(item instanceof ListItem)) {
                return;
            }
            ListItem currentListItem = (ListItem) item;

            listModel.removeElementAt(selectedIndex);

            // Removing and then inserting at index - 1 swaps the item with the one above it.
            // Moving index 3 puts it at 2 and shifts the old index 2 item to 3, and the selection
            // follows the moved item.
            listModel.insertElementAt(currentListItem, selectedIndex - 1);

            jList.setSelectedIndex(selectedIndex - 1);
            jList.ensureIndexIsVisible(selectedIndex - 1);
        }
    }

    public final void moveItemDown(int selectedIndex) {
        // -1 (no selection) and the last index are ignored, so the insert never goes past the end.
        if ((selectedIndex != -1) && (selectedIndex < listModel.getSize() - 1)) {
            Object item = listModel.getElementAt(selectedIndex);
            if (!(item instanceof ListItem)) {
                return;
            }
            ListItem currentListItem = (ListItem) item;

            listModel.removeElementAt(selectedIndex);

            listModel.insertElementAt(currentListItem, selectedIndex + 1);

            jList.setSelectedIndex(selectedIndex + 1);
            jList.ensureIndexIsVisible(selectedIndex + 1);
        }
    }

    /**
     * Lays the rows out side by side (horizontal) or one under another.
     * @return true when the orientation changed
     */
    public final boolean updateOrientation(boolean horizontal) {
        // Returns false without touching the list when the orientation is already set. A row count
        // of 1 keeps horizontal items on a single wrapped row.
        int orientation = horizontal ? JList.HORIZONTAL_WRAP : JList.VERTICAL;
        if (this.jList.getLayoutOrientation() == orientation) {
            return false;
        }
        this.jList.setLayoutOrientation(orientation);
        this.jList.setVisibleRowCount(horizontal ? 1 : -1);
        return true;
    }

    public final int getPreferredHeight() {
        // Adds the heights of the empty-list header and the list; the button panel is not counted.
        return jAddNewPanel.getPreferredSize().height + jList.getPreferredSize().height;
    }

}
