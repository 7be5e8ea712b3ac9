/*
 * Base for the product editions. forCode picks a subclass from a product code, and subclasses
 * supply names, code, default colours, backup set types and the basic feature switches. The base
 * builds the server and restore base paths from the product code, derives every per-application
 * backup path from the server base, and builds the restore URL. It also derives dependent
 * capabilities (remote sync, concurrent backup, pre/post commands, full edition, import) from the
 * subclass switches. Colours come from the override fields when set, otherwise from the subclass
 * default.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.LocalizedResources;

import java.awt.Color;
import java.io.File;

public abstract class Edition
{
  /**
   * Removing every space from the spaced literal gives the joined three letters.
   */
  public static final String obcName = StringUtil.replace(" o b c ", " ", "");
  
  /**
   * This is assigned in the static block from the line.separator system property.
   */
  public static final String lineSeparator;
  
  protected Color logoColor = null;
  
  protected Color mainBackgroundColor = null;
  
  /**
   * Matching is exact and case-sensitive. For example, "cbl" gives LiteEdition, while null or any
   * other code, including Home's own "cbh", gives HomeEdition.
   */
  public static Edition forCode(String code)
  {
    if ("cbp".equals(code)) return new ProEdition();
    if ("cbl".equals(code)) return new LiteEdition();
    if ("cbf".equals(code)) return new FreeEdition();
    return new HomeEdition();
  }
  
  protected abstract Color getDefaultLogoColor();
  
  /**
   * A non-null override wins; otherwise the subclass default is returned.
   */
  public final Color getLogoColor()
  {
    if (logoColor != null) return logoColor;
    return getDefaultLogoColor();
  }
  
  protected abstract Color getDefaultMainBackgroundColor();
  
  public final Color getMainBackgroundColor()
  {
    if (mainBackgroundColor != null) return mainBackgroundColor;
    return getDefaultMainBackgroundColor();
  }
  
  /**
   * "en" and every language other than zh_CN and zh_TW return the English text; the outer test
   * only skips the two Chinese comparisons.
   */
  protected static String selectByLanguage(String english, String simplifiedChinese, String traditionalChinese)
  {
    String currentLanguage = LocalizedResources.getLanguage();
    
    if (!"en".equals(currentLanguage)) {
      if ("zh_CN".equals(currentLanguage)) return simplifiedChinese;
      if ("zh_TW".equals(currentLanguage)) return traditionalChinese;
    }
    return english;
  }
  

  public abstract String getLocalizedName();
  

  public abstract String getProductName();
  

  public abstract String getProductCode();
  

  /**
   * For example, product code "cbl" gives "/obs/cbl1/", and each per-application path below
   * appends one folder to this.
   */
  public final String getObsBasePath()
  {
    return new StringBuffer("/obs/").append(getProductCode()).append("1/").toString();
  }
  
  public final String getRestoreBasePath()
  {
    // For example, product code "cbp" gives "/obs/restore/cbp1/".
    return 


      new StringBuffer("/obs/restore/").append(getProductCode()).append("1/").toString();
  }
  
  /**
   * URL of the restore service of this edition: the product's web host and the restore base path.
   */
  public final String getServerUrl()
  {
    // The restore base path is passed with no suffix, so nothing is inserted before the path.
    return ProjectInfo.getWebConstant().buildUrl(getRestoreBasePath(), null);
  }
  
  // Unknown application types fall back to the file path.
  public final String getPathForAppType(String sAppType)
  {
    // Type names are compared exactly and case-sensitively. For example, for Lite, "MySQL" gives
    // "/obs/cbl1/mysql/".
    if ("FILE".equals(sAppType)) { return getFilePath();
    }
    
    if ("Lotus Domino".equals(sAppType)) return getDominoPath();
    if ("Lotus Notes".equals(sAppType)) return getNotesPath();
    if ("Microsoft Exchange Server".equals(sAppType)) return getMsExchangePath();
    if ("Microsoft Exchange Mail (MAPI)".equals(sAppType)) return getMapiMailPath();
    if ("Microsoft SQL Server".equals(sAppType)) return getMssqlPath();
    if ("Microsoft Windows Virtualization".equals(sAppType)) return getHyperVPath();
    if ("Microsoft Windows System Backup".equals(sAppType)) return getWinServer2008Path();
    if ("MySQL".equals(sAppType)) return getMysqlPath();
    if ("Oracle Database Server".equals(sAppType)) { return getOracleDbPath();
    }
    
    if ("ShadowProtect Bare Metal".equals(sAppType)) return getShadowProtectPath();
    if ("System State".equals(sAppType)) return getSystemStatePath();
    if ("VMware Virtualization".equals(sAppType)) { return getVmwarePath();
    }
    
    return getFilePath();
  }
  

  public final String getFilePath()
  {
    return new StringBuffer().append(getObsBasePath()).append("file/").toString();
  }
  
  public final String getMssqlPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("mssql/").toString();
  }
  
  public final String getMsExchangePath()
  {
    return new StringBuffer().append(getObsBasePath()).append("msexchange/").toString();
  }
  
  public final String getOracleDbPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("oracledb/").toString();
  }
  
  public final String getNotesPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("notes/").toString();
  }
  
  public final String getDominoPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("domino/").toString();
  }
  
  public final String getMysqlPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("mysql/").toString();
  }
  
  public final String getSystemStatePath()
  {
    return new StringBuffer().append(getObsBasePath()).append("systemstate/").toString();
  }
  
  public final String getShadowProtectPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("shadowProtectBareMetal/").toString();
  }
  
  /**
   * Used for the "Microsoft Windows System Backup" type.
   */
  public final String getWinServer2008Path()
  {
    return new StringBuffer().append(getObsBasePath()).append("winServer2008BareMetal/").toString();
  }
  

  public final String getMapiMailPath()
  {
    return new StringBuffer().append(getObsBasePath()).append("mapimail/").toString();
  }
  
  public final String getHyperVPath()
  {
    // The Hyper-V type ("Microsoft Windows Virtualization") maps to the "msvm/" folder.
    return new StringBuffer().append(getObsBasePath()).append("msvm/").toString();
  }
  
  public final String getVmwarePath()
  {
    return new StringBuffer().append(getObsBasePath()).append("vmware/").toString();
  }
  


  public abstract boolean isAdvancedBackupEnabled();
  

  public abstract boolean isTrialEdition();
  

  public abstract boolean isSchedulingEnabled();
  

  public abstract boolean isReportingEnabled();
  

  public abstract com.ixdaria.obc.core.profile.MessageItem[] getBackupSets();
  

  public final boolean isSupportedProfileName(String name)
  {
    // The name is trimmed before comparing, so " X " matches key "X"; null, empty and blank names
    // are rejected.
    if ((name == null) || ("".equals(name = name.trim()))) return false;
    com.ixdaria.obc.core.profile.MessageItem[] items = getBackupSets();
    // A null or empty type list from the subclass means no name is supported. Otherwise a name
    // matches only an item key exactly.
    if ((items != null) && (items.length > 0))
      for (com.ixdaria.obc.core.profile.MessageItem item : items)
      {


        if (name.equals(item.getKey())) { return true;
        }
      }
    return false;
  }
  
  /**
   * This is the default; Lite and Free override it.
   */
  public boolean isLicenseCheckEnabled() {
    return true;
  }

  /**
   * The profile and logs are copied to the destinations only outside trial mode.
   */
  public boolean isRemoteSyncEnabled() {
    // Among these editions, only Pro reports trial, so this is false for Pro and true for Lite,
    // Home and Free.
    return !isTrialEdition();
  }

  /**
   * Several destinations are backed up at once only where advanced backup is enabled.
   */
  public boolean isConcurrentBackupSupported() {
    return isAdvancedBackupEnabled();
  }

  /**
   * Pre- and post-backup commands run only where advanced backup is enabled.
   */
  public boolean isPrePostCommandEnabled() {
    return isAdvancedBackupEnabled();
  }
  



  static
  {
    // These paths are built but never kept.
    new StringBuffer("log").append(File.separator).append("activity.log");
    new StringBuffer("log").append(File.separator).append("error.log");
    new StringBuffer("config").append(File.separator).append("config.sys");
    new StringBuffer("config").append(File.separator).append("timetable.sys");
    String[] browserPaths = { "C:\\Program Files\\Plus!\\Microsoft Internet\\Iexplore.exe", "C:\\Program Files\\Internet Explorer\\Iexplore.exe", "C:\\Program Files\\Netscape\\Communicator\\Program\\netscape.exe" };
    
    lineSeparator = System.getProperty("line.separator");
  }

  /**
   * Pro and Lite are full editions (licence, email report, password lock); Home and Free are not.
   */
  public boolean isFullEdition() {
    return isAdvancedBackupEnabled();
  }

  /**
   * Settings are imported only in the full editions; Home and Free export them for an upgrade.
   */
  public boolean isImportSupported() {
    return isFullEdition();
  }

  /** Name of the folder the edition keeps its data in under a chosen drive or location. */
  public final String getDirName() {
    // This is the same string as getProductName, so changing a product name also changes its data
    // folder name.
    return getProductName();
  }
}
