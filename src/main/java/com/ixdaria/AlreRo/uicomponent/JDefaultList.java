/*
 * Shows ListItem entries in a single-selection JList with a hover highlight and turns mouse
 * gestures into events on an ActionEventBroadcaster. The JList sits in a scrollable panel, which
 * setScrollEnabled either hosts in a scroll pane or places directly in this panel. Moving the
 * mouse marks the hovered item checked so the renderer highlights it, and leaving clears that
 * mark. A left-button release fires an action and a left double-click fires a refresh. Every
 * handler does nothing while the JList is disabled.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

public class JDefaultList
extends JPanel
implements IxdariaTheme {
    protected ActionEventBroadcaster handler = new ActionEventBroadcaster();
    protected DefaultListModel listModel = new DefaultListModel();
    protected JIxdariaScrollPane scrollPane;
    protected JIxdariaScrollablePanel scrollablePanel;
    protected JList jList;
    /**
     * The item marked as hovered, not the JList selection that getSelectedItem reports;
     * onMouseMoved unchecks the previous one before checking the next.
     */
    private ListItem selectedItem;
    private boolean scrollEnabled = true;

    public JDefaultList() {
        try {
            this.scrollPane = new JIxdariaScrollPane();
            this.scrollablePanel = new JIxdariaScrollablePanel();
            this.jList = new JList();
            this.setOpaque(false);
            this.setLayout(new BorderLayout());
            // 31 is JScrollPane's HORIZONTAL_SCROLLBAR_NEVER, so long rows never scroll sideways.
            this.scrollPane.setHorizontalScrollBarPolicy(31);
            this.scrollablePanel.setLayout(new BorderLayout());
            this.jList.setFont(textFont);
            this.jList.setModel(this.listModel);
            // 0 is ListSelectionModel.SINGLE_SELECTION.
            this.jList.setSelectionMode(0);
            this.jList.setCellRenderer(new JDefaultList$DefaultListCellRenderer());
            this.jList.addMouseListener(new JDefaultList$1(this));
            this.jList.addMouseMotionListener(new JDefaultList$2(this));
            this.scrollablePanel.add(this.jList, "Center");
            this.scrollPane.setViewportView(this.scrollablePanel);
            this.add(this.scrollPane, "Center");
            this.scrollPane.getViewport().setBackground(Color.WHITE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setItems(ArrayList<ListItem> list) {
        this.listModel.removeAllElements();
        // Previous items are dropped first, so a null or empty argument leaves the list empty.
        if (list != null && list.size() > 0) {
            for (ListItem listItem : list) {
                this.listModel.addElement(listItem);
            }
        }
    }

    public final void addItem(ListItem item) {
        this.listModel.addElement(item);
    }

    public final void removeItem(ListItem item) {
        this.listModel.removeElement(item);
    }

    public final void clear() {
        this.listModel.clear();
    }

    public final int getSelectedIndex() {
        return this.jList.getSelectedIndex();
    }

    public final ListItem getSelectedItem() {
        return this.getItemAt(this.jList.getSelectedIndex());
    }

    public final ListItem getItemAt(int index) {
        // -1, which the JList reports when nothing is selected, maps to null; any other index must
        // lie inside the model.
        if (index != -1) {
            return (ListItem)this.listModel.getElementAt(index);
        }
        return null;
    }

    public final int getItemCount() {
        return this.listModel.getSize();
    }

    public final void clearSelection() {
        this.jList.clearSelection();
    }

    public final boolean setScrollEnabled(boolean flag) {
        // Returns false and changes nothing when the mode is already set; otherwise it moves the
        // panels to their new parents and returns true.
        if (this.scrollEnabled == flag) {
            return false;
        }
        this.scrollEnabled = flag;
        if (flag) {
            // While scrolling was off, the scrollable panel was a direct child, so it is removed
            // before it goes back into the viewport.
            if (this.equals(this.scrollablePanel.getParent())) {
                this.remove(this.scrollablePanel);
            }
            this.scrollPane.setViewportView(this.scrollablePanel);
            this.add(this.scrollPane, "Center");
            this.updateUI();
        } else {
            if (this.equals(this.scrollPane.getParent())) {
                this.remove(this.scrollPane);
            }
            // Adding the scrollable panel here takes it out of the viewport, since a Swing
            // component has only one parent.
            this.add(this.scrollablePanel, "Center");
            this.updateUI();
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.jList.setEnabled(enabled);
    }

    public final void removeMouseListeners() {
        // Removes every mouse listener on the JList, including the click, exit and release
        // forwarder added in the constructor, so those handlers stop firing.
        for (MouseListener mouseListener : this.jList.getMouseListeners()) {
            this.jList.removeMouseListener(mouseListener);
        }
    }

    public final void removeMouseMotionListeners() {
        for (MouseMotionListener mouseMotionListener : this.jList.getMouseMotionListeners()) {
            this.jList.removeMouseMotionListener(mouseMotionListener);
        }
    }

    /**
     * Adds to the broadcaster rather than replacing, so listeners added earlier keep receiving
     * events.
     */
    public final void setHandler(ActionEventListener actionEventListener) {
        this.handler.addListener(actionEventListener);
    }

    static void onMouseClicked(JDefaultList jDefaultList, MouseEvent mouseEvent) {
        if (!jDefaultList.jList.isEnabled()) {
            return;
        }
        // Only a left-button double-click counts; by then the releases of both clicks have already
        // fired actions through onMouseReleased.
        if (mouseEvent.getClickCount() >= 2 && 1 == mouseEvent.getButton()) {
            jDefaultList.handler.fireRefresh();
        }
    }

    static void onMouseExited(JDefaultList jDefaultList, MouseEvent mouseEvent) {
        if (!jDefaultList.jList.isEnabled()) {
            return;
        }
        // The reference is kept; the next move unchecks it again before it marks a new item.
        if (jDefaultList.selectedItem != null) {
            jDefaultList.selectedItem.setChecked(false);
        }
        jDefaultList.updateUI();
    }

    static void onMouseReleased(JDefaultList jDefaultList, MouseEvent mouseEvent) {
        if (!jDefaultList.jList.isEnabled()) {
            return;
        }
        if (1 == mouseEvent.getButton()) {
            jDefaultList.handler.fireAction();
            // After listeners are notified, the selected row is scrolled fully into view.
            int index = jDefaultList.jList.getSelectedIndex();
            jDefaultList.jList.ensureIndexIsVisible(index);
        }
    }

    // Highlights the item under the mouse cursor
    static void onMouseMoved(JDefaultList jDefaultList, MouseEvent mouseEvent) {
        if (!jDefaultList.jList.isEnabled()) {
            return;
        }
        Point point = new Point(mouseEvent.getX(), mouseEvent.getY());
        // locationToIndex returns the nearest row, so pointing below the last item highlights that
        // item; -1 means no row was found, as in an empty list.
        int locationToIndex = jDefaultList.jList.locationToIndex(point);
        if (locationToIndex == -1) {
            return;
        }
        Object element = jDefaultList.listModel.getElementAt(locationToIndex);
        if (!(element instanceof ListItem)) {
            return;
        }
        if (jDefaultList.selectedItem != null) {
            jDefaultList.selectedItem.setChecked(false);
        }
        jDefaultList.selectedItem = (ListItem)element;
        jDefaultList.selectedItem.setChecked(true);
        jDefaultList.updateUI();
    }

}
