/*
 * OpenStack access info built on BaseAccessInfo, adding a tenant id and a region; the region also
 * serves as the location. The constructors chain to the full form, which passes the host, port,
 * credentials, SSL flag and certificates to the superclass.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class OpenStackAccessInfo
   extends BaseAccessInfo
{
  private String region;
  private String tenantId;

  public OpenStackAccessInfo(String hostName, int port, String userName, String password, String tenantId, String region, boolean useSsl, String topDir, String encryptKey)
  {
    // This constructor forwards the given port and useSsl, with no proxy.
    this(hostName, port, userName, password, tenantId, region, useSsl, topDir, encryptKey, null);
  }

  public OpenStackAccessInfo(String hostName, int port, String userName, String password, String tenantId, String region, boolean useSsl, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    // Supplies a new empty certificate list when none is given.
    this(hostName, port,  userName, password, tenantId, region, useSsl, topDir, encryptKey, proxyInfo, new ArrayList<X509Certificate>());
  }

  public OpenStackAccessInfo(String hostName, int port, String userName, String password, String tenantId, String region, boolean useSsl, String topDir, String encryptKey, ProxyInfo proxyInfo, ArrayList<X509Certificate> certs)
  {
    super(hostName, port, userName, password, useSsl, topDir, encryptKey, proxyInfo, certs);
    // The tenant id and region are set after super returns, because the superclass has no fields
    // for them.
    this.tenantId = tenantId;
    this.region = region;
  }

  public String getCloudName()
  {
    return CloudType.OpenStack.name();
  }

  public String getLocation()
  {
    return region;
  }
  
  public final String getRegion()
  {
    return region;
  }

  public final String getTenantId()
  {
    return tenantId;
  }
  
  /**
   * The tenant id is the only field in this class with a setter, so it can be replaced after
   * construction.
   */
  public final void setTenantId(String tenantId)
  {
    this.tenantId = tenantId;
  }
}
