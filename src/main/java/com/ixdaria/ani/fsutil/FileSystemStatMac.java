/*
 * Gets free and total bytes for a path straight from two native calls. A path that does not exist
 * returns 0 before any native call is made.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

class FileSystemStatMac
extends FileSystemStat
{    
    private native long getFreeSpaceN(String filepath);
    private native long getTotalSpaceN(String filepath);

    public FileSystemStatMac()
    {
        super(true);
    }
    
    @Override
    public final long getFreeSpace(String filepath)
    {
        if(!(new File(filepath)).exists())
            return 0;
        
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatMac.getFreeSpace][Start] sPath="+filepath);
        }
        
        // The native result is returned as is, with no scaling or debug output of the value.
        return getFreeSpaceN(filepath);
    }
    
    @Override
    public final long getTotalSpace(String filepath)
    {
        if(!(new File(filepath)).exists())
            return 0;
            
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatMac.getTotalSpace][Start] sPath="+filepath);
        }
        
        return getTotalSpaceN(filepath);
    }
}
