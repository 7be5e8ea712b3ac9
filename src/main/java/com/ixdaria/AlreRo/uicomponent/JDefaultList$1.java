/*
 * Forwards click, exit and release events from the list to JDefaultList's static handlers, passing
 * the owning list so they can reach its model, hover state and broadcaster.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class JDefaultList$1
extends MouseAdapter {
    private final JDefaultList owner;

    JDefaultList$1(JDefaultList jDefaultList) {
        this.owner = jDefaultList;
    }

    public final void mouseClicked(MouseEvent e) {
        JDefaultList.onMouseClicked(owner, e);
    }

    public final void mouseExited(MouseEvent evt) {
        JDefaultList.onMouseExited(owner, evt);
    }

    public final void mouseReleased(MouseEvent e) {
        JDefaultList.onMouseReleased(owner, e);
    }
}
