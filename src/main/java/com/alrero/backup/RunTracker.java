/*
 * Tracks named runs under the tracker's own lock. runStart returns true only for the first call
 * while runCount is zero. runStop records distinct stop names and reports completion when there
 * are no start names or the stop count matches the start count. clearRun removes a name from both
 * lists. The state array is a slot that callers read and write, and the static helpers give
 * package code access to the private methods.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.DebugLog;

import java.util.ArrayList;

class RunTracker
{
  private ArrayList<String> startNames = new ArrayList();
  protected int runCount = 0;
  private ArrayList<String> stopNames = new ArrayList();
  private Object[] state = null;

  private RunTracker(ArrayList<String> paramArrayList) {
    if (paramArrayList != null) {
      this.startNames.addAll(paramArrayList);
    }
  }

  private static void removeIfPresent(ArrayList<String> paramArrayList, String paramString) { if (paramArrayList.contains(paramString)) {
      paramArrayList.remove(paramString);
    }
  }

  protected synchronized boolean runStart(String paramString1, String paramString2) { boolean bool = false;
    // The post-increment means only a call that sees zero returns true; nothing here lowers the
    // count, so later calls return false until a subclass resets it.
    if (this.runCount++ == 0) {
      bool = true;
      if (DebugLog.debugEnabled) {
        System.out.println(getClass().getName() + " [" + paramString2 + "] RunStart : " + paramString1);
      }
    }

    return bool;
  }

  private synchronized boolean runStop(String paramString1, String paramString2) { boolean bool = false;

    // A repeated stop from the same name is counted once.
    if (!this.stopNames.contains(paramString1)) {
      this.stopNames.add(paramString1);
    }

    // Finished only once every started name has reported its stop
    bool = this.startNames.isEmpty() || this.stopNames.size() == this.startNames.size();
    if (bool)
    {
      if (DebugLog.debugEnabled) {
        System.out.println(getClass().getName() + " [" + paramString2 + "] RunStop : " + paramString1);
      }
    }

    return bool;
  }

  /**
   * Once removed, the name is no longer awaited and its earlier stop no longer counts.
   */
  protected synchronized void clearRun(String paramString1, String paramString2) { removeIfPresent(this.stopNames, paramString1);
    removeIfPresent(this.startNames, paramString1);
  }

  private synchronized Object[] getState() { return this.state; }


  private synchronized void setState(Object[] paramArrayOfObject)
  {
    this.state = paramArrayOfObject;
  }

  RunTracker(ArrayList paramArrayList, byte paramByte) {
    this(paramArrayList);
  }

  /**
   * Lets package code reach the private runStop.
   */
  static boolean callRunStop(RunTracker paramRunTracker, String paramString1, String paramString2) {
    return paramRunTracker.runStop(paramString1, paramString2);
  }

  static Object[] getStateOf(RunTracker paramRunTracker) { return paramRunTracker.getState(); }

  static void setStateOf(RunTracker paramRunTracker, Object[] paramArrayOfObject)
  {
    paramRunTracker.setState(paramArrayOfObject);
  }

  /**
   * Only paramString1 is removed, from the list that is passed in.
   */
  static void removeEntry(ArrayList paramArrayList, String paramString1, String paramString2) { removeIfPresent(paramArrayList, paramString1);
  }
}
