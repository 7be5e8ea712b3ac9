/*
 * Initializing the interface sets seeded by running seed(), which builds a SecureRandom and a
 * SeedInitializer and then returns true.
 */
package com.alrero.backup;

import java.security.SecureRandom;

public interface RandomSeeder {
  public static boolean seeded = RandomSeeder.seed();

  public static boolean seed() {
    new SecureRandom(Long.toHexString(System.currentTimeMillis()).getBytes());
    new SeedInitializer();
    return true;
  }
}
