/*
 * Background thread that fetches access information for the owning panel while the panel is
 * disabled. A failure is shown as a colored message instead of being stored.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.JMainPanel;

final class JBSetDestinationItemPanel$15 extends Thread {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$15(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void run() {
        this.panel.setEnabled(false);
        try {
            this.panel.accessInfo = JBSetDestinationItemPanel.getAccessInfo(this.panel);
        }
        catch (Throwable e) {
            JMainPanel.showColoredMessageWait(this.panel.mainController, this.panel.sectionColor, 0, e.getMessage(), true);
        }
        finally {
            // Runs on success and failure alike, so the panel never stays disabled after the
            // fetch.
            this.panel.setEnabled(true);
        }
    }
}
