/*
 * Returns the user home folder as the only base path, or an empty list when getUserHome yields
 * null.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.File;
import java.util.ArrayList;

public final class BaseFolders extends BackupSrcShortCutManager
{
    public static ArrayList<String> getBasePaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> basePaths = new ArrayList<String>();
        if (usrHome != null)
        {
            basePaths.add(usrHome.getPath());
        }
        return basePaths;
    }
    
}
