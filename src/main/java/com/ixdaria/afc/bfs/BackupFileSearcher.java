package com.ixdaria.afc.bfs;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

public final class BackupFileSearcher
    implements BfsConfig
{
   /**
	* -Dcom.ixdaria.afc.bfs.BackupFileSearcher.info=true|false
	*/
   private static final String infoProperty  = System.getProperty("com.ixdaria.afc.bfs.BackupFileSearcher.info");
   private static final boolean infoEnabled  = "true".equalsIgnoreCase(infoProperty);
   /**
    * Unit separator character (U+001F); getMAPIFullPath turns each one into a backslash for
    * display.
    */
   static final String unitSeparator = new Character('\u001F').toString();

  /**
   * Get the MAPI folder path of a BackupFile instance.
   * 
   * @return the MAPI folder path for being displayed
   */
  static String getMAPIFullPath(BackupFile bf)
  {
		String fullPath = bf.getFullPath();
		
		// USER_TYPE folders are displayed by their display name
		if ("USER_TYPE".equals(bf.getExtType())) 
		{
			fullPath = bf.getDisplayName();
			if (fullPath==null || fullPath.length() == 0) 
			{
				fullPath = MAPINodes.getDisplayPath(bf.getFullPath());
			}
		}
		
		String displayPath;
		// A null or empty file name, as for a path with no name part, falls back to the whole
		// path.
		if ((displayPath = FileUtil.getFileName(fullPath)) == null || "".equals(displayPath)) 
		{
			displayPath = fullPath;
		}
    return StringUtil.replace(displayPath, unitSeparator, "\\");
  }

	/**
	* Inserts a space, parentheses and a colon into in-backup-job ids of at least 18 characters
	*/
	static String getInBackupJobAlias(String sInBackupJob)
	{
		StringBuffer sbInBackupJob = new StringBuffer(sInBackupJob);
		
		// Ids shorter than 18 characters are returned unchanged. A null id throws when the buffer
		// is built.
		if(sInBackupJob.length() < 18)
		{
			return sInBackupJob;
		}
		
		// The inserted space shifts the rest by one, so positions 11, 14 and 17 overwrite original
		// characters 10, 13 and 16. Example: "0123456789ABCDEFGH" becomes "0123456789 (BC:EF)".
		// Anything past the 18th character is dropped.
		sbInBackupJob.insert(10, ' ');
		sbInBackupJob.setCharAt(11, '(');
		sbInBackupJob.setCharAt(14, ':');
		sbInBackupJob.setCharAt(17, ')');
		
		return sbInBackupJob.substring(0, 18);
	}
}
