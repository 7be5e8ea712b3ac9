/*
 * Wraps native COM setup and teardown for the calling thread, behind a per-thread state flag.
 * initialize skips initCOM when the flag is 1, uninitialize skips termCOM when it is 0, and good
 * reports whether it is 1.
 */
package com.ixdaria.afc.jcom;

public class IJCom$Impl
  implements IJCom
{
  private static IJCom$Impl$COMImplThreadLocal threadState = new IJCom$Impl$COMImplThreadLocal((byte) 0);

  private native void initCOM(int dwCoInit);

  private native void termCOM();

  /**
   * The no-argument forms pass 2 as dwCoInit.
   */
  public IJCom$Impl()
  {
    this(2);
  }

  public IJCom$Impl(int dwCoInit)
  {
    initialize(dwCoInit);
  }

  public void initialize()
  {
    initialize(2);
  }

  public void initialize(int dwCoInit)
  {
    if (1 == ((Integer)threadState.get()).intValue())
      return;

    initCOM(dwCoInit);
  }

  public void uninitialize()
  {
    if (0 == ((Integer)threadState.get()).intValue())
      return;

    termCOM();
  }

  public boolean good()
  {
    if (1 == ((Integer)threadState.get()).intValue())
    {
      return true;
    }
    return false;
  }

  /**
   * finalize runs on the finalizer thread, so the flag uninitialize reads is that thread's, not
   * the creating thread's.
   */
  protected void finalize()
  {
    uninitialize();
  }

  private static void setThreadLocal(int state)
  {
    threadState.set(new Integer(state));
  }

  private static int getThreadLocal()
  {
    return ((Integer)threadState.get()).intValue();
  }
}
