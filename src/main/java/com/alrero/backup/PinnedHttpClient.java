package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the HTTP clients that talk to the web servers, through the user's proxy when one is set.
 * The client made for the plain stream calls is kept until clearClient, so its connections and
 * cookies are reused.
 */
public final class PinnedHttpClient
{
	private static HttpClient client = null;
	private static boolean clientSecure = false;
	private static ProxySettings clientProxy = null;

	private PinnedHttpClient()
	{
	}

	/**
	 * An "https" client or a plain one, going through the proxy when it is enabled.
	 */
	public static HttpClient createClient(String scheme, ProxySettings proxySettings)
	{
		boolean secure = "https".equalsIgnoreCase(scheme);
		if (proxySettings != null && proxySettings.isEnabled())
		{
			if (secure)
				return new ProxyHttpsConnection(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getUserName(), proxySettings.getPassword());
			return new ProxyHttpConnection(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getUserName(), proxySettings.getPassword());
		}
		return secure ? new HttpsConnection() : new HttpClient();
	}

	public static synchronized void clearClient()
	{
		client = null;
		clientProxy = null;
	}

	private static synchronized HttpClient getClient(boolean secure, ProxySettings proxySettings)
	{
		if (client == null || clientSecure != secure || clientProxy != proxySettings)
		{
			client = createClient(secure ? "https" : "http", proxySettings);
			clientSecure = secure;
			clientProxy = proxySettings;
		}
		return client;
	}

	/**
	 * Gets a path from a host; port 443 is asked over https.
	 */
	public static InputStream openStream(ProxySettings proxySettings, String host, String port, String path) throws IOException
	{
		return getClient("443".equals(port), proxySettings).doGet(host, port, path, null);
	}

	/**
	 * Posts the fields to a path of the server given as "http://host" or "https://host".
	 */
	public static InputStream openStream(ProxySettings proxySettings, String url, String port, String path, Map<String, String> params) throws IOException
	{
		boolean secure = "443".equals(port);
		String host = url;
		int schemeEnd = url.indexOf("://");
		if (schemeEnd >= 0)
		{
			secure = url.regionMatches(true, 0, "https", 0, schemeEnd);
			host = url.substring(schemeEnd + 3);
		}
		return getClient(secure, proxySettings).doGetWithCookies(host, port, path, new HashMap<String, String>(params));
	}

	/**
	 * Posts the fields to a path of the shop's billing server. That server cannot be had here, so
	 * its stand-in (BillingServerClient) answers.
	 */
	public static InputStream openStreamWithParams(ProxySettings proxySettings, String host, String port, String path, HashMap params) throws IOException
	{
		return BillingServerClient.post(host, path, params);
	}
}
