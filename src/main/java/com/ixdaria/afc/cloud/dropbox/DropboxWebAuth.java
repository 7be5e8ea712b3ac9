/*
 * Starts Dropbox's no-redirect authorization flow for an app key and secret, optionally through an
 * HTTP proxy, and exposes the URL the user must visit. The request config it builds is also
 * written to DropboxManager.requestConfig, a static field that each new instance overwrites.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.ProxyInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.dropbox.core.http.StandardHttpRequestor;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;

final class DropboxWebAuth
{
	private DbxRequestConfig config;
	public DbxWebAuthNoRedirect auth;
	public String authUrl;
	
	public DropboxWebAuth(String appKey, String appSecret, ProxyInfo pi)
	{
		Proxy proxy = null;
		
		if(pi != null)
		{
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pi.getHost(), Integer.valueOf(pi.getPort())));
		}
		
		if(proxy != null)
		{
			this.config = new DbxRequestConfig("SampleBackup", Locale.getDefault().toString(), new StandardHttpRequestor(proxy));
		}
		else
		{
			this.config = new DbxRequestConfig("SampleBackup", Locale.getDefault().toString());
		}
		
		DropboxManager.requestConfig = this.config;
		
		DbxAppInfo appInfo = new DbxAppInfo(appKey, appSecret);
		
		this.auth          = new DbxWebAuthNoRedirect(this.config, appInfo);
		// start returns the authorization URL, and the auth object is kept so the flow can later
		// be finished with the code the user receives.
		this.authUrl       = this.auth.start();
	}
}
