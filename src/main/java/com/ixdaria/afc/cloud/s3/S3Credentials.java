package com.ixdaria.afc.cloud.s3;

import org.jets3t.service.security.ProviderCredentials;

/**
 * Credentials identified with the type name "s3" for the jets3t service layer.
 */
public final class S3Credentials extends ProviderCredentials
{
    public S3Credentials( String accessKey, String secretKey)
    {
        // Call super to setup the Credentials.
        super( accessKey, secretKey);
    }

    /**
     * See {@link ProviderCredentials#getTypeName()}.
     */
    protected final String getTypeName()
    {
        return "s3";
    }

    /**
     * See {@link ProviderCredentials#getVersionPrefix()}.
     */
    public final String getVersionPrefix()
    {
        // This is the prefix string the library uses when it encodes these credentials.
        return "S3Credentials";
    }
}
