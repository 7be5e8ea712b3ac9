/*
 * Wraps one native VDDK library instance. openVddkSession builds the session, which loads the
 * libraries and adjusts the library search variable, then creates and initialises the native
 * handle; handle stays 0 unless that succeeds. openConnection yields a VddkConnection, openDisk a
 * disk handle on it, and sector I/O and metadata go through that disk handle plus the session
 * handle. Instance methods mostly return 0, null or false on a zero handle, while getData,
 * sendData and the sector-size helpers throw VddkException2. The static helpers throw for a null
 * session or zero disk handle.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.Environment;
import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;

public class VddkSession {
  /**
   * Package-visible so openVddkSession and the static helpers reach the native wrapper and handle
   * directly.
   */
  VddkLibNative lib;
  /**
   * Native library handle; 0 means not created or already released, and methods check it before
   * native calls.
   */
  long handle = 0L;
  private boolean ready = false;
  /**
   * Gates the environment log lines in configureLibraryPath and the output of logMessage.
   */
  private boolean logEnabled = false;
  /**
   * Used by remove; openConnection does not store its result here, so callers must call
   * setCurrentConnection.
   */
  private VddkConnection currentConnection = null;

  public VddkSession(VddkCallbacks cb, boolean logEnabled) throws VddkException {
    this.logEnabled = logEnabled;
    this.lib = new VddkLibNative();
    // Set before configureLibraryPath so its log lines reach cb rather than standard output.
    this.lib.setCallbacks(cb);
    configureLibraryPath();
  }

  /**
   * Returns the oldest queued error and discards the rest, since popErrMsg empties the whole
   * queue; null when none is queued.
   */
  public final String getLastError() {
    String err = null;
    String[] errs = this.lib.popErrMsg();
    if (errs != null && errs.length > 0) {
      err = errs[0];
    }
    return err;
  }

  private void configureLibraryPath() throws VddkException {
    String ldLibPath = Environment.isWindows ? "PATH" : "LD_LIBRARY_PATH";
    // Only Windows looks up the library directory; elsewhere vddk is null and only the logging
    // below runs.
    String vddk = Environment.isWindows ? VddkLibNative.getLibraryPath() : null;
    if (vddk != null && !"".equals(vddk)) {
      String currPath = this.lib.getenv(ldLibPath);
      if (currPath != null && !"".equals(currPath)) {
        String pathSeparator = Environment.isWindows ? ";" : ":";
        String[] currPaths = StringUtil.tokenize(currPath, pathSeparator);
        if (currPaths != null) {
          for (String c : currPaths) {
            File f = new File(c);
            String p = VddkLibNative.getPath(f);
            // Both sides are canonical paths compared case-insensitively, so a PATH entry
            // differing only in letter case counts as present and nothing is added.
            if (vddk.compareToIgnoreCase(p) == 0) {
              vddk = null;
              break;
            }
          }
          if (vddk != null) {
            // Example: found C:\vddk\X64 with PATH C:\Windows gives C:\vddk\X64;C:\Windows, so the
            // library folder is searched first. An empty or unset PATH skips this and the folder
            // alone becomes the value.
            vddk = vddk + pathSeparator + currPath;
          }
        }
      }
      if (vddk != null && !"".equals(vddk)) {
        // Set through the native putenv so the native side sees the change; a return of 0 is
        // logged as done.
        int ret = this.lib.putenv(ldLibPath + "=" + vddk);
        if (this.logEnabled) {
          if (ret == 0) {
            this.lib.callbackLog("[VddkLib] set OS \"" + ldLibPath + "\" done");
          } else {
            this.lib.callbackLog("[VddkLib] set OS \"" + ldLibPath + "\" fail");
          }
        }
      }
    }
    if (this.logEnabled) {
      // Logs the JVM's view beside the native view; the map behind System.getenv is read at JVM
      // startup and does not reflect the native putenv.
      this.lib.callbackLog("Java \"" + ldLibPath + "\" = " + System.getenv(ldLibPath));
      this.lib.callbackLog("  OS \"" + ldLibPath + "\" = " + this.lib.getenv(ldLibPath));
    }
  }

  /**
   * Resetting to 0 makes a second call do nothing and stops the other methods from using the
   * deleted handle.
   */
  public final void releaseHandle() {
    if (this.handle != 0L) {
      this.lib.deleteVddkHandle(this.handle);
      this.handle = 0L;
    }
  }

  /**
   * Returns null when the session has no handle, createCnxParams yields 0, connect fails or
   * anything throws; the finally block then releases whatever was created through closeConnection.
   * A success is not stored as the current connection.
   */
  public final VddkConnection openConnection(String serverName, String userName, String password, String thumbPrint, String mo_Ref, int port, String sslParam, String vixCookie) {
    VddkConnection cnx = new VddkConnection(this);
    boolean ok = false;
    try {
      if (this.handle != 0L) {
        closeConnection(cnx);
        // The moref, port and sslParam arguments are passed on to the connection parameters.
        cnx.cnxHandle = this.lib.createCnxParams(this.handle, serverName, userName, password, thumbPrint, mo_Ref, port, sslParam);
        if (cnx.cnxHandle != 0L) {
          if (vixCookie != null) {
            this.lib.doPrepareAccess(this.handle, cnx.cnxHandle, vixCookie, false);
            // Recorded right after the prepare call, whatever it returned, so closeConnection ends
            // the access even when connect fails.
            cnx.preparedPath = vixCookie;
          }
          // Connects with readOnly false, mountOnly true and no vix option or cookie.
          if (this.lib.connect(this.handle, cnx.cnxHandle, false, true, null, null)) {
            cnx.connected = true;
            ok = true;
          }
        }
      }
    } finally {
      if (!ok)
        closeConnection(cnx);
    }
    return ok ? cnx : null;
  }

  /**
   * Tears down in reverse order of setup: disconnect, end prepared access, delete parameters. Each
   * step clears its field, so a repeated call, or the call on a fresh connection inside
   * openConnection, does nothing. With a zero session handle nothing is released.
   */
  public final void closeConnection(VddkConnection cnx) {
    if (cnx != null && this.handle != 0L) {
      if (cnx.connected) {
        this.lib.disconnect(this.handle);
        cnx.connected = false;
      }
      if (cnx.preparedPath != null) {
        this.lib.doEndAccess(this.handle, cnx.cnxHandle, cnx.preparedPath, false);
        cnx.preparedPath = null;
      }
      if (cnx.cnxHandle != 0L) {
        this.lib.deleteCnxParams(this.handle, cnx.cnxHandle);
        cnx.cnxHandle = 0L;
      }
    }
  }

  public final VddkConnection getCurrentConnection() {
    return this.currentConnection;
  }

  public final void setCurrentConnection(VddkConnection connection) {
    this.currentConnection = connection;
  }

  /**
   * Returns 0 without a session handle or a connected connection; readOnly adds the read-only open
   * flag, otherwise flags is null.
   */
  public final long openDisk(VddkConnection cnx, String diskPath, boolean readOnly) {
    long diskHandle = 0L;
    if (this.handle != 0L &&
      cnx != null && cnx.connected) {
      String[] flags = readOnly ? new String[] {"VIXDISKLIB_FLAG_OPEN_READ_ONLY"} : null;
      diskHandle = this.lib.createDiskHandle(this.handle, diskPath, flags);
    }
    return diskHandle;
  }

  /**
   * Does nothing when either handle is 0.
   */
  public final void closeDisk(long diskHandle) {
    if (this.handle != 0L &&
      diskHandle != 0L)
      this.lib.deleteDiskHandle(diskHandle);
  }

  /**
   * null when either handle is 0; otherwise the native list as returned.
   */
  public final ArrayList<String> getDiskMetaData(long diskHandle) {
    if (this.handle != 0L &&
      diskHandle != 0L)
      return this.lib.doGetMetaData(this.handle, diskHandle);
    return null;
  }

  /**
   * Rounds up: 1000 bytes at 512 bytes per sector is 1 sector with 488 left over, so 2. A
   * non-positive capacity or zero handle gives 0.
   */
  public final long getSectorCount(long diskHandle, long capacityBytes) {
    if (this.handle != 0L &&
      diskHandle != 0L && capacityBytes > 0L) {
      long bytesPerSector = this.lib.getSectorSize(this.handle, diskHandle);
      long sectorCount = capacityBytes / bytesPerSector;
      if (capacityBytes % bytesPerSector > 0L)
        sectorCount++;
      return sectorCount;
    }
    return 0L;
  }

  /**
   * 0 for a zero handle or non-positive count; e.g. 3 sectors of 512 bytes give 1536.
   */
  public final long sectorsToBytes(long diskHandle, long sectorCount) {
    if (this.handle != 0L &&
      diskHandle != 0L && sectorCount > 0L) {
      long bytesPerSector = this.lib.getSectorSize(this.handle, diskHandle);
      return sectorCount * bytesPerSector;
    }
    return 0L;
  }

  /**
   * The sector at which a byte offset of the disk starts.
   */
  public final long findDiskExtent(long diskHandle, Long byteOffset) {
    // Rounds down, e.g. offset 1000 at 512 bytes per sector is sector 1; a null byteOffset throws
    // NullPointerException on unboxing, and zero handles throw VddkException2 through sectorSize.
    return byteOffset.longValue() / sectorSize(diskHandle);
  }

  /**
   * The number of sectors a byte length takes, rounded up.
   */
  public final long findDiskLength(long diskHandle, Long byteLength) {
    // Unlike findDiskExtent this does not throw on zero handles; getSectorCount returns 0 then,
    // and for non-positive lengths.
    return getSectorCount(diskHandle, byteLength.longValue());
  }

  /**
   * The number of bytes a number of sectors holds.
   */
  public final long findBufferLength(long diskHandle, long sectorCount) {
    // Throws through sectorSize on zero handles, even when sectorCount is 0.
    return sectorCount * sectorSize(diskHandle);
  }

  public final byte[] getData(long diskHandle, long sectorIndex, long sectorCount) {
    if (this.handle == 0L || diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // The native result is returned unchanged.
    return this.lib.doReadSector(this.handle, diskHandle, sectorIndex, sectorCount);
  }

  public final void sendData(long diskHandle, long sectorIndex, long sectorCount, byte[] data) {
    // The order of the checks keeps doWriteSector from running with a zero handle, and a false
    // native result raises the same exception.
    if (this.handle == 0L || diskHandle == 0L || !this.lib.doWriteSector(this.handle, diskHandle, sectorIndex, sectorCount, data))
      throw new VddkException2("Fail to write data (VDDK)");
  }

  /**
   * Throws for zero handles so findDiskExtent and findBufferLength fail with an exception instead
   * of making a native call with a zero handle.
   */
  private long sectorSize(long diskHandle) {
    if (this.handle == 0L || diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    return this.lib.getSectorSize(this.handle, diskHandle);
  }

  @SneakyThrows
  public static VddkSession openVddkSession(VddkCallbacks callback, boolean logCallback, boolean logErrors, int serverMajorVer, int serverMinorVer, String vddkLocation, String vddkFolder, boolean logEnabled) {
    VddkSession session = null;
    String library = null;
    try {
      try {
        session = new VddkSession(callback, logEnabled);
      } catch (Throwable t) {
        // Rewraps any Throwable, errors included, as an Exception carrying only its message so the
        // outer catch handles it; the original cause is not kept.
        throw new Exception(t.getMessage());
      }
      // Read before initialisation so the failure text can include it; stays null when the
      // constructor failed.
      library = (session.lib != null) ? session.lib.getLibVersion() : null;
      if (logEnabled && callback != null)
        callback.onLog("initial VddkLib with server version: " + serverMajorVer + "." + serverMinorVer);
      if (session != null) {
        boolean ok = false;
        String tmpDirectory = vddkFolder;
        String libPath = null;
        int minorVer = serverMinorVer;
        int majorVer = serverMajorVer;
        boolean logError = logErrors;
        boolean logCallback1 = logCallback;
        // A new session's handle is still 0, so this release does nothing here.
        session.releaseHandle();
        session.handle = session.lib.createVddkHandle(logCallback1, logError);
        if (session.handle != 0L)
          ok = session.lib.initial(session.handle, majorVer, minorVer, libPath, tmpDirectory);
        if (!ok)
          session.releaseHandle();
        if (!ok) {
          if (logEnabled && callback != null)
            callback.onLog("initial VddkLib fail");
          // The message is the oldest error queued through callbackError, or null when none was
          // reported.
          throw new Exception(session.getLastError());
        }
      }
      // With a callback the version line was sent before initialisation; without one it is printed
      // after success, and only when logEnabled.
      if (callback == null)
        logMessage(session, "initial VddkLib with server version: " + serverMajorVer + "." + serverMinorVer);
    } catch (Exception e) {
      String err = "Fail to initialize VDDK library ";
      if (library != null && !"".equals(library))
        err = err + library + " ";
      err = err + "with server version " + serverMajorVer + "." + serverMinorVer;
      // Adds the install hint only on 32-bit Windows when the cause mentions .dll, matched
      // case-insensitively.
      if (Environment.isWindowsOs && !Environment.is64Bit && e.getMessage() != null && e.getMessage().toLowerCase().contains(".dll"))
        err = err + ". It is required to install vSphere client to run backup on 32-bit Windows";
      throw new VddkException2(err, e.getMessage());
    }
    return session;
  }

  /**
   * Deletes a virtual disk through the current connection of the session.
   */
  public static void remove(VddkSession session, String diskPath) {
    // Requires a session handle and a connected current connection set through
    // setCurrentConnection; any of these missing, or doUnlink returning false, throws with the
    // disk path in the message.
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    VddkConnection cnx = session.currentConnection;
    if (session.handle == 0L || cnx == null || !cnx.connected || !session.lib.doUnlink(session.handle, cnx.cnxHandle, diskPath))
      throw new VddkException2("Fail to remove disk (VDDK): " + diskPath);
  }

  public static void logMessage(VddkSession session, String message) {
    // Prints to standard output, not to the callbacks, and only for a session created with
    // logEnabled; a null session is ignored.
    if (session != null && session.logEnabled)
      System.out.println("[VddkLib]" + message);
  }

  public static void writeDiskMetaData(VddkSession session, long diskHandle, ArrayList<String> meta) throws VddkException2 {
    // Each entry must split on the native data separator into exactly a key and a value; entries
    // are written in list order, and the first bad or failed one throws, leaving earlier ones
    // written. A null list writes nothing.
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    if (meta != null) {
      String dataSepa = null;
      if (session.handle != 0L)
        dataSepa = session.lib.getDataSeparator(session.handle);
      for (String data : meta) {
        String[] keyData = StringUtil.tokenize(data, dataSepa);
        if (keyData != null && keyData.length == 2) {
          String key = keyData[0];
          data = keyData[1];
          boolean ok = (session.handle != 0L && diskHandle != 0L && session.lib.doWriteMetaData(session.handle, diskHandle, key, data));
          if (!ok)
            throw new VddkException2("Fail to write meta data (VDDK)");
          continue;
        }
        throw new VddkException2("Fail to write meta data (VDDK)");
      }
    }
  }

  static long toSectorIndex(VddkSession session, long diskHandle, long offset) throws VddkException2 {
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // Rounds down, e.g. offset 1536 at 512 bytes per sector gives 3; a negative offset or zero
    // session handle gives -1 rather than throwing.
    if (session.handle != 0L && diskHandle != 0L && offset >= 0L)
      return offset / session.lib.getSectorSize(session.handle, diskHandle);
    return -1L;
  }

  static long toSectorCount(VddkSession session, long diskHandle, long capacityBytes) throws VddkException2 {
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // Throws only for a null session or zero disk handle; other invalid input yields 0 from
    // getSectorCount.
    return session.getSectorCount(diskHandle, capacityBytes);
  }

  static byte[] readDiskSectors(VddkSession session, long diskHandle, long sectorIndex, long sectorCount) throws VddkException2 {
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // null when the session handle is 0, the index is negative or the count is not positive.
    if (session.handle != 0L && diskHandle != 0L && sectorIndex >= 0L && sectorCount > 0L)
      return session.lib.doReadSector(session.handle, diskHandle, sectorIndex, sectorCount);
    return null;
  }

  static long toByteCount(VddkSession session, long diskHandle, long sectorCount) throws VddkException2 {
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // 0 for a non-positive count or zero session handle.
    return session.sectorsToBytes(diskHandle, sectorCount);
  }

  static boolean writeDiskSector(VddkSession session, long diskHandle, long sectorIndex, long sectorCount, byte[] data) throws VddkException2 {
    if (session == null)
      throw new VddkException2("Fail to initialize library (VDDK)");
    if (diskHandle == 0L)
      throw new VddkException2("Fail to connect VM disk (VDDK)");
    // Invalid arguments, a null or short buffer and a failed native write all give false rather
    // than an exception.
    if (session.handle != 0L && diskHandle != 0L && sectorIndex >= 0L && sectorCount > 0L && data != null) {
      long bytesPerSector = session.lib.getSectorSize(session.handle, diskHandle);
      // The buffer must hold all requested sectors
      if (data.length >= sectorCount * bytesPerSector)
        return session.lib.doWriteSector(session.handle, diskHandle, sectorIndex, sectorCount, data);
    }
    return false;
  }
}
