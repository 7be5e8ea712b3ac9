/*
 * Reads the live update settings element, resolving the home and work directories and checking the
 * update, download and install children. load needs home-dir, work-dir, update, download and
 * install children, in that order. It throws SourceId or TargetId when one is missing or a value
 * is invalid, and sneakyThrow rethrows these unchanged. Only the two directories and the download
 * file path and name are stored; the other values are just checked.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileNotFoundException;

import org.jdom.Element;

/**
 * Live update settings: home and work directories, update, download and install options.
 */
public final class LiveUpdateSettings {
  private File homeDir;
  private File workDir;
  private String filePath = "";
  private String fileName = "";

  public final File getWorkDir() {
    return this.workDir;
  }

  /**
   * A null or empty name falls back to index.xml.
   */
  public final String getFileName() {
    if ((this.fileName == null) || ("".equals(this.fileName)))
      return "index.xml";
    return this.fileName;
  }

  /**
   * Stores the canonical form of the path and requires it to exist, otherwise throwing
   * FileNotFoundException.
   */
  public final void setHomeDir(String paramString) throws FileNotFoundException {
    try {
      this.homeDir = new File(paramString).getCanonicalFile();
    } catch (Exception localException) {
      throw new FileNotFoundException("Home Dir not found in system (Location: " + this.homeDir.getAbsolutePath() + ")");
    }
    if (!this.homeDir.exists()) {
      throw new FileNotFoundException("Home Dir not found in system (Location: " + this.homeDir.getAbsolutePath() + ")");
    }
  }

  /**
   * The path is resolved against homeDir, so setHomeDir must run first; load keeps that order.
   */
  public final void setWorkDir(String paramString) throws FileNotFoundException {
    try {
      this.workDir = new File(this.homeDir.getAbsoluteFile(), paramString).getCanonicalFile();
    } catch (Exception localException) {
      throw new FileNotFoundException("Work Dir not found in system (Location: " + this.workDir.getAbsolutePath() + ")");
    }
    if (!this.workDir.exists()) {
      throw new FileNotFoundException("Work Dir not found in system (Location: " + this.workDir.getAbsolutePath() + ")");
    }
  }

  public final void load(Element paramElement) {
    try {
      Element localElement = paramElement.getChild("home-dir");
      String str1;
      String str2;
      // A missing home-dir element throws SourceId; a missing path with no env throws TargetId.
      if (localElement == null) {
        throw new SourceId("<home-dir> tag not found");
      }
      str1 = localElement.getAttributeValue("env");
      str2 = localElement.getAttributeValue("path");
      // With env set and path absent, the directory is set from the system property.
      if ((str1 != null) && (str2 == null)) {
        String str3 = System.getProperty(str1);
        // env names a Java system property, so an unset property throws TargetId naming it.
        if (str3 == null) {
          throw new TargetId("[" + str1 + "] variable has not been set in system");
        }
        setHomeDir(str3);
      }
      else {
        // With both attributes present, path wins over env.
        if (str2 == null) {
          throw new TargetId("<home-dir> not set");
        }
        setHomeDir(str2);
      }

      localElement = paramElement.getChild("work-dir");
      if (localElement == null) {
        throw new SourceId("<work-dir> not found");
      }
      str1 = localElement.getAttributeValue("env");
      str2 = localElement.getAttributeValue("path");
      if ((str1 != null) && (str2 == null)) {
        String str3 = System.getProperty(str1);
        if (str3 == null) {
          throw new TargetId("[" + str1 + "] variable has not been set in system");
        }
        setWorkDir(str3);
      }
      else {
        if (str2 == null) {
          throw new SourceId("<work-dir> not set");
        }
        setWorkDir(str2);
      }

      localElement = paramElement.getChild("update");
      if (localElement == null) {
        throw new SourceId("<update> not found");
      }
      str2 = localElement.getAttributeValue("interval");
      // A non-numeric interval is ignored, not rejected.
      if (str2 != null) {
        try {
          Integer.parseInt(str2);
        }
        catch (NumberFormatException localNumberFormatException) {
        }
      }
      str2 = localElement.getAttributeValue("auto");
      if (str2 != null) {
        boolean bool2 = "false".equals(str2.toLowerCase());
      }
      str2 = localElement.getAttributeValue("show-gui");
      if (str2 != null) {
        boolean bool3 = "false".equals(str2.toLowerCase());
      }
      // Absent filepath and filename attributes default to obs/liveUpdate and index.xml.
      Element localObject2 = paramElement.getChild("download");
      if (localObject2 == null) {
        throw new SourceId("<download> not found");
      }
      this.filePath = ((Element)localObject2).getAttributeValue("filepath");
      if (this.filePath == null) {
        this.filePath = "obs/liveUpdate";
      }
      this.fileName = ((Element)localObject2).getAttributeValue("filename");
      if (this.fileName == null) {
        this.fileName = "index.xml";
      }
      str2 = ((Element)localObject2).getAttributeValue("auto");
      if (str2 != null) {
        boolean bool1 = "false".equals(str2.toLowerCase());
      }
      localElement = paramElement.getChild("install");
      if (localElement == null) {
        throw new SourceId("<install> not found");
      }
      // The date match is case-sensitive and maps day to 0 and Sunday through Saturday to 1
      // through 7, so "monday" gives 8, like an unknown value.
      str2 = localElement.getAttributeValue("date");
      if (str2 == null) {
        str2 = "Update";
      }
      try {
        // "Update" and any unknown value map to 8
        new InstallDay("day".equals(str2) ? 0 : "Sunday".equals(str2) ? 1 : "Monday".equals(str2) ? 2 : "Tuesday".equals(str2) ? 3 : "Wednesday".equals(str2) ? 4 : "Thursday".equals(str2) ? 5 : "Friday".equals(str2) ? 6 : "Saturday".equals(str2) ? 7 : 8);
      }
      catch (Exception localException) {
        throw new SourceId("<install date> not correct, please use valid values");
      }
      // Time defaults to 03:00. TimeOfDay.parse raises NumberFormatException for a missing colon
      // or a non-numeric part, which becomes SourceId. "12:" raises NoSuchElementException instead
      // and reaches the outer handler unmapped.
      str2 = localElement.getAttributeValue("time");
      if (str2 == null) {
        str2 = "03:00";
      }
      try {
        TimeOfDay.parse(str2);
      }
      catch (NumberFormatException localNumberFormatException1) {
        throw new SourceId("<install time> not correct, please use HH:MM format");
      }
      str2 = localElement.getAttributeValue("auto");
      if (str2 != null) {
        boolean bool6 = "false".equals(str2.toLowerCase());
      }
      // A missing or non-numeric retry is ignored, since parseInt(null) also throws
      // NumberFormatException and is caught.
      str2 = localElement.getAttributeValue("retry");
      try {
        Integer.parseInt(str2);
      }
      catch (Exception localException2) {
      }
    } catch (Throwable localThrowable) {
      throw sneakyThrow(localThrowable);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T {
    throw (T) paramThrowable;
  }
}
