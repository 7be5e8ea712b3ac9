/*
 * Shows a read-only path with a Browse button that opens a file chooser and writes the chosen path
 * back into the field. A click runs onBrowseClicked, which passes the title, current text and mode
 * to onPathSelected. That method calls chooseFile, converts the result through the registry helper
 * when one exists and stores it with setPath. Cancelling or any failure leaves the path unchanged.
 * One static chooser serves every row unless a subclass overrides getFileChooser.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.alrero.backup.AppResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class JFilePathItem
extends JPanel {
    protected static JFileChooser fileChooser = null;
    /**
     * A JFileChooser selection mode; 1 is DIRECTORIES_ONLY.
     */
    protected int mode = 1;
    protected String title = "Change Path";
    private JIxdariaTextField pathField;
    private JIxdariaButton browseButton;

    public JFilePathItem(String title) {
        // this() has already set the localized title, which the given title then replaces.
        this();
        this.title = title;
    }

    public void resetTitle() {
        this.title = UIResources.resources.getMessage("CHANGE_PATH");
        this.setBrowseText(UIResources.resources.getMessage("BROWSE"));
    }

    public JFilePathItem() {
        try {
            this.pathField = new JIxdariaTextField(true);
            this.browseButton = new JFilePathItem$2(this);
            this.setOpaque(false);
            this.setLayout(new BorderLayout(5, 0));
            // Not editable, so the text changes only through setPath.
            this.pathField.setEditable(false);
            this.add(this.pathField, "Center");
            this.browseButton.setButtonText("Browse");
            this.add(this.browseButton, "East");
            this.resetTitle();
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void addPathListener(DocumentListener documentListener) {
        this.pathField.addDocumentListener(documentListener);
    }

    public static JFileChooser createFileChooser() {
        return new JFilePathItem$1();
    }

    protected void onPathSelected(Component parent, String dialogTitle, String currentPath, int mode) {
        try {
            File folder = JFilePathItem.chooseFile(parent, this.getFileChooser(), dialogTitle, currentPath, mode);
            // On cancel, chooseFile throws, so this line and setPath are skipped and the catch
            // returns without a message.
            String path = folder.getAbsolutePath();
            WindowsRegistryUtil registryUtil = AppResources.getRegistryUtil();
            if (registryUtil != null) {
                path = registryUtil.getUNC(path);
            }
            this.setPath(path);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Created on first use; synchronized so that concurrent first calls build only one chooser.
     */
    public static synchronized JFileChooser getSharedFileChooser() {
        if (null == fileChooser) {
            fileChooser = JFilePathItem.createFileChooser();
        }
        return fileChooser;
    }

    public final String getPath() {
        return this.pathField.getText();
    }

    public final void setPath(String pathStr) {
        this.pathField.setText(pathStr);
        // Moving the caret to 0 shows the start of a long path, while the tooltip carries the full
        // text.
        this.pathField.setCaretPosition(0);
        this.pathField.setToolTipText(pathStr);
    }

    protected JFileChooser getFileChooser() {
        return JFilePathItem.getSharedFileChooser();
    }

    public static File chooseFile(Component parent, JFileChooser fileChooser, String dialogTitle, String currentPath, int mode) throws Exception {
        fileChooser.setDialogTitle(dialogTitle);
        File currentFolder = null;
        // A null, empty or nonexistent path leaves the current directory null, and JFileChooser
        // then falls back to its default directory.
        if (currentPath != null && !"".equals(currentPath) && !(currentFolder = new File(currentPath)).exists()) {
            currentFolder = null;
        }
        fileChooser.setCurrentDirectory(currentFolder);
        fileChooser.setFileSelectionMode(mode);
        int state = 0;
        state = fileChooser.showDialog(parent, UIResources.resources.getMessage("OK"));
        // 0 is APPROVE_OPTION; cancel or error becomes an exception with a localized message.
        if (0 != state) {
            throw new Exception(UIResources.resources.getMessage("SELECTED_DIRECTORY_IS_NOT_APPROVED"));
        }
        File folder = fileChooser.getSelectedFile();
        return folder;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.pathField.setEnabled(enabled);
        this.browseButton.setEnabled(enabled);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setMode(int mode) {
        // Only FILES_ONLY (0), DIRECTORIES_ONLY (1) and FILES_AND_DIRECTORIES (2) are accepted;
        // other values are ignored and the mode stays as it was.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.mode = mode;
        }
    }

    public final void setBrowseText(String text) {
        this.browseButton.setButtonText(text);
    }

    public final void setColumns(int columns) {
        this.pathField.setColumns(columns);
    }

    static void onBrowseClicked(JFilePathItem jFilePathItem) {
        String string = jFilePathItem.title;
        String string2 = jFilePathItem.pathField.getText();
        jFilePathItem.onPathSelected(jFilePathItem, string, string2, jFilePathItem.mode);
    }

}
