/*
 * Carries out the OneDrive OAuth2 code exchange through the OneDriveOAuth client. The constructor
 * fetches the consent URL into authorizationUrl, and exchangeTempKey turns the verification code
 * the user brings back into tokens and returns their refresh token.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.restclient.OAuthClientTokenProvider;
import com.ixdaria.afc.cloud.restclient.OAuthTokens;
import com.ixdaria.afc.cloud.restclient.OneDriveOAuth;

final class OneDriveAuthorization
{
	private OneDriveOAuth restClient;
	
	private String clientId;
	
	private String clientSecret;

	private OneDriveAccessInfo eventListener;

	public String authorizationUrl;

	public OneDriveAuthorization(String clientId, String clientSecret, OneDriveAccessInfo eventListener)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.eventListener = eventListener;
		
		// Create needed object for OAuth2
		this.restClient = OneDriveOAuth.getInstance(CloudType.OneDrive, clientId, clientSecret);
		
		// Generate authorization URL
		try
		{
			// A failure here is only printed and leaves authorizationUrl null, so callers must
			// check it before showing it.
			authorizationUrl = restClient.getAuthorizationUrl();
		} 
		catch (CloudException e)
		{
			e.printStackTrace();
			authorizationUrl = null;
		}
	}

	public final synchronized String exchangeTempKey(String verificationCode) throws CloudException
	{	
		try
		{
			OAuthTokens tokens = restClient.getTokensFromCode(verificationCode);
			// The token provider is built with the listener and client credentials given to the
			// constructor, and only its refresh token leaves this method. Any exception becomes a
			// CloudException that carries the original message.
			OAuthClientTokenProvider provider = new OAuthClientTokenProvider(CloudType.OneDrive, eventListener, tokens, clientId, clientSecret);
			String refreshToken = provider.getRefreshToken();
			return refreshToken;
		}
		catch (Exception e)
		{
			throw new CloudException("[OneDriveManager$OneDriveAuthorization.getOAuth2TokensByTempKey] Failed to get OAuth2Tokens after retrieved from OneDrive: " + e.getMessage(), e);
		}
	}
}
