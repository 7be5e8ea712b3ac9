/*
 * Runs the Google OAuth2 out-of-band code exchange for Drive. The constructor builds an
 * authorization flow over a transport from GDriveManager.createHttpTransport, which takes the
 * proxy settings, and puts the consent URL in authorizationUrl. The user opens that URL and brings
 * back a verification code. exchangeTempKey trades that code for tokens, keeps the resulting
 * credential and returns its refresh token.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.util.Arrays;

final class GDriveAuthorization
{
	private String clientId;
	
	private String clientSecret;

	private HttpTransport httpTransport;

	private JsonFactory jsonFactory;

	private GoogleAuthorizationCodeFlow authorizationFlow;
	
	private GoogleCredential credential;

	public String authorizationUrl;

	/**
	 * Asks for the full Drive scope with offline access and a forced approval prompt, so Google
	 * issues a refresh token on each consent. It uses the out-of-band redirect, so the user copies
	 * the code by hand.
	 */
	public GDriveAuthorization(String clientId, String clientSecret, ProxyInfo proxyInfo)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		
		// Create needed object for OAuth2
		httpTransport = GDriveManager.createHttpTransport(proxyInfo);
		jsonFactory = new JacksonFactory();
		
		// Create authorization flow
		authorizationFlow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientId, clientSecret, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}))
			.setAccessType("offline")
			.setApprovalPrompt("force")
			.build();
		
		// Generate authorization URL
		authorizationUrl = authorizationFlow.newAuthorizationUrl()
			.setRedirectUri("urn:ietf:wg:oauth:2.0:oob")
			.build();
	}

	/**
	 * Synchronized so that two exchanges on one instance cannot interleave their writes to
	 * credential. Any failure is wrapped in a CloudException and rethrown through sneakyThrow,
	 * which reaches the caller even though no throws clause is declared.
	 */
	public final synchronized String exchangeTempKey(String verificationCode)
	{	
		try
		{
			// Exchange code with token
			try
			{
				// The redirect URI must match the one used for authorizationUrl, because the token
				// endpoint rejects a code redeemed under a different one.
				GoogleTokenResponse response = authorizationFlow.newTokenRequest(verificationCode)
					.setRedirectUri("urn:ietf:wg:oauth:2.0:oob")
					.execute();
				// Gets the same transport, JSON factory and client secrets as the flow so it can
				// refresh its own access token. It replaces any credential kept from an earlier
				// call.
				credential = new GoogleCredential.Builder()
					.setTransport(httpTransport)
					.setJsonFactory(jsonFactory)
					.setClientSecrets(clientId, clientSecret)
					.build()
					.setFromTokenResponse(response);
			}
			catch (Exception e)
			{
				throw new CloudException("[GDriveManager$GDriveAuthorization.getOAuth2TokensByTempKey] Failed to get OAuth2Tokens after retrieved from GDrive", e);
			}
			
			return credential.getRefreshToken();
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
