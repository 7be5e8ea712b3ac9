/*
 * A list with an "add new" area: while the model is empty it shows a header with a small add icon,
 * a title and a description, and once items exist it shows an "Add" button below instead. A
 * list-data listener on the inherited listModel calls updateVisibility on every add, remove or
 * change, so the panels follow the item count by themselves. Both buttons call fireStart on the
 * LifecycleBroadcaster stored in the inherited handler field. addItem registers listeners on that
 * same handler, so each click reaches every registered listener.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class JAddNewList extends JDefaultList {
    private void initComponents() {
        jAddNewPanel = new JPanel();
        addIconButton = new JAddButton() {
            protected final void onActionPerformed(ActionEvent e) {
                JAddNewList.this.onIconButtonClicked();
            }
        };
        titleLabel = new JIxdariaTextLabel();
        descriptionLabel = new JIxdariaTextLabel();

        jAddNewButtonPanel = new JPanel();
        addButton = new JIxdariaButton() {
            protected final void onButtonClicked(MouseEvent e) {
                JAddNewList.this.onAddButtonClicked();
            }
        };

        jAddNewPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        jAddNewPanel.setOpaque(false);

        // Icon button spans all rows on the left, title and description are stacked on the right
        GridBagLayout layout = new GridBagLayout();
        // Column 1 is a 5 pixel gap between the icon and the text, and row 1 is an empty spacer
        // between the title and the description.
        layout.columnWidths = new int[]{0, 5, 0};
        layout.rowHeights = new int[]{0, 0, 0};
        jAddNewPanel.setLayout(layout);

        GridBagConstraints iconConstraints = new GridBagConstraints();
        iconConstraints.gridx = 0;
        iconConstraints.gridy = 0;
        // Spanning three rows keeps the icon beside both the title and the description.
        iconConstraints.gridheight = 3;
        jAddNewPanel.add(addIconButton, iconConstraints);

        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.gridx = 2;
        titleConstraints.gridy = 0;
        titleConstraints.anchor = GridBagConstraints.LINE_START;
        jAddNewPanel.add(titleLabel, titleConstraints);

        GridBagConstraints descriptionConstraints = new GridBagConstraints();
        descriptionConstraints.gridx = 2;
        descriptionConstraints.gridy = 2;
        descriptionConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        descriptionConstraints.weightx = 1.0;
        descriptionConstraints.weighty = 1.0;
        jAddNewPanel.add(descriptionLabel, descriptionConstraints);

        this.add(jAddNewPanel, BorderLayout.NORTH);

        jAddNewButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        jAddNewButtonPanel.setOpaque(false);
        jAddNewButtonPanel.setLayout(new BorderLayout());
        addButton.setButtonText("Add");
        jAddNewButtonPanel.add(addButton, BorderLayout.CENTER);

        this.add(jAddNewButtonPanel, BorderLayout.SOUTH);

        // Both click handlers cast handler to LifecycleBroadcaster, and addItem registers on it,
        // so it must be created here before any click.
        handler = new LifecycleBroadcaster();
        // Scrolling is off by default; JAddNewDestList turns it back on.
        this.setScrollEnabled(false);

        jAddNewPanel.setVisible(true);
        jAddNewButtonPanel.setVisible(false);

        // Switch between the empty-list panel and the add button whenever the list content changes
        listModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e2) {
                updateVisibility();
            }

            public void intervalRemoved(ListDataEvent e2) {
                updateVisibility();
            }

            public void contentsChanged(ListDataEvent e2) {
                updateVisibility();
            }
        });
    }

    public JAddNewList() {
        super();
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAddButtonText() {
        this.addButton.setButtonText(UIResources.resources.getMessage("ADD"));
    }

    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    protected void updateVisibility() {
        int currentItemCount = getItemCount();
        // A count of 0 shows the header panel and 1 or more shows the button panel, never both.
        jAddNewPanel.setVisible(currentItemCount <= 0);
        jAddNewButtonPanel.setVisible(currentItemCount > 0);
    }


    /**
     * Shows the rows again after an item changed, and the add panel or button that suits their number.
     */
    public void refresh() {
        // Changing an item in place fires no model event, so this recomputes the visibility and
        // then relays out and repaints the list.
        updateVisibility();
        this.jList.revalidate();
        this.jList.repaint();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.addButton.setEnabled(enabled);
        // Both of this class's buttons follow the list's enabled state.
        this.addIconButton.setEnabled(enabled);
    }

    /**
     * The text button and the icon button both end in fireStart, so listeners cannot tell which
     * one was clicked.
     */
    protected final void onAddButtonClicked() {
        ((LifecycleBroadcaster) handler).fireStart();
    }

    protected final void onIconButtonClicked() {
        ((LifecycleBroadcaster) handler).fireStart();
    }

    /**
     * Registers the listener on the shared handler; no row is added to the list here.
     */
    public final void addItem(LifecycleListener listener) {
        super.handler.addListener(listener);
    }

    /**
     * Protected so subclasses can use them; JAddNewDestList reads the header's preferred height.
     */
    protected JPanel jAddNewPanel;
    protected JPanel jAddNewButtonPanel;
    private com.ixdaria.afc.uicomponent.JIxdariaButton addButton;
    private JAddButton addIconButton;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel titleLabel;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel descriptionLabel;
}
