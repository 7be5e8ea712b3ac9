/*
 * Native player control for Windows. The constructor checks the supported flag and the registry
 * for an installed player, then loads a 32- or 64-bit native library; isSupported is just whether
 * that library loaded. Once addNotify has a positive handle, the control registers itself as event
 * listener. The public methods reach native code only while the control is active, not disposed,
 * and the library is loaded. dispose removes the listener before the base class destroys the
 * control. initCOM and termCOM form a counted COM setup pair.
 */
package com.ixdaria.afc.jcom;

import com.ixdaria.ani.util.WindowsUtil;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.SystemInfo;

public class JComFlashPlayer extends JComAxControl
  implements IJComFlashEventListener
{
  /**
   * Fixed once in the static initializer from environment flags.
   */
  private static final boolean supported;
  /**
   * Shared by every instance and never reset, so after one successful load all players report
   * supported.
   */
  private static boolean libraryLoaded;
  /**
   * Returned by getNotSupportedMsg, so paint shows it; the constructor replaces it with link or
   * security error details.
   */
  private String startError = "JComFlashPlayer failed to start. Please update your Flash player and try again";
  /**
   * 0 means no event listener is registered.
   */
  private long listenerId = 0L;

  private IJCom com = null;

  /**
   * Counts initCOM calls not yet matched by termCOM.
   */
  private int comDepth = 0;

  private boolean disposed = false;

  private native long addFlashEventListenerN(long controlId, IJComFlashEventListener listener);

  private native void removeFlashEventListenerN(long controlId, long listenerHandle);

  private native void setVariableN(long controlId, String name, String value);

  private native void setUrlN(long controlId, String url);

  private native void playN(long controlId);

  protected native long createControl();

  protected native void destroyControl(long controlId);

  protected native void resizeControl(long controlId, int width, int height, int left, int top);

  public JComFlashPlayer()
  {
    // On other systems the library is never loaded, so the control stays unsupported and paint
    // shows startError.
    if (!Environment.isWindowsOs) {
      return;
    }
    try
    {
      if (!supported) {
        return;
      }
      if (!isFlashPlayerInstalled()) {
        System.err.println(this.startError);
        return;
      }
      loadNativeLibrary();
    }
    catch (UnsatisfiedLinkError e)
    {
      // Raised by System.loadLibrary when the native library cannot be found or linked;
      // libraryLoaded stays false.
      this.startError = ("[JComFlashPlayer.<init>] UnsatisfiedLinkError='" + e.getMessage() + "'");
      System.err.println(this.startError);
    }
    catch (SecurityException e)
    {
      this.startError = ("[JComFlashPlayer.<init>] SecurityException='" + e.getMessage() + "'");
      System.err.println(this.startError);
    }
  }

  /**
   * Synchronized so concurrent constructors load the library once; the flag is set only after
   * loadLibrary returns, so a failed load leaves it false and the next instance tries again.
   */
  private static synchronized void loadNativeLibrary()
  {
    if (!libraryLoaded)
    {
      // The suffix gives "JComFlashPlayer64" or "JComFlashPlayer32", chosen by the JVM's bitness.
      if (Environment.is64Bit)
        System.loadLibrary("JComFlashPlayer" + 64);
      else
        System.loadLibrary("JComFlashPlayer" + 32);
      libraryLoaded = true;
    }
  }

  public synchronized long addFlashEventListener(long controlId, IJComFlashEventListener listener)
  {
    // When any guard fails, -1 is returned in place of a native listener handle.
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return -1L;
    }
    return addFlashEventListenerN(controlId, listener);
  }

  public synchronized void removeFlashEventListener(long controlId, long listenerHandle)
  {
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return;
    }
    removeFlashEventListenerN(controlId, listenerHandle);
  }

  public synchronized void setVariable(String name, String value)
  {
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return;
    }
    setVariableN(this.controlHandle, name, value);
  }

  public synchronized void setUrl(String url)
  {
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return;
    }
    setUrlN(this.controlHandle, url);
  }

  public synchronized void play()
  {
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return;
    }
    playN(this.controlHandle);
  }

  public void initCOM()
  {
    // The first call creates IJCom$Impl, whose constructor initializes COM; later calls go through
    // initialize, which skips when this thread is already flagged. Each call adds one to comDepth.
    if (this.com == null)
      this.com = new IJCom$Impl();
    else
      this.com.initialize();
    this.comDepth += 1;
  }

  public void termCOM()
  {
    // Calls beyond the number of initCOM calls are ignored.
    if (this.comDepth <= 0) {
      return;
    }
    this.com.uninitialize();

    this.comDepth -= 1;
  }

  public String getNotSupportedMsg()
  {
    return this.startError;
  }

  public boolean isSupported()
  {
    return libraryLoaded;
  }

  public void addNotify()
  {
    super.addNotify();

    // super.addNotify has just tried to create the control, so the listener is added only when
    // that gave a positive handle.
    if ((!isActive()) || (this.disposed) || (!libraryLoaded)) {
      return;
    }
    this.listenerId = addFlashEventListener(this.controlHandle, this);
  }

  public synchronized void dispose()
  {
    if (this.disposed)
      return;
    // Set first so a second call returns at once.
    this.disposed = true;

    if (!libraryLoaded)
    {
      super.dispose();
      return;
    }

    // A control that never started has no native object, so there is nothing to remove or destroy.
    if (!isStartedOK())
      return;

    if (0L != this.listenerId)
    {
      // The native call is used directly because removeFlashEventListener would refuse now that
      // disposed is true.
      removeFlashEventListenerN(this.controlHandle, this.listenerId);
      this.listenerId = 0L;
    }
    super.dispose();
  }

  /**
   * The event callbacks do nothing here; subclasses can override them.
   */
  public void OnReadyStateChange(long state)
  {
  }

  public void OnProgress(long progress)
  {
  }

  public void FSCommand(String command, String args)
  {
  }

  public boolean isFlashPlayerInstalled()
  {
    // Off Windows the player is assumed present; on Windows a non-empty value in either registry
    // view counts as installed.
    if (SystemInfo.isWindows)
    {
      WindowsUtil util = new WindowsUtil();

      String nativeValue = util.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Macromedia\\FlashPlayer\\CurrentVersion", 0, 1);
      if ((nativeValue != null) && (!"".equals(nativeValue))) {
        return true;
      }

      // 512: look in the 32-bit registry view
      String wow32Value = util.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Macromedia\\FlashPlayer\\CurrentVersion", 512, 1);
      if ((wow32Value != null) && (!"".equals(wow32Value))) {
        return true;
      }
    }
    else
    {
      return true;
    }
    return false;
  }

  static
  {
    new StringBuilder("JComFlashPlayer not yet supported on ").append(Environment.osName).append(" (")
        .append(Environment.osVersion).append(")");
    // Requires native UI not to be disabled, a Windows OS, and an OS that is neither restricted
    // nor minimal.
    supported = (!EnvironmentFlags.noNativeUi) && (Environment.isWindowsOs) && (!Environment.isRestrictedOs) && (!Environment.isMinimalOs);
    libraryLoaded = false;
  }
}
