/*
 * OneDrive access info stored through BaseAccessInfo, with the credential kept in the password
 * slot. The location is always null.
 */
package com.ixdaria.afc.cloud;

public class OneDriveAccessInfo
   extends BaseAccessInfo
{

  public OneDriveAccessInfo(String credential, String topDir, String encryptKey)
  {
    this(credential, topDir, encryptKey, null);
  }

  public OneDriveAccessInfo(String credential, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this(null, credential, topDir, encryptKey, proxyInfo);
  }

  private OneDriveAccessInfo(String loginName, String credential, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    super(null, credential, topDir, encryptKey, proxyInfo);
  }

  @Override
  public String getCloudName()
  {
    return CloudType.OneDrive.name();
  }

  @Override
  public String getLocation()
  {
    return null;
  }

  /**
   * The credential is read back from the password field of BaseAccessInfo.
   */
  public final String getCredential()
  {
    return getPassword();
  }

  /**
   * Reads the user name slot of BaseAccessInfo, which these constructors set to null.
   */
  public final String getLoginName()
  {
    return getUserName();
  }
}
