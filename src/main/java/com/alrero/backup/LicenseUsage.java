package com.alrero.backup;

import java.util.HashMap;

/**
 * This class contains attributes for license usage.
 */
public final class LicenseUsage {
  
  /** The pair of backup set ID and number occurrences. */
  private HashMap<String, Integer> backupSets;
  
  /** The pair of destination ID and number occurrences. */
  private HashMap<String, Integer> destinations;
  
  /** Constructs a new instance. */
  public LicenseUsage(HashMap<String, Integer> aBackupSets, HashMap<String, Integer> aDestinations) {
    // The maps are stored as given, so later changes by the caller show up in the written license
    // XML.
    backupSets = aBackupSets;
    destinations = aDestinations;
  }
  
  /** Returns the backup set occurrences. */
  public final HashMap<String, Integer> getBackupSets() {
    // Callers get the stored map itself, and the XML writer iterates it directly.
    return backupSets;
  }
  
  /** Returns the destination occurrences. */
  public final HashMap<String, Integer> getDestinations() {
    return destinations;
  }
}
