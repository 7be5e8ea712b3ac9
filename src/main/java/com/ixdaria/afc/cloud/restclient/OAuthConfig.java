package com.ixdaria.afc.cloud.restclient;

/**
 * Where and how an OAuth provider is reached: its host and scheme, the scope asked for, the paths
 * of its authorize and token end points, and the redirect URI registered for the client.
 */
public final class OAuthConfig
{
	private final String host;
	private final String scheme;
	private final String scope;
	private final String authorizePath;
	private final String tokenPath;
	private final String redirectUri;

	public OAuthConfig(String host, String scheme, String scope, String authorizePath, String tokenPath, String redirectUri)
	{
		this.host = host;
		this.scheme = scheme;
		this.scope = scope;
		this.authorizePath = authorizePath;
		this.tokenPath = tokenPath;
		this.redirectUri = redirectUri;
	}

	public String getHost()
	{
		return host;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getScope()
	{
		return scope;
	}

	public String getAuthorizePath()
	{
		return authorizePath;
	}

	public String getTokenPath()
	{
		return tokenPath;
	}

	public String getRedirectUri()
	{
		return redirectUri;
	}
}
