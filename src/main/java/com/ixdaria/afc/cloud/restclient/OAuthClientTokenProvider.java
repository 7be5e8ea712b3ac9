/*
 * Holds one set of OAuth tokens and the Jersey client for an account, and hands out access tokens.
 * When the stored tokens have expired, it refreshes them through the shared OneDriveOAuth instance
 * for the cloud type. The refreshed tokens replace the stored ones in place, so a later
 * getRefreshToken returns the refresh token from the latest refresh.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.sun.jersey.api.client.Client;

import java.util.Date;
import lombok.SneakyThrows;

public final class OAuthClientTokenProvider implements TokenProvider {

    private OAuthTokens tokens;
    private OneDriveOAuth oauthProvider;
    private Client client;

    public OAuthClientTokenProvider(CloudType cloudType, OneDriveAccessInfo accessInfo, String sClientId, String sClientSecret) {
        // Starts with only the stored credential as the refresh token, because OAuthTokens drops
        // the access token. The expiry is set to time zero, which is already past, so the first
        // getAccessToken call refreshes before any request is sent.
        this(cloudType, accessInfo, new OAuthTokens(null, accessInfo.getCredential(), new Date(0)), sClientId, sClientSecret);
    }
    
    @SneakyThrows
    public OAuthClientTokenProvider(CloudType cloudType, OneDriveAccessInfo accessInfo, OAuthTokens tokens, String sClientId, String sClientSecret) {
        this.tokens = tokens;
        oauthProvider = OneDriveOAuth.getInstance(cloudType, sClientId, sClientSecret);
        client = AbstractRestClient.createHttpClient(accessInfo);
    }

    public final Client getClient() {
        return client;
    }

    public final String getAccessToken() {
        // If a refresh returns null, the old tokens are kept and the old, possibly null,
        // access token is returned; if a refresh fails, the exception is rethrown.
        if (tokens.isAccessTokenExpired()) {
            try {
                OAuthTokens newTokens = oauthProvider.refreshTokens(tokens);
                if (newTokens != null) {
                    tokens = newTokens;
                }
            } catch (Exception ex) {
                // Wrapping the failure as unchecked lets RestStorageService2.performRequest catch
                // it together with request-building errors and report it as a ServiceException2.
                throw new IllegalStateException("Token refresh failed", ex);
            }
        }

        return tokens.getAccessToken();
    }

    public final String getRefreshToken() {
        return tokens.getRefreshToken();
    }
}
