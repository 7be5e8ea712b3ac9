/*
 * Runs the OAuth 2.0 authorization-code flow against the Live login endpoints. getAuthorizationUrl
 * builds the URL the user opens in a browser, getTokensFromCode exchanges the returned code for
 * tokens, and refreshTokens exchanges a refresh token for new tokens. Instances are cached per
 * cloud type in a static map, and only OneDrive is accepted. Both token calls open a new Jersey
 * client, POST a form-encoded body to the token path, and treat any status other than 200, 201 or
 * 202 as a failure. They then parse the JSON reply into OAuthTokens. debugEnabled is a constant
 * inherited through CloudConstants.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.OAuthTokenEntity;
import com.alrero.backup.BackupSetActions;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import lombok.SneakyThrows;

public final class OneDriveOAuth implements OAuthProvider {

    /**
     * Cache of instances keyed by CloudType.name(); the shown code only adds entries and never
     * removes them.
     */
    private static Map<String, OneDriveOAuth> providers = new HashMap<String, OneDriveOAuth>();

    private CloudType cloudType;

    private OAuthConfig config;

    private String clientId;
    private String clientSecret;

    // <editor-fold defaultstate="collapsed" desc="Singleton methods">
    public static OneDriveOAuth getInstance(CloudType cloudType, String clientId, String clientSecret) {
        String key = cloudType.name();
        OneDriveOAuth provider = providers.get(key);

        // A cached instance is returned as it is, so the clientId and clientSecret passed on later
        // calls for the same cloud type have no effect.
        if (provider != null) {
            return provider;
        }

        // First call for this cloud type: the constructor throws IllegalArgumentException for
        // anything but OneDrive, before the map is changed.
        provider = new OneDriveOAuth(cloudType, clientId, clientSecret);
        providers.put(key, provider);
        return provider;
    }

    private OneDriveOAuth(CloudType cloudType, String clientId, String clientSecret) {
        if (cloudType != CloudType.OneDrive) {
            throw new IllegalArgumentException("Illegal cloud type: " + cloudType);
        }

        this.cloudType = cloudType;

        // After the check above this always holds; it sets the host, scopes, endpoint paths and
        // redirect URI that every later request uses.
        if (this.cloudType == CloudType.OneDrive) {
            config = new OAuthConfig(
                "login.live.com",
                "https://",
                "wl.signin wl.basic wl.emails wl.skydrive_update wl.offline_access",
                "oauth20_authorize.srf",
                "oauth20_token.srf",
                "https://www.vendor.example/oauth2-one-drive.jsp"
            );
        }

        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Authentication-related methods">
    @SneakyThrows
    public final String getAuthorizationUrl() throws CloudException {
        // The result has the form scheme + host + "/" + authorizePath +
        // "?client_id=…&scope=…&response_type=code&redirect_uri=…". The scope and redirect URI are
        // URL-encoded, and the client id is appended as it is.
        StringBuilder sUrl = new StringBuilder();
        sUrl.append(config.getScheme()).append(config.getHost()).append("/").append(config.getAuthorizePath());
        sUrl.append("?client_id=").append(clientId);
        sUrl.append("&scope=");
        sUrl.append(BackupSetActions.urlEncodePath(config.getScope()));
        sUrl.append("&response_type=code");
        sUrl.append("&redirect_uri=").append(BackupSetActions.urlEncodePath(config.getRedirectUri()));

        return sUrl.toString();
    }

    @SneakyThrows
    public final OAuthTokens getTokensFromCode(String sTempCode) throws CloudException {
        // The token endpoint uses the same scheme and host as the authorization URL, but with the
        // token path instead of the authorize path.
        String sUrl = config.getScheme() + config.getHost() + "/" + config.getTokenPath();

        // Initialize a REST client to send the request for OAuth
        DefaultClientConfig clientConfig = new DefaultClientConfig();
        // Turns on Jackson POJO mapping for this client, although the reply is still read as a
        // String and parsed by hand below.
        clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
        Client client = new Client(new RestClientHandler(), clientConfig);

        WebResource resource = client.resource(sUrl);
        WebResource.Builder builder = null;
        ClientResponse response = null;

        if (debugEnabled) {
            System.out.println("[OAuthUtils.getOAuthTokensFromAuthorization] Authorization code received");
        }

        // POST token request
        String sInput = "client_id=" + clientId +
                "&client_secret=" + clientSecret +
                "&redirect_uri=" + BackupSetActions.urlEncodePath(config.getRedirectUri()) +
                "&code=" + BackupSetActions.urlEncodePath(sTempCode) +
                "&grant_type=authorization_code";
        
        // Sends the form-encoded body and asks for JSON; the client secret travels in the body,
        // not in a header.
        builder = resource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
        response = builder.post(ClientResponse.class, sInput);

        // Only 200, 201 and 202 count as success; on any other status the response body is not
        // read, and the error carries just the status code.
        if ((response.getStatus() != 200) && (response.getStatus() != 201) && (response.getStatus() != 202)) {
            throw new RuntimeException("Failed : HTTP error code: " + response.getStatus());
        }

        String sJSONOAuthTokens = response.getEntity(String.class);
        if (debugEnabled) {
            System.out.println("[OAuthUtils.getOAuthTokensFromAuthorization] OAuth tokens received");
        }

        // A null parse result throws CloudException inside this try, and the catch below wraps it
        // again. Callers therefore see the "Failed to read value" message with the inner exception
        // as its cause.
        try {
            // parse JSON string to OAuthTokenEntity object
            OAuthTokenEntity oAuthTokenEntity = BackupSetActions.parseJsonBytes(sJSONOAuthTokens, OAuthTokenEntity.class);
            if (oAuthTokenEntity == null) {
                throw new CloudException("[OAuthUtils.getOAuthTokensFromAuthorization] Failed to parse JSON string into OAuthTokenEntity");
            }

            OAuthTokens oAuthTokens = new OAuthTokens(oAuthTokenEntity);

            return oAuthTokens;

        } catch (Exception ex) {
            throw new CloudException("[OAuthUtils.getOAuthTokensFromAuthorization] Failed to read value from JSON String", ex);
        }
    }

    @SneakyThrows
    public final OAuthTokens refreshTokens(OAuthTokens currentTokens) throws CloudException {
        String sUrl = config.getScheme() + config.getHost() + "/" + config.getTokenPath();

        // Initialize a REST client to send the request for OAuth
        DefaultClientConfig clientConfig = new DefaultClientConfig();

        // This client has no POJO mapping feature, unlike the one in getTokensFromCode; the reply
        // is read as a String in both cases.
        WebResource resource = new Client(new RestClientHandler(), clientConfig).resource(sUrl);
        ClientResponse response = null;

        // POST refresh token request
        String sInput = "client_id=" + clientId +
                "&client_secret=" + clientSecret +
                "&redirect_uri=" + BackupSetActions.urlEncodePath(config.getRedirectUri()) +
                "&grant_type=refresh_token" + 
                "&refresh_token=" + BackupSetActions.urlEncodePath(currentTokens.getRefreshToken());

        // Sends a refresh_token grant with the client credentials and redirect URI; the refresh
        // token is URL-encoded first.
        response = resource.accept(MediaType.APPLICATION_JSON_TYPE)
                           .type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                           .post(ClientResponse.class, sInput);

        // On failure the error body is read and printed only in debug mode, and then a
        // RuntimeException reports the status code.
        if ((response.getStatus() != 200) && (response.getStatus() != 201) && (response.getStatus() != 202)) {
            if (response.hasEntity()) {
                String sErrorInfo = response.getEntity(String.class);
                if (debugEnabled) {
                    System.out.println(sErrorInfo);
                }
            }
            throw new RuntimeException("Failed : HTTP error code: " + response.getStatus());
        }

        String sJSONOAuthTokens = response.getEntity(String.class);
        if (debugEnabled) {
            System.out.println("[OAuthUtils.refreshOAuthTokens] New tokens received");
        }

        try {
            // parse JSON string into OAuthTokens object
            OAuthTokenEntity oAuthTokenEntity = BackupSetActions.parseJsonBytes(sJSONOAuthTokens, OAuthTokenEntity.class);

            // A null parse result fails inside the OAuthTokens constructor and surfaces as the
            // CloudException below. This method therefore returns tokens or throws; it never
            // returns null.
            OAuthTokens oAuthTokens = new OAuthTokens(oAuthTokenEntity);

            return oAuthTokens;

        } catch (Exception ex) {
            throw new CloudException("[OAuthUtils.refreshOAuthTokens] Failed to read value from JSON String", ex);
        }
    }
    // </editor-fold>
}
