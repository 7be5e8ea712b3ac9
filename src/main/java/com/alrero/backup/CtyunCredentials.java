/*
 * Supplies jets3t provider credentials from an access key and secret key, with type name "ctyun"
 * and its own version prefix.
 */
package com.alrero.backup;

import org.jets3t.service.security.ProviderCredentials;

public final class CtyunCredentials extends ProviderCredentials
{
  public CtyunCredentials(String accessKey, String secretKey)
  {
    super(accessKey, secretKey);
  }

  protected final String getTypeName()
  {
    return "ctyun";
  }

  protected final String getVersionPrefix()
  {
    return "CTYunCredentials";
  }
}
