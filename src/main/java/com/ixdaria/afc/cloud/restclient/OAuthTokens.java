package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.restclient.entity.onedrive.OAuthTokenEntity;

import java.util.Date;

import org.jets3t.service.security.OAuth2Tokens;

public final class OAuthTokens extends OAuth2Tokens {

    // the access token is not kept, only the refresh token
    public OAuthTokens(String accessToken, String refreshToken, Date expiryTime) {
        // The accessToken argument is dropped, so tokens built this way always count as needing a
        // refresh.
        super(null, refreshToken, expiryTime);
    }

    public OAuthTokens(OAuthTokenEntity authorization) {
        // For example, expires_in of 3600 gives an expiry 3000 s from now. A value below 600
        // yields an expiry already in the past.
        super(
            authorization.getAccess_token(),
            authorization.getRefresh_token(),
            // expiry time in milliseconds, 10 minutes (600 seconds) before the reported expiry
            new Date(new Date().getTime() + ((authorization.getExpires_in() - 600) * 1000))
        );
    }
}
