/*
 * Shows a restore path in a read-only field, with a Change button that opens a restore chooser. A
 * click starts a new thread that disables the item and opens the chooser, titled with the
 * localized change-path text and seeded with the current path. It stores any non-null chosen path
 * and then re-enables the item, whether or not the chooser failed. A thrown error is reported
 * through JMainPanel with the error's message.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class JRestorePathItem extends JPanel {
    private RestoreSet restoreSet = null;
    
    protected Color sectionColor;
    
    protected ComponentController parentPanel;
    
    protected String changePathText = "Change Path";
    
    private JIxdariaTextField pathField;
    
    private JIxdariaButton changeButton;
    
    /**
     * Leaves parentPanel, sectionColor and restoreSet null, and they are passed to the chooser as
     * null.
     */
    public JRestorePathItem() {
        initComponents();
    }
    
    public JRestorePathItem(ComponentController parent, Color sectionColor, RestoreSet restoreSet) {
        this.parentPanel = parent;
        this.sectionColor = sectionColor;
        this.restoreSet = restoreSet;
        
        initComponents();
    }
    
    private void initComponents() {
        try {
            pathField = new JIxdariaTextField(true);
            changeButton = new JIxdariaButton() {
                protected final void onClick(MouseEvent e){
                    JRestorePathItem.launchChooser(JRestorePathItem.this);
                }
            };
            
            this.setOpaque(false);
            
            this.setLayout(new BorderLayout(5, 0));

            pathField.setEditable(false);
            add(pathField, BorderLayout.CENTER);
            
            changeButton.setButtonText("Change");
            add(changeButton, BorderLayout.EAST);

            // Runs only after both components exist, because it writes the button text.
            updateTexts();
            
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public final void updateTexts() {
        changePathText = com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("CHANGE_PATH");
        changeButton.setButtonText(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("CHANGE"));
    }
    
    protected final void showChooser(String title, String path) {
        final JRestoreChooserPanel restoreChooser = new JRestoreChooserPanel(parentPanel, sectionColor, restoreSet, title, path);
        
        restoreChooser.display();
        // The chosen path is read once display returns; a null path leaves the current one
        // unchanged.
        String selectedPath = restoreChooser.getSelectedPath();
        if (selectedPath != null) {
            setPath(selectedPath);
        }
    }
    
    public final String getPath() {
        return pathField.getText();
    }
    
    public final void setPath(String path) {
        pathField.setText(path);
        // A caret at 0 keeps the start of a long path in view, while the tooltip shows the full
        // path.
        pathField.setCaretPosition(0);
        pathField.setToolTipText(path);
    }
    
    /**
     * Also disables the field and button; launchChooser uses this to lock the item while the
     * chooser is open.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        
        pathField.setEnabled(b);
        changeButton.setEnabled(b);
    }
    
    static void launchChooser(final JRestorePathItem source) {
        Thread t = new Thread() {
            public void run() {
                source.setEnabled(false);
                
                try {
                    source.showChooser(source.changePathText, source.getPath());
                } catch (Throwable e) {
                    JMainPanel.showColoredMessageWait(source.parentPanel, source.sectionColor, 0, e.getMessage(), true);
                } finally {
                    source.setEnabled(true);
                }
            }
        };
        t.start();
    }
}
