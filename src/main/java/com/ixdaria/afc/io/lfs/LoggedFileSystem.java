/*
 * Abstract API of a file system that logs changes to its files. Callers obtain an instance through
 * getDefault, which builds a DefaultLoggedFileSystem over a directory and an optional shadow
 * directory. The getRandomAccessFile overloads fill in defaults and all end in the seven-argument
 * abstract variant, so subclasses implement only that one. Many operations declare LfsException,
 * an IOException subclass, so a caller catching IOException also catches it.
 */
package com.ixdaria.afc.io.lfs;

import com.alrero.backup.BackupFileList;
import com.ixdaria.afc.io.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Base class of a file system that logs the changes made to its files.
 */
public abstract class LoggedFileSystem {

    public abstract boolean isDirectory(String path) throws LfsException;

    public abstract boolean isFile(String path) throws IOException;

    public abstract boolean isCleanShutdown();

    public abstract void setCleanShutdown(boolean shutdownLog);

    public abstract void reset() throws IOException;

    public abstract boolean isLogging();

    public abstract void setLogging(boolean logging) throws LfsException;

    public abstract boolean isSyncing();

    public abstract LogFileWriter getLogFileManager();

    public abstract LfsFileAttributes getLFSConfig();

    public abstract File getLogDir();

    public abstract File getArchivedDir();

    public abstract void freeze() throws LfsException;

    public abstract void unfreeze();

    public abstract void sync() throws LfsException;

    public abstract void unsync() throws LfsException;

    public abstract ShadowDirectory getShadowDirectory();

    public abstract void switchLogFile() throws IOException;

    /**
     * The raw List and Collection types used here and below carry no element type, so callers must
     * cast what they read.
     */
    public abstract List listFiles(String path) throws LfsException;

    public abstract List listFiles(String path, long minSize) throws LfsException;

    public abstract BackupFileList listFilePaths(String path, boolean incSub) throws LfsException;

    public abstract Writer getWriter(String path, boolean append, String charset)
            throws IOException;

    public abstract OutputStream getOutputStream(String path, boolean append)
            throws IOException;

    public abstract OutputStream getOutputStream(String path, boolean append, boolean logContents)
            throws IOException;

    public abstract OutputStream getOutputStream(String path, boolean append,
            boolean logContents, String charset) throws IOException;

    public abstract Reader getReader(String path, String charset) throws LfsException,
            FileNotFoundException, UnsupportedEncodingException;

    public abstract InputStream getInputStream(String path) throws LfsException,
            FileNotFoundException;

    public abstract InputStream getInputStream(String path, int bufSize) throws LfsException,
            FileNotFoundException;

    /**
     * Forwards with a cbMemory of 11, which the five-argument overload then extends with logging
     * and sparse support both on.
     */
    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode) {
        return getRandomAccessFile(path, mode, 11);
    }

    /**
     * Turns logging and sparse support on; for example getRandomAccessFile(p, "rw", 20) ends as
     * the seven-argument call with 20, true, 18, 0, true.
     */
    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, int cbMemory) {
        return getRandomAccessFile(path, mode, cbMemory, true, true);
    }

    /**
     * Opens a random access file with logging and sparse support enabled.
     * 
     * @param path
     * @param mode
     * @param cbMemory
     * @param cbFlushBlock
     * @param cbMaxBlocks
     */
    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, int cbMemory, int cbFlushBlock, int cbMaxBlocks) {
        // The parameters arrive as cbFlushBlock then cbMaxBlocks but are passed in the target's
        // order, cbMaxBlocks then cbFlushBlock, so position does not match between the two
        // signatures.
        return getRandomAccessFile(path, mode, cbMemory, true, cbMaxBlocks, cbFlushBlock, true);
    }

    /**
     * Uses a cbMemory of 11; with only logContents given, sparse support defaults to true.
     */
    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, boolean logContents) {
        return getRandomAccessFile(path, mode, 11, logContents, true);
    }

    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, boolean logContents, boolean sparseSupport) {
        return getRandomAccessFile(path, mode, 11, logContents, sparseSupport);
    }

    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, int cbMemory,
            boolean logContents, boolean sparseSupport) {
        // Supplies cbMaxBlocks 18 and cbFlushBlock 0 to the seven-argument variant.
        return getRandomAccessFile(path, mode, cbMemory, logContents, 18, 0, sparseSupport);
    }

    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, int cbMemory,
            boolean logContents, int cbMaxBlocks) {
        // Keeps the caller's cbMaxBlocks, sets cbFlushBlock to 0 and turns sparse support on.
        return getRandomAccessFile(path, mode, cbMemory, logContents, cbMaxBlocks, 0, true);
    }

    public BufferedRandomAccessFile getRandomAccessFile(String path, String mode, int cbMemory,
            boolean logContents, int cbMaxBlocks, int cbFlushBlock) {
        // Only sparse support is defaulted, to true.
        return getRandomAccessFile(path, mode, cbMemory, logContents, cbMaxBlocks, cbFlushBlock, true);
    }

    /**
     * Every concrete overload above ends here, so a subclass changing how random access files are
     * opened needs to override only this method.
     */
    public abstract BufferedRandomAccessFile getRandomAccessFile(String path, String mode,
            int cbMemory, boolean logContents, int cbMaxBlocks, int cbFlushBlock,
            boolean sparseSupport);

    public abstract void logRAFSeek(String path, long offset);

    public abstract void logRAFSeekWrite(String path, long offset, byte[] buf, int offPkt,
            int len, boolean hidden);

    public abstract void logPrewriteHeader(String relative, boolean incremental)
            throws LfsException;

    public abstract void createNewFile(String path) throws IOException;

    public abstract long getLastModified(String path) throws LfsException;

    public abstract void setLastModified(String path, long lastModified);

    public abstract void setLastModified(String path, long newModifiedTime, boolean skipLog);

    public abstract boolean renameTo(String oldPath, String newPath) throws LfsException;

    public abstract boolean renameTo(String oldPath, String newPath, boolean copy)
            throws LfsException;

    public abstract boolean delete(String path);

    public abstract boolean deleteTree(String path) throws IOException;

    public abstract long length(String path);

    public abstract boolean exists(String path);

    public abstract void mkdir(String path) throws LfsException;

    public abstract void mkdirs(String dir);

    public abstract void stop() throws IOException;

    /**
     * Protected, so subclasses in any package can implement it.
     */
    protected abstract void logObjectRecord(String path, long time, byte type, long pos, Object buf,
            boolean logContents);

    protected abstract void logStringRecord(String path, long time, byte type, long size,
            boolean sparseSupport, String dstPath);

    /**
     * This and logBytes are package-private, so only a subclass inside com.ixdaria.afc.io.lfs can
     * implement them; a subclass elsewhere could not override them and would have to stay
     * abstract.
     */
    abstract void logBytesRecord(String path, byte[] buf, int offSet, int length, boolean flush);

    abstract void logBytes(String path, byte[] buf, int offSet, int length) throws LfsException;

    public abstract long getStartLoggingTime();

    public abstract Collection getIncludePaths();

    public abstract void setIncludePaths(Collection newIncludePaths);

    public abstract void addIncludePaths(String newIncludePath);

    public abstract Collection getExcludePaths();

    public abstract void setExcludePaths(Collection newExcludePaths);

    public abstract Collection getIgnoredPaths();

    public abstract void setIgnoredPaths(Collection newIgnoredPaths);

    public abstract void setHomeDirs(Collection newHomeDirs);

    public abstract Collection getHomeDirs();

    public abstract boolean getReplicateAll();

    public abstract void setReplicateAll(boolean listenAll);

    public abstract void getWriteToken() throws LfsException;

    public abstract void releaseWriteToken();

    public abstract void setSyncTime(long lastSyncTime);

    public abstract long getSyncTime();

    public abstract boolean isWaitingFreeze();

    /**
     * Gets the default LoggedFileSystem for the specified file system directory.
     * 
     * @param dir
     *            the directory which the LFS is defined upon.
     */
    public static LoggedFileSystem getDefault(File dir) throws IOException {
        // Passes a null shadow directory.
        return getDefault(dir, null);
    }

    public static LoggedFileSystem getDefault(File dir, File shadowDir) throws IOException {
        // Each call builds a new DefaultLoggedFileSystem; nothing is cached, so two calls for the
        // same directory return separate instances.
        return new DefaultLoggedFileSystem(dir, shadowDir);
    }

}
