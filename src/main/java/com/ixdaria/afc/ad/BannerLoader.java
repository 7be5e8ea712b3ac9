package com.ixdaria.afc.ad;

import java.io.InputStream;

class BannerLoader
{
	/**
	 * Open banner for reading.
	 *
	 * @param name  banner name
	 * @return  banner input stream
	 */
	protected InputStream openBanner( String name)
	{
		return getClass().getResourceAsStream( new StringBuffer( "/banners/").append( name).toString());
	}
	
	/**
	 * Check if a banner is existed.
	 * @param name  banner name
	 * @return  true if the banner resource exists
	 */
	protected boolean bannerExists( String name)
	{
		boolean exists = false;
		if (( name != null) && ( !"".equals( name = name.trim())))
		{
			exists = getClass().getResource( "/banners/" + name) != null;
		}
		return exists;
	}
}
