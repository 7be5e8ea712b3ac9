/*
 * Reads block counts for a path through a native call on Linux and turns them into bytes. A path
 * that does not exist yields 0 before any native call is made.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

class FileSystemStatLin
extends FileSystemStat	
{
    private native FileSysStatUnix getFileSysStat(String filepath);
    
    public FileSystemStatLin()
    {
        super(true);
	}
    
    @Override
    public final long getFreeSpace(String filepath) // Return in bytes
    {
        if(!(new File(filepath)).exists())
            return 0;
            
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatLin.getFreeSpace][Start] sPath="+filepath);
        }
		
        FileSysStatUnix fss = getFileSysStat(filepath);
				
		if(debugEnabled)
		{
	        System.out.print("[FileSystemStatLin.getFreeSpace][End] lbFree="+fss.getFreeBlocks());
	        System.out.print(" lbAvail="+fss.getAvailableBlocks());
	        System.out.print(" lfrSize="+fss.getFragmentSize());
	        System.out.println(" lbSize="+fss.getBlockSize());
		}
				
        // Free bytes are available blocks times fragment size, e.g. 2000 × 4096 = 8,192,000; the
        // free-block count is only logged.
        return fss.getAvailableBlocks()*fss.getFragmentSize();
    }
    
    @Override
    public final long getTotalSpace(String filepath) // Return in bytes
    {
        if(!(new File(filepath)).exists())
            return 0;
        
        if(debugEnabled)
        {
            System.out.println("[FileSystemStatLin.getTotalSpace][Start] sPath="+filepath);
        }
        
        FileSysStatUnix fss = getFileSysStat(filepath);
			    
		if(debugEnabled)
		{
	        System.out.print("[FileSystemStatLin.getTotalSpace][End] lblocks="+fss.getTotalBlocks());
	        System.out.print(" lfrSize="+fss.getFragmentSize());
	        System.out.println(" lbSize="+fss.getBlockSize());
		}
				
        // Total blocks times fragment size, e.g. 500000 × 4096 = 2,048,000,000 bytes; the block
        // size is only logged, never used in the result.
        return fss.getTotalBlocks()*fss.getFragmentSize();
    }
}
