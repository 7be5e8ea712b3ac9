/*
 * Loads the VDDK native libraries once per JVM from an X64 or X86 subfolder of java.library.path
 * chosen by JVM bitness, and exposes the library functions as native methods keyed by long
 * handles. createVddkHandle hands the native side the names of callbackLog and callbackError;
 * those methods route text to a VddkCallbacks or to standard output, and every error message is
 * also queued until popErrMsg drains it.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.Environment;

import java.io.File;
import java.util.ArrayList;

public class VddkLibNative {
  /**
   * Both are loaded in this order, vixDiskLib first, from the same directory.
   */
  private static final String[] libraryNames = { "vixDiskLib", "VddkJNI"};
  private VddkCallbacks callbacks;
  private ArrayList<String> errorMessages;
  private boolean logErrors;
  /**
   * Static, so loading happens at most once per JVM however many instances exist; set only after
   * every name has loaded, so a failed load is retried by the next constructor.
   */
  private static boolean loaded = false;

  /**
   * Falls back to the absolute path when canonicalisation throws, so a path string is always
   * returned.
   */
  public static String getPath(File dir) {
    String path;
    try {
      path = dir.getCanonicalPath();
    }
    catch (Exception e) {
      path = dir.getAbsolutePath();
    }
    return path;
  }

  /**
   * Example: java.library.path /opt/a:/opt/b on a 64-bit JVM checks /opt/a/X64 and then
   * /opt/b/X64, returning the first that exists in canonical form. The separator follows
   * Environment.isWindows, and with no match it throws, so it never returns null.
   */
  public static String getLibraryPath() throws VddkException {
    String pathSeparator = Environment.isWindows ? ";" : ":";
    String folderSeparator = File.separator;
    // Get the Java library path
    String rawPath = System.getProperty("java.library.path");
    // Split to directories
    String[] rawPaths = StringUtil.tokenize(rawPath, pathSeparator);
    // Look for the "X64" or "X86" subfolder of each library path entry
    String suffix = (Environment.is64Bit) ? folderSeparator + "X64" : folderSeparator + "X86";
    File file;
    if (rawPaths != null) {
      for (String p : rawPaths) {
        file = new File(p + suffix);
        if (file.exists()) {
          return getPath(file);
        }
      }
    }
    throw new VddkException("Cannot find defined library path");
  }

  private synchronized void loadNativeLibraries() throws VddkException {
    if (!loaded) {
      String libPath = getLibraryPath();
      String l;
      for (String name : libraryNames) {
        if (libPath != null) {
          // System.mapLibraryName adds the platform prefix and suffix, e.g. libvixDiskLib.so on
          // Linux or vixDiskLib.dll on Windows, because System.load needs the full file name.
          l = libPath + File.separator + System.mapLibraryName(name);
          System.load(l);
        }
        else {
          System.loadLibrary(name);
        }
      }
      loaded = true;
    }
  }

  /**
   * Loading runs in the constructor, so an instance never exists without the libraries; a missing
   * folder surfaces as VddkException and an unloadable file as UnsatisfiedLinkError from
   * System.load.
   */
  public VddkLibNative() throws VddkException {
    this.callbacks = null;
    this.logErrors = false;
    this.errorMessages = new ArrayList<>();
    loadNativeLibraries();
  }

  @Override
  public String toString() {
    return getName();
  }

  public static String getName() {
    return "vddkLib";
  }

  public void setCallbacks(VddkCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * Without callbacks the line goes to standard output, prefixed with vddkLib.
   */
  public void callbackLog(String message) {
    if (this.callbacks != null) {
      this.callbacks.onLog(message);
    }
    else {
      System.out.println(VddkLibNative.getName() + " " + message);
    }
  }

  /**
   * Every message is queued for popErrMsg; logErrors only decides whether it is also reported at
   * once.
   */
  public void callbackError(String message) {
    if (this.logErrors) {
      if (this.callbacks != null) {
        this.callbacks.onError(message);
      }
      else {
        System.out.println(VddkLibNative.getName() + " Error: " + message);
      }
    }
    this.errorMessages.add(message);
  }

  /**
   * Returns queued messages oldest first and empties the queue; null, not an empty array, when
   * nothing is queued.
   */
  public String[] popErrMsg() {
    String[] errs = null;
    if (this.errorMessages != null && this.errorMessages.size() > 0) {
      errs = this.errorMessages.toArray(new String[this.errorMessages.size()]);
      this.errorMessages.clear();
    }
    return errs;
  }

  /**
   * The strings are the names of this class's callbackLog and callbackError methods; log stays
   * null when logCallback is false. logErrors is stored for later callbackError calls.
   */
  public long createVddkHandle(boolean logCallback, boolean logErrors) {
    String log = null;
    if (logCallback) {
      log = "callbackLog";
    }
    this.logErrors = logErrors;
    return createVddkHandle(log, "callbackError");
  }

  public native ArrayList<String> getVddkDiskTypes();

  public native ArrayList<String> getVddkAdapterTypes();

  public native ArrayList<String> getVddkCredTypes();

  public native ArrayList<String> getVddkDiskOpenTypes();

  public native String getLibVersion();

  /**
   * Reached only through the public overload, which supplies the callback names.
   */
  private native long createVddkHandle(String log, String err);

  public native void deleteVddkHandle(long vddkHandle);

  public native long createCnxParams(long vddkHandle, String host, String userName, String password, String thumbPrint, String moref, int port, String sslParam);

  public native void deleteCnxParams(long vddkHandle, long cnxHandle);

  public native boolean initial(long vddkHandle, int majorApiVer, int minorApiVer, String libPath, String tmpDirectory);

  public native void deinitial(long vddkHandle);

  public native boolean connect(long vddkHandle, long cnxHandle, boolean readOnly, boolean mountOnly, String vixOption, String vixCookie);

  public native void disconnect(long cnxHandle);

  public native long createDiskHandle(long vddkHandle, String diskPath, String[] flags);

  public native void deleteDiskHandle(long diskHandle);

  public native boolean doPrepareAccess(long vddkHandle, long cnxHandle, String sslParam, boolean mountOnly);

  public native boolean doEndAccess(long vddkHandle, long cnxHandle, String sslParam, boolean mountOnly);

  /**
   * writeDiskMetaData splits each key and value entry on this separator.
   */
  public native String getDataSeparator(long vddkHandle);

  public native ArrayList<String> doGetDiskInfo(long vddkHandle, long diskHandle);

  public native ArrayList<String> doGetMetaData(long vddkHandle, long diskHandle);

  public native String doReadMetaData(long vddkHandle, long diskHandle, String key);

  public native boolean doWriteMetaData(long vddkHandle, long diskHandle, String key, String data);

  public native long getSectorSize(long vddkHandle, long diskHandle);

  public native byte[] doReadSector(long vddkHandle, long diskHandle, long sectorIndex, long sectorCount);

  public native boolean doWriteSector(long vddkHandle, long diskHandle, long sectorIndex, long sectorCount, byte[] sectorData);

  public native boolean doUnlink(long vddkHandle, long cnxHandle, String diskPath);

  /**
   * VddkSession treats a return of 0 as success; getenv reads the same process environment from
   * native code.
   */
  public native int putenv(String keyValue);

  public native String getenv(String key);
}
