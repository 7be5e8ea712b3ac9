/*
 * Keeps one shared default font, plain Dialog 12 at start; setDefaultFont also installs it as the
 * Swing font for buttons, labels, option panes and tooltips, and ignores null.
 */
package com.alrero.backup;

import java.awt.Font;

import javax.swing.UIManager;

public final class UiFontManager {
    protected static Font defaultFont = new Font("Dialog", 0, 12);

    public static Font getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFont(Font newFont) {
        if (newFont != null) {
            defaultFont = newFont;
            UIManager.put("Button.font", newFont);
            UIManager.put("Label.font", newFont);
            UIManager.put("OptionPane.font", newFont);
            UIManager.put("ToolTip.font", newFont);
        }
    }
}
