package com.ixdaria.afc.cloud;

/**
 * Access info for NTT cloud storage.
 */
public final class NttAccessInfo extends SslAccessInfo
{
  // ## public method(s) ##
  
  @Override
  public final String getCloudName()
  {
    return CloudType.NTT.name();
  }

  /**
   * Returns false whatever the superclass holds.
   */
  @Override
  public final boolean isSslRequired()
  {
    return false;
  }

}
