/*
 * Forwards mouse movement over the list to JDefaultList.onMouseMoved, which moves the hover
 * highlight to the item under the cursor.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class JDefaultList$2
extends MouseMotionAdapter {
    private final JDefaultList owner;

    JDefaultList$2(JDefaultList jDefaultList) {
        this.owner = jDefaultList;
    }

    public final void mouseMoved(MouseEvent e) {
        JDefaultList.onMouseMoved(owner, e);
    }
}
