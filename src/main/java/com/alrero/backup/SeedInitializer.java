package com.alrero.backup;

import java.security.SecureRandom;

/**
 * Seeds a SecureRandom on a background daemon thread, so that the first secure random number the
 * program asks for later does not wait for the system's entropy.
 */
final class SeedInitializer implements Runnable {
  SeedInitializer() {
    Thread t = new Thread(this, "SeedInitializer");
    t.setDaemon(true);
    t.start();
  }

  public final void run() {
    new SecureRandom().nextBytes(new byte[20]);
  }
}
