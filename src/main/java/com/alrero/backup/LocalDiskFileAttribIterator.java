/*
 * Lists one local directory and turns each entry name from a wrapped FolderIterator into a
 * FileAttribute by asking the owning LocalDiskManager for it. hasNext, remove and close pass
 * straight to the wrapped iterator, while next builds each attribute only when it is asked for.
 * Before the lookup, the directory is made relative to the access info's top directory when one is
 * set, so the manager receives a parent path relative to that root.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;

final class LocalDiskFileAttribIterator extends FolderIterator {

    private FolderIterator delegate;
    private LocalDiskManager manager;
    private String directory;
    private boolean isGzipped;
    private boolean isZipped;

    /**
     * @param directory full path of directory
     */
    public LocalDiskFileAttribIterator(String directory, LocalDiskManager mgr, boolean isGzipped, boolean isZipped) {
        this.directory = directory;
        manager = mgr;
        this.isGzipped = isGzipped;
        this.isZipped = isZipped;
        delegate = FolderIterator.open(directory);
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    /**
     * Returns null when the wrapped iterator yields no name; a CloudException from the lookup
     * becomes an unchecked RuntimeException naming the entry and the directory.
     */
    private FileAttribute nextAttribute() {
        FileAttribute attr = null;
        String name = (String) delegate.next();
        if(name == null)
        {
            return null;
        } 
        try
        {
            // keeps the catch clause below legal for the compiler
            if (false)
            {
                throw (com.ixdaria.afc.cloud.CloudException) null;
            }
            File file = new File(directory, name);            
            com.ixdaria.afc.cloud.FileType type = (file.isDirectory()) ? com.ixdaria.afc.cloud.FileType.DIRECTORY : com.ixdaria.afc.cloud.FileType.FILE;             
            // With a null or empty top directory, the full directory path is passed unchanged as
            // the parent.
            if(manager.getDelegate().getTopDir() == null || manager.getDelegate().getTopDir().length() == 0)    
            {
                attr = this.manager.getAttribute(directory, name, type, isGzipped, isZipped);
            }
            else
            {
                // Keeps the full path when the directory does not begin with the top directory.
                // Example: top dir /data/ becomes /data, so /data/a/b loses that prefix to give
                // /a/b and then the leading separator to give a/b.
                String name2 = directory;
                String tempTopDir = manager.getDelegate().getTopDir();

                // Strip off the trailing separator if there is any
                if(tempTopDir.endsWith(LocalDiskManager.getPathSeparator()))
                {
                    tempTopDir = tempTopDir.substring(0, tempTopDir.length() - 1);
                }
                
                if(directory.startsWith(tempTopDir))
                {
                    name2 = com.ixdaria.afc.util.StringUtil.removePrefix(directory, tempTopDir);
                    name2 = com.ixdaria.afc.util.StringUtil.removePrefix(name2, LocalDiskManager.getPathSeparator());
                }
                      
                attr = this.manager.getAttribute(name2, name, type, isGzipped, isZipped);
            }
        }
        catch(com.ixdaria.afc.cloud.CloudException e)
        {  
            throw new RuntimeException("[LocalDiskManager.FileAttribIterator.next] Failed to obtain FileAttribute for '" + name +  "' in '" +  directory + "'");
        }
        return attr;        
    }  
    
    public void remove() {
        delegate.remove();
    }
    
    public void close() {
        delegate.close();
    }

    public Object next() {
        return nextAttribute();
    }
}
