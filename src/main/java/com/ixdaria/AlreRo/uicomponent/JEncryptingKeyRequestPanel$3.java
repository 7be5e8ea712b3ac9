/*
 * Re-evaluates the key prompt's buttons on every change to the password document, whether text is
 * inserted or removed or attributes change. Each change calls onPasswordChanged, so OK and the
 * skip buttons follow each keystroke.
 */
package com.ixdaria.AlreRo.uicomponent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class JEncryptingKeyRequestPanel$3
implements DocumentListener {
    private final JEncryptingKeyRequestPanel owner;

    JEncryptingKeyRequestPanel$3(JEncryptingKeyRequestPanel jEncryptingKeyRequestPanel) {
        this.owner = jEncryptingKeyRequestPanel;
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        JEncryptingKeyRequestPanel.onPasswordChanged(owner);
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        JEncryptingKeyRequestPanel.onPasswordChanged(owner);
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        JEncryptingKeyRequestPanel.onPasswordChanged(owner);
    }
}
