/*
 * Home edition: a Lite subclass that offers only the file backup type and turns off advanced
 * backup, scheduling and reporting. It has its own names, code "cbh" and default colours. Its
 * final methods also fix this behaviour for FreeEdition.
 */
package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;

import java.awt.Color;

public class HomeEdition extends LiteEdition
{
  public static final Color DEFAULT_LOGO_COLOR = BackupSetActions.parseColor("37B34A");
  
  public static final Color DEFAULT_MAIN_BACKGROUND_COLOR = BackupSetActions.parseColor("004F26");
  
  /**
   * With only the file type here, isSupportedProfileName accepts only that type's key.
   */
  private static final com.ixdaria.obc.core.profile.MessageItem[] backupSets = { BackupSet.fileType };
  
  public String getLocalizedName()
  {
    return selectByLanguage("Acme Backup Home", "\u300c\u793a\u4f8b\u5907\u4efd\u300d\u5bb6\u7528\u7248",
      "\u300c\u793a\u4f8b\u5099\u4efd\u300d\u5bb6\u7528\u7248");
  }
  
  public String getProductName()
  {
    return "Acme Backup Home";
  }
  
  public String getProductCode()
  {
    return "cbh";
  }
  
  /**
   * These are final, so FreeEdition shares Home's default colours.
   */
  protected final Color getDefaultLogoColor()
  {
    return DEFAULT_LOGO_COLOR;
  }
  
  protected final Color getDefaultMainBackgroundColor()
  {
    return DEFAULT_MAIN_BACKGROUND_COLOR;
  }
  
  /**
   * Returning false here also makes isFullEdition, isImportSupported, isConcurrentBackupSupported
   * and isPrePostCommandEnabled false for Home and Free.
   */
  public final boolean isAdvancedBackupEnabled()
  {
    return false;
  }
  
  public final boolean isSchedulingEnabled()
  {
    return false;
  }
  
  public final boolean isReportingEnabled()
  {
    return false;
  }
  
  public final com.ixdaria.obc.core.profile.MessageItem[] getBackupSets()
  {
    return backupSets;
  }
}
