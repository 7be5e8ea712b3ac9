package com.ixdaria.afc.io.lfs;

import java.io.File;

import com.ixdaria.afc.util.FileUtil;

/**
 * ShadowFile
 * 
 * A file entry handed out by a ShadowDirectory.
 */
public final class ShadowFile implements LfsEntry {
    /**
     * The wrapped file
     */
    private File file;

    /**
     * The path of the file, read when first needed
     */
    private String path;

    /**
     * Constructor
     * 
     * @param parent
     *            the directory handing out this entry (not used)
     * @param file
     *            the file
     */
    public ShadowFile(ShadowDirectory parent, File file) {
        // The parent directory is not kept; the entry refers only to the file.
        this.file = file;
        path = null;
    }

    /**
     * indicates wheter the file is a directory
     * 
     * @return boolean, whether is directory or not
     */
    public final boolean isAvailable() {
        // Any path that is not an existing directory returns false, including a missing file.
        if (file.isDirectory()) {
            return true;
        }
        return false;

    }

    /**
     * Returns the name of the file
     * 
     * @return String, name of the file
     */
    public final String getName() {
        if (path == null) {
            // The path is cached on first use; the file object never changes afterwards.
            path = file.getPath();
        }
        return FileUtil.getFileName(path);
    }

}
