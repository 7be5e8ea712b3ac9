/*
 * RunTracker variant that repeats in cycles over a rotation list. Once runCount reaches the
 * rotation size, runStart sets it back to zero, so the next start counts as first again. For
 * example, with two rotation names the third start returns true. With an empty rotation every
 * start returns true. clearRun also drops the name from the rotation.
 */
package com.alrero.backup;

import java.util.ArrayList;

final class RotatingRunTracker extends RunTracker
{
  private ArrayList<String> rotation = new ArrayList();

  private RotatingRunTracker(ArrayList<String> paramArrayList1, ArrayList<String> paramArrayList2) {
    super(paramArrayList1, (byte) 0);
    if (paramArrayList2 != null) {
      this.rotation.addAll(paramArrayList2);
    }
  }

  // Begin a new cycle once every rotation entry has been counted
  protected final synchronized boolean runStart(String paramString1, String paramString2) { if (this.runCount >= this.rotation.size()) {
      this.runCount = 0;
    }

    return super.runStart(paramString1, paramString2);
  }

  protected final synchronized void clearRun(String paramString1, String paramString2) {
    super.clearRun(paramString1, paramString2);
    RunTracker.removeEntry(this.rotation, paramString1, paramString2);
  }

  /**
   * Package-visible entry point; the byte argument only selects this constructor.
   */
  RotatingRunTracker(ArrayList paramArrayList1, ArrayList paramArrayList2, byte paramByte) {
    this(paramArrayList1, paramArrayList2);
  }
}
