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
 * the inherited a/b helpers before touching the file system.
 */
public final class LocalDiskManager extends com.ixdaria.afc.cloud.u {

    private com.ixdaria.afc.cloud.K delegate;

    public LocalDiskManager(com.ixdaria.afc.cloud.K delegate, File logDir, final com.ixdaria.afc.util.ConcurrencyManager conMgr, com.ixdaria.afc.cloud.a eventMgr)
    {
        this(delegate, logDir, conMgr, eventMgr, com.ixdaria.afc.io.BandwidthThrottle.create());
    }

    public LocalDiskManager(com.ixdaria.afc.cloud.K delegate, File logRoot, final com.ixdaria.afc.util.ConcurrencyManager conMgr, com.ixdaria.afc.cloud.a eventMgr, com.ixdaria.afc.io.BandwidthThrottle bwThrottle)
    {
        super(logRoot, conMgr, eventMgr, bwThrottle);
        this.delegate = delegate;
    }

    public com.ixdaria.afc.cloud.K getDelegate()
    {
        return delegate;
    }
    
    @Override
    protected FileAttribute a(String parentPath, String fileName, com.ixdaria.afc.cloud.W type, boolean isGzipped, boolean isZipped)
    {
        // Only gzipped FILE entries go through zip-name parsing; if the name does not parse, the
        // entry is still returned, just with both gzip and zip flags cleared.
        if(isGzipped && type == com.ixdaria.afc.cloud.W.FILE)
        {
            try
            {
                return k(fileName);
            }
            catch(com.ixdaria.afc.cloud.d e)
            {
                
                c_2.fireErrorEvent("[LocalDiskManager.getFileAttribute] Failed to parseZipName, " + fileName + ", in " + parentPath + ". Treating it file as not gzipped ...");
                isGzipped = false;
                isZipped = false;
            }
        }
        String fullPath = b(parentPath);
        File file = new File(fullPath, fileName);
        long mtime = com.ixdaria.afc.util.FileUtil.getLastModified(file);
        long size = file.length();
        // UNKNOWN is resolved from the disk; a path that does not exist has isDirectory false and
        // is reported as FILE.
        if(type == com.ixdaria.afc.cloud.W.UNKNOWN)
        {
            type =  (file.isDirectory()) ? com.ixdaria.afc.cloud.W.DIRECTORY : com.ixdaria.afc.cloud.W.FILE;
        }
        // The -1 fills the one field this manager does not fill in from the disk.
        return new FileAttribute(fileName, type, mtime, size, -1, isGzipped, isZipped);
    }
    
    public InputStream openInputStream2(String parent, String fileName) throws com.ixdaria.afc.cloud.d
    {
        String fullPath = a(parent, fileName);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (IOException) null;
            }
            // The stream is wrapped so its events go through the same event manager as the rest of
            // this manager.
            InputStream input = com.ixdaria.afc.io.BackupInputStream.open(fullPath, true);
            return new com.ixdaria.afc.cloud.C(input, c_2);
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getInputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";            
            throw new com.ixdaria.afc.cloud.d(errmsg, e);
        }
    }

    public InputStream getRangeInputStream(String parent, String fileName, long offset, long end) throws com.ixdaria.afc.cloud.d
    {
        String fullPath = a(parent, fileName);
        try
        {
            // Reads only the bytes between offset and end of the file rather than the whole file.
            InputStream input = new com.ixdaria.afc.io.RangeInputStream(new File(fullPath), offset, end);
            return new com.ixdaria.afc.cloud.C(input, c_2);
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getInputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";            
            throw new com.ixdaria.afc.cloud.d(errmsg, e);
        }
    }

    public OutputStream openOutputStream(String parent, String fileName) throws com.ixdaria.afc.cloud.d
    {
        // Offset 0 opens the file for writing from its start.
        return a(parent, fileName, 0L);
    }
    
    @Override
    public OutputStream a(String parent, String fileName, long offset) throws com.ixdaria.afc.cloud.d
    {
        String fullPath = a(parent, fileName);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (DiskFullException) null;
            }
            // 167772160 is 160 MiB (160 * 1024 * 1024) and 65536 is a 64 KiB buffer; offset lets a
            // caller resume writing partway into the file.
            OutputStream output = com.ixdaria.afc.io.RestoreOutputStream.open(fullPath, 167772160, false, 65536, offset);
            return new com.ixdaria.afc.cloud.D(output, c_2);
        }
        catch(DiskFullException e)
        {
            String errmsg = "[LocalDiskManager.getOutputStream] Fail to open '" + fullPath + "'";
            throw new com.ixdaria.afc.cloud.t(null, errmsg, e);            
        }
        catch(IOException e)
        {
            String errmsg = "[LocalDiskManager.getOutputStream] Fail to open '" + fullPath + "'. Error='" + e.getMessage() + "'";
            throw new com.ixdaria.afc.cloud.d(errmsg, e);
        }
    }
    
    public boolean exists(String dir) throws com.ixdaria.afc.cloud.t
    {
        String fullpath = b(dir);
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (DiskFullException) null;
            }
            // Any DiskFullException raised here is rethrown as t; other outcomes are returned as
            // the boolean.
            return com.ixdaria.afc.util.FileUtil.mkdirs(new File(fullpath));
        }
        catch(DiskFullException e)
        {
            String errmsg = "[LocalDiskManager.mkdirs] No enough space to create '" + fullpath + "'";
            throw new com.ixdaria.afc.cloud.t(null, errmsg, e);
        }
    }
    
    public boolean deleteFile(String parent, String fileName)
    {        
        String fullpath = a(parent, fileName);
        return com.ixdaria.afc.util.FileUtil.delete(new File(fullpath));
    }
    
    public boolean createDirectory(String parent, String newDir)
    {
        String fullpath = a(parent, newDir);
        return com.ixdaria.afc.util.FileUtil.makeDirectory(new File(fullpath));
    }
    
    public boolean renameFile(String parent, String newFilePath)
    {
        String fullpath = a(parent, newFilePath);
        return com.ixdaria.afc.util.FileUtil.exists(new File(fullpath));
    }
    
    public boolean copyFile(String srcParent, String srcFile, String dstParent, String dstFile)
    {
        String srcFullPath = a(srcParent, srcFile);
        String dstFullPath = a(dstParent, dstFile);
        return com.ixdaria.afc.util.FileUtil.copyFile(new File(srcFullPath), new File(dstFullPath));
    }
    
    public boolean canAccess(String parent, String fileName)
    {        
        String fullPath = a(parent, fileName);
        // Both c_2 calls get the same path: c before the check, and d only when the check returns
        // false.
        c_2.c(fullPath);
        boolean result;
        if(result = com.ixdaria.afc.util.FileUtil.isAvailable(new File(fullPath)))
        {
            return result;
        }
        c_2.d(fullPath);
        return result;
    }
    
    @Override
    protected FolderIterator<FileAttribute> a(String parent, boolean isGzipped, boolean isZipped)
    {
        String fullPath = b(parent);
        return new LocalDiskFileAttribIterator(fullPath, this, isGzipped, isZipped);
    }
    
    @Override
    public FolderIterator<FileAttribute> j(String dir)
    {
        return a(dir, false, false);
    }
    
    @Override
    public void c()
    {
        super.c();
    }
 
    @Override
    public long a(String root, boolean recursive) {
        // Only the recursive case is computed here from the full path; the non-recursive case
        // keeps the inherited behaviour.
        if (recursive) {
            String fullpath = b(root);
            c_2.c(fullpath);
            return com.ixdaria.afc.util.FileUtil.getDirectorySize(new File(fullpath));
        } else {
            return super.a(root, recursive);
        }
    }
    
    public long getFileSize(String parent, String fileName) 
    {
        String fullPath = a(parent, fileName);
        return com.ixdaria.afc.util.FileUtil.getSize(new File(fullPath));
    }
    
    public void setModifiedTime(String parent, String fileName, long mtime) 
    {
        String fullPath = a(parent, fileName);
        com.ixdaria.afc.util.FileUtil.setLastModified(new File(fullPath), mtime);
    }

    @Override
    public IAccessInfo a() {
        return getDelegate();
    }
}
