/*
 * Destination group panel tied to an owning item panel, which adds a step before the inherited add
 * and edit actions. Each override reads the text in the owner's name field when it is called and
 * passes it to addDestination. Only then does it hand control to the superclass, so that call
 * always comes before the base behaviour continues.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.EventMulticaster;

import java.awt.Color;

class JBSetDestinationItemPanel$10 extends JBSetDestinationGroupPanel {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$10(JBSetDestinationItemPanel panel,
            ComponentController mainController, Color sectionColor,
            EventMulticaster backupRestoreFrame,
            BackupSet backupSet,
            QuickStartCallback quickStartCallback,
            String string, boolean multipleSelection) {
        super(mainController, sectionColor, backupRestoreFrame, backupSet, quickStartCallback, string, multipleSelection);
        this.panel = panel;
    }

    public void addNewDestination() {
        String defaultDestinationName = JBSetDestinationItemPanel.getNameField(this.panel).getInputText();
        addDestination(defaultDestinationName);
        super.addNewDestination();
    }

    public void editDestination() {
        String defaultDestinationName = JBSetDestinationItemPanel.getNameField(this.panel).getInputText();
        addDestination(defaultDestinationName);

        super.editDestination();
    }
}
