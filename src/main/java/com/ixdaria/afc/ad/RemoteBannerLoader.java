/*
 * Fetches banners and banner lists with HTTP GET under the /free/ path, using the active profile's
 * proxy settings when a profile exists. Any request failure gives null, which callers treat as
 * missing.
 */
package com.ixdaria.afc.ad;

import com.alrero.backup.BackupSetActions;
import com.alrero.backup.HttpClient;
import com.alrero.backup.PinnedHttpClient;
import com.ixdaria.obc.core.profile.UserProfile;

import java.io.InputStream;
import java.util.HashMap;

final class RemoteBannerLoader extends BannerLoader
{
	protected final InputStream openBanner( String name)
	{
		HttpClient client = null;
		InputStream is = null;
		UserProfile up = BackupSetActions.getActiveProfile();
		
		client = PinnedHttpClient.createClient("http", up != null ? up.getProxySettings() : null);
		
		try
		{
			is = client.doGet( "www.vendor.example", "80", new StringBuffer( "/free/").append( name).toString(), (HashMap)null);
		}
		catch ( Throwable t)
		{
		}
		return is;
	}
	
	/**
	 * Check if a remote banner exists.
	 *
	 * @param name  banner name
	 * @return  true if exist and false for otherwise
	 */
	protected final boolean bannerExists( String name)
	{
		// Existence is checked by opening and closing a full request, so each check costs one GET
		// request.
		InputStream is = openBanner( name);
		boolean exists = false;
		if ( is != null)
		{
			exists = true;
			try
			{
				is.close();
			}
			catch ( Throwable t2)
			{
			}
		}
		return exists;
	}
}
