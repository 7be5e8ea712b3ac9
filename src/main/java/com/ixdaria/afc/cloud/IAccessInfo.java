/*
 * Common contract for cloud access info, which also inherits CloudConstants.
 */
package com.ixdaria.afc.cloud;

public interface IAccessInfo
  extends
    CloudConstants
{
  String getCloudName();
  
  String getEncryptKey();
  
  String getTopDir();
  
  String getLocation();
  
  ProxyInfo getProxyInfo();
}
