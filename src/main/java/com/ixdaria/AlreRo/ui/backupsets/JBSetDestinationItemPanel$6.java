/*
 * Document listener that reacts to each text insertion or removal by hiding a section picked by
 * the selected destination type. It then resets the access information. Rackspace hides the
 * location panel, OpenStack hides the project panel, and any other type only gets the reset.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.DestinationListItem;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class JBSetDestinationItemPanel$6 implements DocumentListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$6(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void insertUpdate(DocumentEvent e) {
        String type = this.panel.getSelectedType();
        // equals is called on the constant, so a null selected type matches neither branch and
        // falls through to the reset.
        if (DestinationListItem.typeRackspace.equals(type)) {
            JBSetDestinationItemPanel.getLocationPanel(this.panel).setVisible(false);
        }
        else if (DestinationListItem.typeOpenStack.equals(type)) {
            JBSetDestinationItemPanel.setProjectPanelVisible(this.panel, false);
        }
        // This reset runs for every type, with no isUpdatingItems check.
        JBSetDestinationItemPanel.resetAccessInfo(this.panel);
    }

    public final void removeUpdate(DocumentEvent e) {
        String type = this.panel.getSelectedType();
        if (DestinationListItem.typeRackspace.equals(type)) {
            JBSetDestinationItemPanel.getLocationPanel(this.panel).setVisible(false);
        }
        else if (DestinationListItem.typeOpenStack.equals(type)) {
            JBSetDestinationItemPanel.setProjectPanelVisible(this.panel, false);
        }
        JBSetDestinationItemPanel.resetAccessInfo(this.panel);
    }

    /**
     * Attribute-only changes trigger nothing.
     */
    public final void changedUpdate(DocumentEvent e) {
    }
}
