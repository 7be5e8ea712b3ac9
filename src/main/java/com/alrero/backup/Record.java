package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;

/**
 * Common fields for records that are stored per backup set and destination under a date folder.
 */
public abstract class Record
  implements RecordEntry
{
	/**
	 *  abstract class for all record in backup report
	 */
	
  protected String backupSetId;
  protected String destinationId;
  protected String jobId;
  protected long endTime;
  
  public abstract boolean isPending();
  
  public abstract long getModifiedTime();
  
  public abstract void setPending(boolean paramBoolean);
  
  /**
   * For example, set "s" and destination "d" give <dateDir>/s/d.log. splitFileKey reverses this
   * layout.
   */
  protected final File getLogFile(File dateDir)
  {
	// to get log file file by specifing the directory
    String filename = dateDir.getAbsolutePath() + File.separator + this.backupSetId + File.separator + this.destinationId + ".log";
    return new File(filename);
  }
  
  /**
   * For <...>/s/d.log this returns {"s", "d"}: the parent folder name first, then the base name.
   */
  protected static String[] splitFileKey(File file)
  {
	// the log file name without extension
    String key = RecordStore.getLogBaseName(file);
    
    // name of the parent folder
    String dateString = FileUtil.getFileName(file.getParentFile().getAbsolutePath());
    return new String[] { dateString, key };
  }
  
  public final String getBackupSetId()
  {
    return this.backupSetId;
  }
  
  public final String getDestinationId()
  {
    return this.destinationId;
  }
  
  public final String getJobId()
  {
    return this.jobId;
  }
  
  public final long getEndTime()
  {
    return this.endTime;
  }
}
