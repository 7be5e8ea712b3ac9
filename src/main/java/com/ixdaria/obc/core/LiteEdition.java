/*
 * Lite edition: an Edition with advanced backup, scheduling and reporting on, no trial mode, and
 * three backup set types. Its license check depends on the platform. It is also the parent of
 * HomeEdition, which overrides its names, colours, types and feature switches.
 */
package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.Environment;
import com.alrero.backup.BackupSetActions;

import java.awt.Color;

public class LiteEdition
  extends Edition
{
  public static final Color DEFAULT_LOGO_COLOR = BackupSetActions.parseColor("EC1C24");
  
  public static final Color DEFAULT_MAIN_BACKGROUND_COLOR = BackupSetActions.parseColor("991122");
  
  /**
   * getBackupSets returns the types in this order.
   */
  private static final com.ixdaria.obc.core.profile.MessageItem[] backupSets = { BackupSet.fileType, BackupSet.LITE_FIRST_TYPE, BackupSet.LITE_SECOND_TYPE };
  
  /**
   * Being static, this gives the Lite name without an instance; getLocalizedName delegates to it.
   */
  public static String getLiteLocalizedName()
  {
    return selectByLanguage("Acme Backup Lite", "\u300c\u793a\u4f8b\u5907\u4efd\u300d\u7b80\u6613\u7248",
      "\u300c\u793a\u4f8b\u5099\u4efd\u300d\u7c21\u6613\u7248");
  }
  
  public String getLocalizedName()
  {
    return getLiteLocalizedName();
  }
  
  public String getProductName()
  {
    return "Acme Backup Lite";
  }
  
  public String getProductCode()
  {
    return "cbl";
  }
  
  protected Color getDefaultLogoColor()
  {
    return DEFAULT_LOGO_COLOR;
  }
  
  protected Color getDefaultMainBackgroundColor()
  {
    return DEFAULT_MAIN_BACKGROUND_COLOR;
  }
  
  public boolean isAdvancedBackupEnabled()
  {
    return true;
  }
  
  /**
   * This is final, so Home and Free are never trial editions and keep remote sync on.
   */
  public final boolean isTrialEdition()
  {
    return false;
  }
  
  public boolean isSchedulingEnabled()
  {
    return true;
  }
  
  public boolean isReportingEnabled()
  {
    return true;
  }
  
  public com.ixdaria.obc.core.profile.MessageItem[] getBackupSets()
  {
    return backupSets;
  }
  
  /**
   * On a Mac, or on Windows when registered, this defers to Edition's default of true. Other
   * platforms and unregistered Windows skip the check.
   */
  public boolean isLicenseCheckEnabled()
  {
    if (Environment.isMac)
    {
      return super.isLicenseCheckEnabled();
    }
    if (Environment.isWindows && Environment.isRegistered)
    {
      return super.isLicenseCheckEnabled();
    }
    return false;
  }
}
