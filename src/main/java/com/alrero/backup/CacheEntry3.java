/*
 * Keeps a cached value under a name, with a hard expiry deadline set by setExpiry and a separate
 * idle deadline that starts only once; an empty or null name is replaced by the current time
 * formatted with VmConstants.DATE_FORMAT.
 */
package com.alrero.backup;

import java.util.Date;

public final class CacheEntry3
{
  public static long DEFAULT_TIMEOUT = 10000L;
  public static long LONG_TIMEOUT = 21600000L;

  private Object value = null;
  private String name = null;
  /**
   * Zero until setExpiry is called, so a new entry already counts as expired, because the current
   * time is at least zero.
   */
  private long expiresAt = 0L;
  /**
   * Zero means the idle timer has not started, and isIdle stays false until then.
   */
  private long idleExpiresAt = 0L;

  public CacheEntry3(Object value, String name) {
    this.value = value;
    if ((name == null) || ("".equals(name)))
      name = VmConstants.DATE_FORMAT.format(new Date());
    this.name = name;
  }

  public final Object getValue() {
    return this.value;
  }

  public final String getName() {
    return this.name;
  }

  public final void setExpiry(long timeout) {
    // Each call restarts the deadline from now; for example, DEFAULT_TIMEOUT expires the entry 10
    // seconds later.
    this.expiresAt = (System.currentTimeMillis() + timeout);
  }

  public final boolean isExpired() {
    if (System.currentTimeMillis() >= this.expiresAt) return true;
    return false;
  }

  // Only the first call starts the idle timer
  public final void startIdleTimer(long timeout) {
    if (this.idleExpiresAt > 0L) return;
    this.idleExpiresAt = (System.currentTimeMillis() + timeout);
  }

  public final boolean isIdle() {
    if ((this.idleExpiresAt > 0L) && (System.currentTimeMillis() >= this.idleExpiresAt)) return true;
    return false;
  }
}
