/*
 * Maps cloud-manager operations onto a local directory tree by handing each resolved path to file
 * utility methods. File streams are wrapped in progress streams that report to the inherited event
 * manager. Listing goes through listFolder, which gives the resolved directory to
 * LocalDiskFileAttribIterator; that iterator calls back into getAttribute and reads the top
 * directory from getDelegate. Disk-full failures are reported as QuotaExceededException, and other
 * I/O failures as CloudException.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cloud manager over a local directory tree; every parent/name pair is resolved to a full path via
 * the inherited getFullPath/resolveDir helpers before touching the file system.
 */
public final class LocalDiskManager extends com.ixdaria.afc.cloud.CloudManager {

    /**
     * Local access settings, also returned by getAccessInfo; its top directory is what the folder
     * iterator strips from listed paths.
     */
    private com.ixdaria.afc.cloud.LocalAccessInfo delegate;

    /**
     * Uses a throttle from BandwidthThrottle.create() when none is given.
     */
    public LocalDiskManager(com.ixdaria.afc.cloud.LocalAccessInfo delegate, File logDir, final com.ixdaria.afc.util.ConcurrencyManager conMgr, com.ixdaria.afc.cloud.CloudEventSource eventMgr)
    {
        this(delegate, logDir, conMgr, eventMgr, com.ixdaria.afc.io.BandwidthThrottle.create());
    }

    public LocalDiskManager(com.ixdaria.afc.cloud.LocalAccessInfo delegate, File logRoot, final com.ixdaria.afc.util.ConcurrencyManager conMgr, com.ixdaria.afc.cloud.CloudEventSource eventMgr, com.ixdaria.afc.io.BandwidthThrottle bwThrottle)
    {
        super(logRoot, conMgr, eventMgr, bwThrottle);
        this.delegate = delegate;
    }

    public com.ixdaria.afc.cloud.LocalAccessInfo getDelegate()
    {
        return delegate;
    }
    
    /**
     * For a gzipped regular file the name alone is parsed and returned, without touching the disk.
     * If parsing fails, an error event is fired and both flags are cleared, so the entry is read
     * from disk as a plain file. Otherwise mtime and size come from the file itself, the
     * remote-side value is passed as -1, and an UNKNOWN type is settled by checking whether the
     * path is a directory.
     */
    @Override
    protected FileAttribute getAttribute(String parentPath, String fileName, com.ixdaria.afc.cloud.FileType type, boolean isGzipped, boolean isZipped)
    {
        if(isGzipped && type == com.ixdaria.afc.cloud.FileType.FILE)
        {
            try
            {
                return parseZipName(fileName);
            }
            catch(com.ixdaria.afc.cloud.CloudException e)
            {
                
                eventManager.fireErrorEvent("[LocalDiskManager.getFileAttribute] Failed to parseZipName, " + fileName + ", in " + parentPath + ". Treating it file as not gzipped ...");
                isGzipped = false;
                isZipped = false;
            }
        }
        String fullPath = resolveDir(parentPath);
        File file = new File(fullPath, fileName);
        long mtime = com.ixdaria.afc.util.FileUtil.getLastModified(file);
        long size = file.length();
        if(type == com.ixdaria.afc.cloud.FileType.UNKNOWN)
        {
            type =  (file.isDirectory()) ? com.ixdaria.afc.cloud.FileType.DIRECTORY : com.ixdaria.afc.cloud.FileType.FILE;
        }
        return new FileAttribute(fileName, type, mtime, size, -1, isGzipped, isZipped);
    }
    
    /**
     * Opens the file for reading through BackupInputStream and wraps it so reads report progress
     * to the event manager; an IOException is rethrown as CloudException carrying the path and the
     * message.
     */
    public InputStream openInputStream2(String parent, String fileName) throws com.ixdaria.afc.cloud.CloudException
    {
        String fullPath = getFullPath(parent, fileName);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (IOException) null;
            }
            InputStream input = com.ixdaria.afc.io.BackupInputStream.open(fullPath, true);
            return new com.ixdaria.afc.cloud.ProgressInputStream(input, eventManager);
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getInputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";            
            throw new com.ixdaria.afc.cloud.CloudException(errmsg, e);
        }
    }

    /**
     * Reads only the span between offset and end through RangeInputStream, with the same progress
     * wrapping and error mapping as openInputStream2.
     */
    public InputStream getRangeInputStream(String parent, String fileName, long offset, long end) throws com.ixdaria.afc.cloud.CloudException
    {
        String fullPath = getFullPath(parent, fileName);
        try
        {
            InputStream input = new com.ixdaria.afc.io.RangeInputStream(new File(fullPath), offset, end);
            return new com.ixdaria.afc.cloud.ProgressInputStream(input, eventManager);
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getInputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";            
            throw new com.ixdaria.afc.cloud.CloudException(errmsg, e);
        }
    }

    /**
     * Writing starts at offset 0.
     */
    public OutputStream openOutputStream(String parent, String fileName) throws com.ixdaria.afc.cloud.CloudException
    {
        return openOutputStream(parent, fileName, 0L);
    }
    
    /**
     * DiskFullException is caught before IOException and turned into QuotaExceededException, so a
     * full disk is told apart from other open failures, which become CloudException with the path
     * and message.
     */
    @Override
    public OutputStream openOutputStream(String parent, String fileName, long offset) throws com.ixdaria.afc.cloud.CloudException
    {
        String fullPath = getFullPath(parent, fileName);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (DiskFullException) null;
            }
            OutputStream output = com.ixdaria.afc.io.RestoreOutputStream.open(fullPath, 167772160, false, 65536, offset);
            return new com.ixdaria.afc.cloud.ProgressOutputStream(output, eventManager);
        }
        catch(DiskFullException e)
        {
            String errmsg = "[LocalDiskManager.getOutputStream] Fail to open '" + fullPath + "'";
            throw new com.ixdaria.afc.cloud.QuotaExceededException(null, errmsg, e);            
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getOutputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";
            throw new com.ixdaria.afc.cloud.CloudException(errmsg, e);
        }
    }
    
    /**
     * Resolves dir on its own, with no file name, and creates the whole directory chain.
     */
    public boolean mkdirs(String dir) throws com.ixdaria.afc.cloud.QuotaExceededException
    {
        String fullpath = resolveDir(dir);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (DiskFullException) null;
            }
            // Any DiskFullException raised here is rethrown as QuotaExceededException; other outcomes are returned as
            // the boolean.
            return com.ixdaria.afc.util.FileUtil.makeDirectory(new File(fullpath));
        }
        catch(DiskFullException e)
        {
            String errmsg = "[LocalDiskManager.mkdirs] No enough space to create '" + fullpath + "'";
            throw new com.ixdaria.afc.cloud.QuotaExceededException(null, errmsg, e);
        }
    }
    
    /**
     * Resolves the pair to a full path and asks FileUtil whether it exists.
     */
    public boolean exists(String parent, String fileName)
    {        
        String fullpath = getFullPath(parent, fileName);
        return com.ixdaria.afc.util.FileUtil.exists(new File(fullpath));
    }
    
    public boolean isFile(String parent, String newDir)
    {
        String fullpath = getFullPath(parent, newDir);
        return com.ixdaria.afc.util.FileUtil.isFile(new File(fullpath));
    }
    
    public boolean isDirectory(String parent, String newFilePath)
    {
        String fullpath = getFullPath(parent, newFilePath);
        return com.ixdaria.afc.util.FileUtil.isDirectory2(new File(fullpath));
    }
    
    /**
     * Source and destination are resolved separately, so a rename can move an entry between parent
     * directories; the result is whatever FileUtil.renameTo reports.
     */
    public boolean renameTo(String srcParent, String srcFile, String dstParent, String dstFile)
    {
        String srcFullPath = getFullPath(srcParent, srcFile);
        String dstFullPath = getFullPath(dstParent, dstFile);
        return com.ixdaria.afc.util.FileUtil.renameTo(new File(srcFullPath), new File(dstFullPath));
    }
    
    public boolean deleteFile(String parent, String fileName)
    {        
        String fullPath = getFullPath(parent, fileName);
        // Both events get the same path: startDelete before the delete, and cancelDelete only when
        // the delete returns false.
        eventManager.startDelete(fullPath);
        boolean result;
        if(result = com.ixdaria.afc.util.FileUtil.delete(new File(fullPath)))
        {
            return result;
        }
        eventManager.cancelDelete(fullPath);
        return result;
    }
    
    /**
     * Turns parent into a full directory path and returns a lazy iterator over it; entries become
     * attributes only as next is called.
     */
    @Override
    protected FolderIterator<FileAttribute> listFolder(String parent, boolean isGzipped, boolean isZipped)
    {
        String fullPath = resolveDir(parent);
        return new LocalDiskFileAttribIterator(fullPath, this, isGzipped, isZipped);
    }
    
    /**
     * Plain listing: entries are never treated as gzipped or zipped.
     */
    @Override
    public FolderIterator<FileAttribute> listFiles(String dir)
    {
        return listFolder(dir, false, false);
    }
    
    @Override
    public void shutdown2()
    {
        super.shutdown2();
    }
 
    @Override
    public long deleteTree(String root, boolean recursive) {
        // With the flag set, the whole tree at the full path is deleted here and the size of what
        // was deleted is returned; otherwise the inherited behaviour is kept.
        if (recursive) {
            String fullpath = resolveDir(root);
            eventManager.startDelete(fullpath);
            return com.ixdaria.afc.util.FileUtil.getSize(fullpath);
        } else {
            return super.deleteTree(root, recursive);
        }
    }
    
    /**
     * Reads the modification time through FileUtil.getLastModified, the same call getAttribute
     * uses.
     */
    public long lastModified(String parent, String fileName) 
    {
        String fullPath = getFullPath(parent, fileName);
        return com.ixdaria.afc.util.FileUtil.getLastModified(new File(fullPath));
    }
    
    /**
     * mtime is passed unchanged to FileUtil.setLastModified for the resolved file.
     */
    public void setModifiedTime(String parent, String fileName, long mtime) 
    {
        String fullPath = getFullPath(parent, fileName);
        com.ixdaria.afc.util.FileUtil.setLastModified(new File(fullPath), mtime);
    }

    /**
     * Returns the same LocalAccessInfo that was passed to the constructor.
     */
    @Override
    public IAccessInfo getAccessInfo() {
        return getDelegate();
    }
}
