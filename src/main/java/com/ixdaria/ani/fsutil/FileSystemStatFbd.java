/*
 * Reads block counts for a path through a native call on FreeBSD or OpenBSD and turns them into
 * bytes. A path that does not exist yields 0 before any native call is made.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

class FileSystemStatFbd extends FileSystemStat
{    
    private native FileSysStatUnix getFileSysStat(String filepath);

    public FileSystemStatFbd()
    {
        super(true);
	}
    
    @Override
    public final long getFreeSpace(String filepath) // Return in bytes
    {
        if (!(new File(filepath)).exists())
            return 0;			
		
        if(debugEnabled)
        {
            System.out.println("[BSDFileSystemStat.getFreeSpace][Start] sPath="+filepath);
		}
        
        FileSysStatUnix fss = getFileSysStat(filepath);				
		if(debugEnabled)
		{
	        System.out.print("[BSDFileSystemStat.getFreeSpace][End] lbFree="+fss.getFreeBlocks());
	        System.out.print(" lbAvail="+fss.getAvailableBlocks());
	        System.out.print(" lfrSize="+fss.getFragmentSize());
	        System.out.println(" lbSize="+fss.getBlockSize());
		}
				
        // Free bytes are available blocks times fragment size, e.g. 1000 × 4096 = 4,096,000; the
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
            System.out.println("[BSDFileSystemStat.getTotalSpace][Start] sPath="+filepath);
	    }
    
        FileSysStatUnix fss = getFileSysStat(filepath);
        		
		if(debugEnabled)
		{
	        System.out.print("[BSDFileSystemStat.getTotalSpace][End] lblocks="+fss.getTotalBlocks());
	        System.out.print(" lfrSize="+fss.getFragmentSize());
	        System.out.println(" lbSize="+fss.getBlockSize());
		}
				
        // Total blocks times fragment size, e.g. 250000 × 4096 = 1,024,000,000 bytes; the block
        // size is only logged, never used in the result.
        return fss.getTotalBlocks()*fss.getFragmentSize();
	}
}
