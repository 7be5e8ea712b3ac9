/*
 * Skip File button for the key prompt; a click records a skip for the current file and dismisses
 * the panel through skipFile.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;

import java.awt.event.MouseEvent;

class JEncryptingKeyRequestPanel$1
extends JIxdariaBorderButton {
    private final JEncryptingKeyRequestPanel owner;

    JEncryptingKeyRequestPanel$1(JEncryptingKeyRequestPanel jEncryptingKeyRequestPanel) {
        this.owner = jEncryptingKeyRequestPanel;
    }

    @Override
    protected final void onClick(MouseEvent e) {
        owner.skipFile();
    }
}
