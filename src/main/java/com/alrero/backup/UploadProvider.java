/*
 * Defines the path and file operations a backup source must supply, such as upload-path
 * conversion, file lookup, filter matching and block database access, which MailFileFilter relies
 * on. Two static helpers handle plain string path work without a provider instance.
 */
package com.alrero.backup;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class UploadProvider {
    /**
     * Counts a path as absolute when it has a leading '/', a drive colon at index 1 such as "C:"
     * or "C:x", or a leading \\. Empty input returns false.
     */
    public static final boolean isAbsolutePath(String path) {
        return path.startsWith("/") || path.length() > 1 && path.charAt(1) == ':' || path.startsWith("\\\\");
    }

    /**
     * Keeps the text through the last platform separator and appends name, so on Windows
     * C:\a\b.txt with c.txt gives C:\a\c.txt. With no separator, the result is just name,
     * normalized.
     */
    public static final String resolveSibling(String path, String name) {
        String parent = path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
        String sibling = parent + name;
        return FileUtil.normalizePath(sibling);
    }

    public abstract void reset();
    public abstract File getRootDir();
    public abstract PathIterator openIterator(MailFileFilter filter, BlockDB blockDB) throws FileNotFoundException;
    public abstract EventSource lookupFile(String path, boolean create) throws FileNotFoundException;
    public abstract BackupFileLocal toLocalFile(FileEntry entry, String path);
    public abstract boolean isDirectory(String path);
    public abstract boolean isFileEntry(BackupFileLocal file);
    public abstract String getRemotePath(BackupFileLocal file);
    public abstract String getLocalPath(BackupFileLocal file);
    public abstract Object getState(PathIterator iterator);
    public abstract boolean isRetryable(PathIterator iterator);
    public abstract PathIterator createIterator(MailFileFilter filter, BackupFileLocal file, BlockDB blockDB);
    public abstract String getRootPath();
    public abstract BlockDB openBlockDb(String path);
    public abstract boolean matchesFilter(ArrayList paths, String path, boolean first, boolean second, boolean windows);
    public abstract boolean matchesFilterShallow(ArrayList paths, String path, boolean windows);
    /**
     * MailFileFilter treats a return value of 2 as included.
     */
    public abstract int getFilterStatus(String path, boolean windows);
    public abstract boolean isAccessible(EventSource source);
    public abstract String toUploadPath(String path);
    public abstract boolean containsPath(String path, ArrayList<String> paths);
  public abstract boolean isRootPath(String path);
  public abstract String resolveUploadPath(EventSource source, String path);
}
