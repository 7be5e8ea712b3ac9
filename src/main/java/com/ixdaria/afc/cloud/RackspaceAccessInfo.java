/*
 * Rackspace access info expressed as OpenStack access info, with a fixed placeholder host and
 * tenant id, port 443 and SSL turned on.
 */
package com.ixdaria.afc.cloud;

final public class RackspaceAccessInfo
   extends OpenStackAccessInfo
{
  public RackspaceAccessInfo(String userName, String password, String topDir, String encryptKey, String region)
  {
    this(userName, password, topDir, encryptKey, region, null);
  }

  public RackspaceAccessInfo(String userName, String password, String topDir, String encryptKey, String region, ProxyInfo proxyInfo)
  {
    // The region given by the caller becomes the location.
    super("RACKSPACE_DUMMY_HOST_NAME", 443, userName, password, "RACKSPACE_DUMMY_TENANT_ID", region, true, topDir, encryptKey, proxyInfo);
  }

  @Override
  public final String getCloudName()
  {
    return CloudType.Rackspace.name();
  }

}
