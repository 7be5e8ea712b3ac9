/*
 * Backs the chooser from JFilePathItem.createFileChooser; picking a nonexistent path leaves the
 * dialog open for another choice.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.io.File;

import javax.swing.JFileChooser;

final class JFilePathItem$1
extends JFileChooser {
    // Only approves a selection that exists
    public final void approveSelection() {
        File folder = this.getSelectedFile();
        if (folder.exists()) {
            super.approveSelection();
        }
    }
}
