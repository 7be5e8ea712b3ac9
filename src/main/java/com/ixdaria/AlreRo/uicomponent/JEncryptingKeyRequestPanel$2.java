/*
 * Skip All button for the key prompt; a click records SKIP_ALL and dismisses the panel through the
 * owner's skipAll method.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;

import java.awt.event.MouseEvent;

class JEncryptingKeyRequestPanel$2
extends JIxdariaBorderButton {
    private final JEncryptingKeyRequestPanel owner;

    JEncryptingKeyRequestPanel$2(JEncryptingKeyRequestPanel jEncryptingKeyRequestPanel) {
        this.owner = jEncryptingKeyRequestPanel;
    }

    @Override
    protected final void onClick(MouseEvent e) {
        owner.skipAll();
    }
}
