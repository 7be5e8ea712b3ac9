/*
 * Browse button for a path row; a click starts JFilePathItem.onBrowseClicked, which opens the
 * chooser with the row's title, path and mode.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JFilePathItem$2
extends JIxdariaButton {
    private final JFilePathItem owner;

    JFilePathItem$2(JFilePathItem jFilePathItem) {
        this.owner = jFilePathItem;
    }

    @Override
    protected final void onClick(MouseEvent e) {
        JFilePathItem.onBrowseClicked(owner);
    }
}
