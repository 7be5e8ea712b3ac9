/*
 * Gets free and total bytes for a path from two native calls, after making sure the path ends in a
 * backslash.
 */
package com.ixdaria.ani.fsutil;

class FileSystemStatWin
extends FileSystemStat
{
    private native long getFreeSpaceN(String filepath);
    private native long getTotalSpaceN(String filepath);

    public FileSystemStatWin()
    {
        super(true);
    }
    
    @Override
    public final long getFreeSpace(String filepath)
    {
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatWin.getFreeSpace][Start] sPath="+filepath);
        }
        
        // Ensures the native call sees a trailing backslash, so "C:" is passed as "C:\". Unlike
        // the other platforms there is no existence check, and a null path throws here.
        if ( !filepath.endsWith( "\\" ) )
            filepath+="\\";
        
        long lFreeSpace = getFreeSpaceN(filepath);
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatWin.getFreeSpace][End] lFreeSpace="+lFreeSpace);
        }
        
        return lFreeSpace;
    }
    
    @Override
    public final long getTotalSpace(String filepath)
    {
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatWin.getTotalSpace][Start] sPath="+filepath);
        }
        
        // Same trailing-backslash step as getFreeSpace, so both native calls receive paths of the
        // same form.
        if ( !filepath.endsWith( "\\" ) )
            filepath+="\\";
        long lTotalSpace = getTotalSpaceN(filepath);
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatWin.getTotalSpace][End] lTotalSpace="+lTotalSpace);
        }
        
        return lTotalSpace;
    }
}
