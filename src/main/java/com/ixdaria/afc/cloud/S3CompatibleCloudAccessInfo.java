package com.ixdaria.afc.cloud;

/**
 * Access info of an S3 compatible storage at a host and port that the user gives.
 */
public final class S3CompatibleCloudAccessInfo
  extends S3CompatibleCloud
{
  public S3CompatibleCloudAccessInfo(String hostName, int port, String accessKeyId, String accessKeySecret, boolean useSsl, String topDir, String encryptKey, String location)
  {
    this(hostName, port, accessKeyId, accessKeySecret, useSsl, topDir, encryptKey, location, null);
  }

  public S3CompatibleCloudAccessInfo(String hostName, int port, String accessKeyId, String accessKeySecret, boolean useSsl, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    super(hostName, port, accessKeyId, accessKeySecret, useSsl, topDir, encryptKey, location, proxyInfo);
  }

  public final String getCloudName()
  {
    return CloudType.AWSCompatible.name();
  }

  public final String getHostName()
  {
    return getEndpoint();
  }

  public final boolean isUsingSsl()
  {
    return isSslRequired();
  }
}
