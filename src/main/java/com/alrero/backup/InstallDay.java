/*
 * Holds no state; the constructor accepts a day code and stores nothing.
 */
package com.alrero.backup;

public final class InstallDay {
  public InstallDay(int d) {

  }
}
