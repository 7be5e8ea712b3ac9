/*
 * Pro edition: it offers the widest list of backup set types, turns every feature switch on, and
 * is the one edition here flagged as trial, which turns remote sync off through Edition. It does
 * not override the license check, so Edition's default of true applies.
 */
package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;

import java.awt.Color;

public final class ProEdition
  extends Edition
{
  public static final Color DEFAULT_LOGO_COLOR = BackupSetActions.parseColor("0071BB");
  
  public static final Color DEFAULT_MAIN_BACKGROUND_COLOR = BackupSetActions.parseColor("1A5085");
  
  /**
   * These twelve types include all three types offered by Lite, and getBackupSets returns them in
   * this order.
   */
  private static final com.ixdaria.obc.core.profile.MessageItem[] backupSets = { BackupSet.fileType, BackupSet.PRO_FIRST_TYPE, BackupSet.LITE_FIRST_TYPE, BackupSet.PRO_SECOND_TYPE, BackupSet.PRO_THIRD_TYPE, BackupSet.PRO_FOURTH_TYPE, BackupSet.LITE_SECOND_TYPE, BackupSet.PRO_FIFTH_TYPE, BackupSet.PRO_SIXTH_TYPE, BackupSet.PRO_SEVENTH_TYPE, BackupSet.PRO_EIGHTH_TYPE, BackupSet.PRO_NINTH_TYPE };
  
  /**
   * Being static, this gives the Pro name without an instance; getLocalizedName delegates to it.
   */
  public static String getProLocalizedName()
  {
    return selectByLanguage("Acme Backup Pro", "\u300c\u793a\u4f8b\u5907\u4efd\u300d\u4e13\u4e1a\u7248",
      "\u300c\u793a\u4f8b\u5099\u4efd\u300d\u5c08\u696d\u7248");
  }
  
  public final String getLocalizedName()
  {
    return getProLocalizedName();
  }
  
  public final String getProductName()
  {
    return "Acme Backup Pro";
  }
  
  public final String getProductCode()
  {
    return "cbp";
  }
  
  protected final Color getDefaultLogoColor()
  {
    return DEFAULT_LOGO_COLOR;
  }
  
  protected final Color getDefaultMainBackgroundColor()
  {
    return DEFAULT_MAIN_BACKGROUND_COLOR;
  }
  
  public final boolean isAdvancedBackupEnabled()
  {
    return true;
  }
  
  /**
   * Returning true makes isRemoteSyncEnabled return false for Pro.
   */
  public final boolean isTrialEdition()
  {
    return true;
  }
  
  public final boolean isSchedulingEnabled()
  {
    return true;
  }
  
  public final boolean isReportingEnabled()
  {
    return true;
  }
  
  public final com.ixdaria.obc.core.profile.MessageItem[] getBackupSets()
  {
    return backupSets;
  }
}
