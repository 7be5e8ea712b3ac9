/*
 * Backup set named "BackupSet" whose working directory is the canonical path of the project's
 * temporary directory.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

public final class DefaultBackupSet extends BackupSet
{
  public DefaultBackupSet(ProjectInfo projectInfo) 
  {
    super(projectInfo);
    
    setName("BackupSet");
    // With a null project, or if resolving the path throws anything, the working directory is left
    // as the superclass set it.
    if(projectInfo != null) 
    {
      try 
      {
        setWorkingDir(projectInfo.getTmpDir().getCanonicalPath());
      } 
      catch(Throwable e) 
      {
      }
    }
  }
}
