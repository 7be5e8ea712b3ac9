/*
 * After each local entry is compared with its stored copy, rebuilds the local permission tag so
 * that it carries the stored path and keeps the local tag's other fields. Entries of the database
 * backup type are left untouched, and isRootPath reports no path as a root.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class LotusBackupFile
  extends BackupSetChangeFile
{
  public final void setBackupType(String type)
  {
    backupType = type;
  }
  
  public final void onFileCompared(BackupFileLocal lBackupFileLocal, BackupFile remoteFile)
  {
    if ("DATABASE".equals(backupType)) {
      return;
    }
    String lfp = remoteFile.getFilePermission();
    // With no stored tag there is nothing to merge.
    if ((lfp == null) || ("".equals(lfp))) {
      return;
    }
    String tfp = lBackupFileLocal.getFilePermission();
    
    String sLotusVersion = BackupSetInfo.getTagVersion(tfp);
    // A local tag with no version is not rebuilt.
    if ((sLotusVersion == null) || ("".equals(sLotusVersion))) {
      return;
    }
    // Only the path comes from the stored tag. The two null slots are where the database flag and
    // the description sit in the tagger's database tags, so the rebuilt tag leaves both unset.
    String nfp = BackupSetInfo.createTag(sLotusVersion, BackupSetInfo.getDominoServer(tfp), BackupSetInfo.getDominoUser(tfp), BackupSetInfo.getDominoDomain(tfp), BackupSetInfo.getDominoPath(lfp), BackupSetInfo.getDominoVersion(tfp), null, null, BackupSetInfo.getDbId(tfp), BackupSetInfo.getDbIid(tfp), BackupSetInfo.getLinkName(tfp), BackupSetInfo.getLinkTargetPath(tfp), BackupSetInfo.getLinkType(tfp));
    
    lBackupFileLocal.setFilePermission(nfp);
    LotusUtils.logMessage("[LotusUtils.Backup.modifyRootTag] " + nfp);
  }
  
  public final boolean isRootPath(String path)
  {
    return false;
  }
  
  public LotusBackupFile(ProjectInfo projectInfo, BackupSet src, RemoteBDB rbdb, BackupSetEvent bsEvent, String tempPath, boolean isDemoMode, RequestGenerator generator, String sexecMode)
  {
    super(projectInfo, src, rbdb, bsEvent, tempPath, true, generator, sexecMode);
  }
}
