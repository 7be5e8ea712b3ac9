package com.alrero.backup;

import com.ixdaria.afc.util.ComputerInfo;

/**
 * This class contains the information written into the license XML.
 */
public final class LicenseRecord {
  
  /** The computer information on the client computer. */
  private ComputerInfo computerInfo;
  
  /** The license usage information on the client computer. */
  private LicenseUsage usage;

  /** The license period of the license. */
  private String period;

  /** Constructs a license record. */
  public LicenseRecord(ComputerInfo aComputerInfo, LicenseUsage aUsage, String aPeriod) {
    // All three values are kept as given; the XML writer reads the period and both usage maps from
    // here.
    computerInfo = aComputerInfo;
    usage = aUsage;
    period = aPeriod;
  }
  
  /** Returns the computer information. */
  public final ComputerInfo getComputerInfo() {
    // The XML writer reads every encrypted client value in the clients section from this object.
    return computerInfo;
  }
  
  /** Returns the license usage information. */
  public final LicenseUsage getUsage() {
    return usage;
  }
  
  /** Returns the license period. */
  public final String getPeriod() {
    return period;
  }
}
