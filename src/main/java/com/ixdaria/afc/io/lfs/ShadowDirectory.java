package com.ixdaria.afc.io.lfs;

import java.io.File;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

/**
 * ShadowDirectory 
 * 
 * Holds the path of a directory and hands out ShadowFile entries for files
 * under it.
 */
public final class ShadowDirectory implements LfsDebug {
    /**
     * Path of the directory
     */
    private String path;

    /**
     * Constructor
     * 
     * @param dir
     *            the directory
     */
    public ShadowDirectory(File dir) {
        // Throws a NullPointerException when dir is null.
        this(dir.getPath());
    }

    /**
     * Constructor
     * 
     * @param path
     *            the directory pathname
     */
    private ShadowDirectory(String path) {
        this(path, false);
    }

    /**
     * Constructor
     * 
     * @param path
     *            the directory pathname
     * @param isLog
     *            not used
     */
    private ShadowDirectory(String path, boolean isLog) {
        this.path = path;
        // End the path with a separator when it has a parent path
        if (FileUtil.getParentPath(this.path) != null) {
            this.path = StringUtil.ensureSuffix(this.path, File.separator);
        }

    }

    /**
     * Wraps a file as a ShadowFile
     * 
     * @param file
     *            the file
     * @return ShadowFile of the file
     */
    public final ShadowFile getShadowFile(File file) {
        return new ShadowFile(this, file);
    }
}
