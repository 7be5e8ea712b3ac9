/*
 * Asks for a key in a message panel and records the user's answer as a FileOption that callers
 * read with getOption. promptRetry prepares each prompt: it resets the answer, clears the field
 * and shows the message and hint. The OK, Skip File, Skip All and Cancel paths each store their
 * option before the panel closes. A document listener on the password field keeps the buttons in
 * step with whether a key has been typed.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.FileOption;
import com.alrero.backup.FileOptionPrompt;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JEncryptingKeyRequestPanel
extends JMessagePanel
implements FileOptionPrompt {
    private JIxdariaBorderButton skipFileButton;
    private JIxdariaBorderButton skipAllButton;
    protected JPanel jInputKeyPanel;
    private JIxdariaTextLabel hintLabel;
    private JIxdariaPasswordField passwordField;
    /**
     * UNKNOWN until the user picks a button; promptRetry resets it for each new prompt.
     */
    protected FileOption userOption = FileOption.UNKNOWN;

    public JEncryptingKeyRequestPanel(ComponentController componentController, Color bgColor) {
        super(componentController);
        try {
            this.skipFileButton = new JEncryptingKeyRequestPanel$1(this);
            this.skipAllButton = new JEncryptingKeyRequestPanel$2(this);
            this.skipFileButton.setButtonText("Skip File");
            this.skipAllButton.setButtonText("Skip All");
            // The inherited navigation row is rebuilt so the buttons appear in the order OK, Skip
            // File, Skip All, Cancel.
            this.jNavigationButtonPanel.removeAll();
            this.jNavigationButtonPanel.add(this.okButton);
            this.jNavigationButtonPanel.add(this.skipFileButton);
            this.jNavigationButtonPanel.add(this.skipAllButton);
            this.jNavigationButtonPanel.add(this.cancelButton);
            this.hintLabel = new JIxdariaTextLabel();
            this.passwordField = new JIxdariaPasswordField(true);
            this.passwordField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
            this.jInputKeyPanel = new JPanel();
            this.jInputKeyPanel.setLayout(new BorderLayout(0, 4));
            this.jInputKeyPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            this.jInputKeyPanel.setOpaque(false);
            this.jInputKeyPanel.add(this.hintLabel, "Center");
            this.jInputKeyPanel.add(this.passwordField, "South");
            this.jMsgPanel.add(this.jInputKeyPanel, "South");
            // These localized labels replace the literal texts set above.
            this.okButton.setButtonText(UIResources.resources.getMessage("OK"));
            this.cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
            this.skipFileButton.setButtonText(UIResources.resources.getMessage("SKIP_FILE"));
            this.skipAllButton.setButtonText(UIResources.resources.getMessage("SKIP_ALL"));
            this.passwordField.addDocumentListener(new JEncryptingKeyRequestPanel$3(this));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so colouring is applied even if building a component failed.
        this.applyColor(bgColor);
    }

    // OK is only available once a key is entered; skipping only while the key is empty
    private synchronized void updateButtons() {
        // getKey never returns null, so only the empty case matters here.
        String string = this.getKey();
        // Example: typing one character enables OK and disables both skip buttons; deleting it
        // again restores the opposite state.
        if (null == string || "".equals(string)) {
            this.okButton.setEnabled(false);
            this.skipFileButton.setEnabled(true);
            this.skipAllButton.setEnabled(true);
        } else {
            this.okButton.setEnabled(true);
            this.skipFileButton.setEnabled(false);
            this.skipAllButton.setEnabled(false);
        }
    }

    public final String getKey() {
        String string = this.passwordField.getText();
        return string != null && !"".equals(string) ? string : "";
    }

    @Override
    public final FileOption getOption() {
        return this.userOption;
    }

    @Override
    public final void onOk() {
        // The option is recorded before delegating, so it is already set while the superclass
        // handles OK.
        this.userOption = FileOption.OK;
        super.onOk();
    }

    @Override
    public final void onCancel() {
        this.userOption = FileOption.CANCEL;
        super.onCancel();
    }

    public final void skipFile() {
        this.userOption = FileOption.SKIP;
        // Dismisses directly rather than through onCancel, so the option stays SKIP instead of
        // being overwritten with CANCEL.
        super.dismiss();
    }

    public final void skipAll() {
        this.userOption = FileOption.SKIP_ALL;
        super.dismiss();
    }

    @Override
    public final void applyColor(Color bgColor) {
        if (bgColor == null) {
            return;
        }
        super.applyColor(bgColor);
        // The skip buttons are null if creating them failed in the constructor, and then only the
        // inherited parts are coloured.
        if (null == this.skipFileButton || null == this.skipAllButton) {
            return;
        }
        this.skipFileButton.setButtonColor(bgColor);
        this.skipAllButton.setButtonColor(bgColor);
    }

    @Override
    public void setVisible(boolean flag) {
        // Clears the skip buttons' state before each show or hide.
        this.skipFileButton.resetState();
        this.skipAllButton.resetState();
        super.setVisible(flag);
    }

    @Override
    public final void promptRetry(String text, String hint) {
        this.userOption = FileOption.UNKNOWN;
        // Each prompt starts with an empty key, so the previous attempt's key is never reused.
        this.passwordField.setText("");
        if (hint == null || "".equals(hint)) {
            this.hintLabel.setVisible(false);
        } else {
            this.hintLabel.setText(hint);
            this.hintLabel.setVisible(true);
        }
        // A null or empty message hides the message label and is passed on as an empty string,
        // just as an empty hint hides the hint label.
        if (text == null || "".equals(text)) {
            text = "";
            this.messageLabel.setVisible(false);
        } else {
            this.messageLabel.setVisible(true);
        }
        super.showMessage(3, text, true);
    }

    static void onPasswordChanged(JEncryptingKeyRequestPanel jEncryptingKeyRequestPanel) {
        jEncryptingKeyRequestPanel.updateButtons();
    }

}
