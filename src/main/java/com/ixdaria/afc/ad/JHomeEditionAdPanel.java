package com.ixdaria.afc.ad;

import java.awt.Container;
import java.util.ArrayList;

/**
 * Ad panel that loads its banners from the remote advertisements.xml and falls back to the
 * bundled banners when none are available.
 */
public class JHomeEditionAdPanel extends JAdPanel
{
	public JHomeEditionAdPanel( Container con, int width, int height)
	{
		super( con, 830, 102);
	}
	
	/**
	 * Read advertisements.xml to get banners
	 */
	protected final ArrayList<Banner> loadBanners()
	{
		ArrayList<Banner> list = null;
		try
		{
			list = parseBanners( new RemoteBannerLoader(), "advertisements.xml");
		}
		catch ( Throwable t)
		{
		}
		if (( list == null) || ( list.isEmpty()))
		{
			return super.loadBanners();
		}
		else
		{
			return list;
		}
	}
}
