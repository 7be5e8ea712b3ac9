/*
 * The backup set version of the add-new list builds its own large icon header and "Add" button
 * panel, and installs the backup set cell renderer on the inherited list. Both buttons call the
 * inherited onIconButtonClicked or onAddButtonClicked, which fire start on the shared lifecycle
 * handler. The superclass registers a list-data listener that calls updateVisibility. This class
 * overrides that method, so adding or removing rows switches this class's panels: the icon header
 * while the list is empty, and the button panel once items exist.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JAddNewBSetList extends JAddNewList {
    private void initComponents() {
        jAddNewBSetPanel = new JPanel();
        // "LARGE_ICON" selects the 100 pixel image rather than the 32 pixel default.
        addIconButton = new JAddButton("LARGE_ICON") {
            protected final void onActionPerformed(ActionEvent e) {
                JAddNewBSetList.this.onIconButtonClicked();
            }
        };
        titleLabel = new JIxdariaTextLabel();
        descriptionLabel = new JIxdariaTextLabel();

        jAddNewBSetButtonPanel = new JPanel();
        addButton = new JIxdariaButton() {
            protected final void onButtonClicked(MouseEvent e) {
                JAddNewBSetList.this.onAddButtonClicked();
            }
        };

        jAddNewBSetPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
        jAddNewBSetPanel.setOpaque(false);

        // Icon button spans all rows on the left, title and description are stacked on the right
        GridBagLayout layout = new GridBagLayout();
        // Column 1 is a 10 pixel gap between the icon in column 0 and the text in column 2. Row 1
        // stays empty and separates the title from the description.
        layout.columnWidths = new int[]{0, 10, 0};
        layout.rowHeights = new int[]{0, 0, 0};
        jAddNewBSetPanel.setLayout(layout);

        GridBagConstraints iconConstraints = new GridBagConstraints();
        iconConstraints.gridx = 0;
        iconConstraints.gridy = 0;
        iconConstraints.gridheight = 3;
        jAddNewBSetPanel.add(addIconButton, iconConstraints);

        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        titleLabel.setFont(IxdariaTheme.bSetListItemTitleFont);
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.gridx = 2;
        titleConstraints.gridy = 0;
        titleConstraints.anchor = GridBagConstraints.LINE_START;
        jAddNewBSetPanel.add(titleLabel, titleConstraints);

        GridBagConstraints descriptionConstraints = new GridBagConstraints();
        descriptionConstraints.gridx = 2;
        descriptionConstraints.gridy = 2;
        descriptionConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        // Giving the description every bit of spare width and height keeps the icon and title at
        // their preferred size, packed toward the top left.
        descriptionConstraints.weightx = 1.0;
        descriptionConstraints.weighty = 1.0;
        jAddNewBSetPanel.add(descriptionLabel, descriptionConstraints);

        this.add(jAddNewBSetPanel, BorderLayout.NORTH);

        jAddNewBSetButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
        jAddNewBSetButtonPanel.setOpaque(false);
        jAddNewBSetButtonPanel.setLayout(new BorderLayout());
        addButton.setButtonText("Add");
        jAddNewBSetButtonPanel.add(addButton, BorderLayout.CENTER);

        this.add(jAddNewBSetButtonPanel, BorderLayout.SOUTH);

        jList.setCellRenderer(new JAddNewBSetList$AddNewBSetListCellRenderer());

        // Starts in the empty-list state until a model event runs updateVisibility.
        jAddNewBSetPanel.setVisible(true);
        jAddNewBSetButtonPanel.setVisible(false);
    }

    public JAddNewBSetList() {
        super();
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setAddButtonText() {
        // Replaces the literal "Add" set during construction with the message looked up under the
        // key "ADD".
        this.addButton.setButtonText(UIResources.resources.getMessage("ADD"));
    }

    public final void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    /**
     * For example, 0 items shows the icon header and 1 item shows the button panel, so exactly one
     * of the two is visible at a time.
     */
    public final void updateVisibility() {
        int currentItemCount = getItemCount();
        jAddNewBSetPanel.setVisible(currentItemCount <= 0);
        jAddNewBSetButtonPanel.setVisible(currentItemCount > 0);
    }

    /**
     * super.setEnabled handles the superclass's own buttons. Only this class's text button is
     * updated here.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.addButton.setEnabled(enabled);
    }

    protected javax.swing.JPanel jAddNewBSetPanel;
    protected javax.swing.JPanel jAddNewBSetButtonPanel;
    /**
     * These private fields are separate objects from the same-named private fields in JAddNewList.
     */
    private com.ixdaria.afc.uicomponent.JIxdariaButton addButton;
    private JAddButton addIconButton;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel titleLabel;
    private com.ixdaria.afc.uicomponent.JIxdariaTextLabel descriptionLabel;
}
