/*
 * Gives FilePathValidator the SFTP settings: paths are treated as rooted, under the manager's
 * topDir.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FilePathValidator;

final class SftpPathResolver extends FilePathValidator
{
    private SftpManager manager = null;
    
    SftpPathResolver( SftpManager aManager, CloudManager aMgr, String aClass )
    {
        super(aMgr, aClass);
        manager = aManager;
    }
    
    @Override
    public final boolean isRooted()
    {
        return true;
    }
    
    @Override
    public final String getTopDir()
    {
        // Read on every call, so it returns the topDir as normalised by the manager's constructor.
        return manager.topDir;
    }
}
