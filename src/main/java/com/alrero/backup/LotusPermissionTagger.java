/*
 * Holds the per-run server context and the collected files, then writes permission tags onto local
 * backup entries. Entries with a blank parent path get a root tag with server, user, domain, path
 * and version. Entries found in the file map get a database tag with the database flag,
 * description and IDs. setFileContext must run first; before it, setRootTag writes null fields and
 * setDatabaseTag does nothing. Two one-way flags let callers record that each step happened.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class LotusPermissionTagger
{
  private boolean permissionSet = false;
  private boolean databaseTagged = false;
  
  public final boolean isPermissionSet()
  {
    return permissionSet;
  }
  
  public final void markPermissionSet()
  {
    permissionSet = true;
  }
  
  public final boolean isDatabaseTagged()
  {
    return databaseTagged;
  }
  
  public final void markDatabaseTagged()
  {
    databaseTagged = true;
  }
  
  private String dominoServer = null;
  private String dominoUser = null;
  private String dominoDomain = null;
  private String dominoPath = null;
  private String dominoVersion = null;
  private Map<String, LotusFile> lotusFiles = null;
  private ArrayList<LotusFile> lotusFileList = null;
  
  public final LotusFile findLotusFile(String path)
  {
    String sSearchFile = null;
    
    sSearchFile = path;
    if (lotusFileList != null) {
      // Linear scan that returns the first file whose physical path equals the search path as a
      // java.io.File. File equality compares path strings and not resolved files, so "a/b" matches
      // "a/b" but "a/./b" does not.
      for (LotusFile oLotusFile : lotusFileList)
      {
        File searchFile = new File(sSearchFile);
        if (searchFile.equals(new File(oLotusFile.getPhysicalPath()))) {
          return oLotusFile;
        }
      }
    }
    return null;
  }
  
  public final void setFileContext(String dominoServer, String dominoUser, String dominoDomain, String dominoPath, String dominoVersion, Map<String, LotusFile> lotusFiles, ArrayList<LotusFile> lotusFileList)
  {
    this.dominoServer = dominoServer;
    this.dominoUser = dominoUser;
    this.dominoDomain = dominoDomain;
    this.dominoPath = dominoPath;
    this.dominoVersion = dominoVersion;
    this.lotusFiles = lotusFiles;
    this.lotusFileList = lotusFileList;
  }
  
  public final boolean setRootTag(BackupFileLocal lBackupFileLocal)
  {
    // True for an entry with no parent folder, such as a top-level name.
    if (LotusUtils.isBlankPath(lBackupFileLocal.getFullPath()))
    {
      String rfp = BackupSetInfo.createTag("1.0", dominoServer, dominoUser, dominoDomain, dominoPath, dominoVersion, null, null, null, null, null, null, null);
      
      lBackupFileLocal.setFilePermission(rfp);
      LotusUtils.logMessage("[LotusUtils.Backup.setRootTag] " + lBackupFileLocal.getFilePermission());
      return true;
    }
    return false;
  }
  
  public final void setDatabaseTag(BackupFileLocal lBackupFileLocal)
  {
    if (lotusFiles == null) {
      return;
    }
    String filePath = lBackupFileLocal.getFullPath();
    
    // Needs an exact key match on the entry's full path.
    LotusFile lotusFile = (LotusFile)lotusFiles.get(filePath);
    if (lotusFile != null)
    {
      String dtfp = BackupSetInfo.createTag("1.0", null, null, null, null, null, new Boolean(true), lotusFile.getUserDescription(), lotusFile.getDBID(), lotusFile.getDBIID(), null, null, null);
      

      lBackupFileLocal.setFilePermission(dtfp);
      LotusUtils.logMessage("[LotusUtils.Backup.setDatabaseFile] filename=" + lBackupFileLocal.getFilePath() + ", tag=" + lBackupFileLocal.getFilePermission());
    }
  }
}
