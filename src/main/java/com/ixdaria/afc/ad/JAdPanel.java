/*
 * Shows rotating advertisement banners in a Swing panel, either as a GIF image in a label or as a
 * SWF file in an embedded Flash player. The constructor lays out the components and then starts an
 * AdRotator. The rotator calls loadBanners and parseBanners to get the list, and getCachedFile to
 * copy each banner into a per-product cache folder before showing it. The rotator writes targetUrl
 * and comStarted on its own thread, and a click reads targetUrl through openLink. Subclasses can
 * replace loadBanners to change where banners come from.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.jcom.JComFlashPlayer;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JAdPanel extends javax.swing.JPanel
{
	/**
	 * Built with this panel during field setup, but only started at the end of the constructor,
	 * after the components it touches exist.
	 */
	private AdRotator rotator = new AdRotator( this);
	
	protected JComFlashPlayer flashPlayer = new JComFlashPlayer();
	
	protected String targetUrl = "";
	protected Container container;
	private int width;
	private int height;
	/**
	 * Set by AdRotator once Flash COM is up. parseBanners only picks .swf files while it is true.
	 */
	protected boolean comStarted = false;
	
	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jImageAdPanel = new JPanel();
	BorderLayout jImageAdPanelBorderLayout = new BorderLayout();
	JPanel jSwfImageAdPanel = new JPanel();
	BorderLayout jSwfImageAdPanelBorderLayout = new BorderLayout();
	JLabel jGifImageAdLabel = new JLabel();
	
	/**
	 * Get cached banner file. If the cache file does not exist, load it from the banner
	 * loader and write it into the cache folder. If the cache file exists, load the cached file
	 * directly.
	 *
	 * @param loader  banner loader
	 * @param name    banner file name
	 * @return  cached file
	 * @throws IOException if any error occurs during caching loaded file
	 */
	protected static File getCachedFile( BannerLoader loader, String name) throws IOException
	{
		// Returns null when there is no data folder, no name, no loader or no stream. An existing
		// cache file is returned as is, without reading the source again.
		String dir = AppResources.getDataDir();
		if ( dir == null)
		{
			return null;
		}
		File cacheFolder = new File( dir, ProjectHolder.getProjectConstants().getProductCode());
		if ( !cacheFolder.exists())
		{
			cacheFolder.mkdirs();
		}
		if ( name == null)
		{
			return null;
		}
		File cached = new File( cacheFolder, name);
		if ( cached.exists())
		{
			return cached;
		}
		if ( loader == null)
		{
			return null;
		}
		InputStream is = loader.openBanner( name);
		if ( is == null)
		{
			return null;
		}
		FileOutputStream fos = new FileOutputStream( cached);
		boolean ok = true;
		try
		{
			byte[] buf = new byte[8192];
			int len = -1;
			while (( len = is.read( buf)) != -1)
			{
				fos.write( buf, 0, len);
				ok = false;
			}
		}
		finally
		{
			is.close();
			fos.close();
			// nothing was written, so drop the empty file
			if ( ok)
			{
				cached.delete();
				return null;
			}
		}
		return cached;
	}
	
	/**
	 * Load banner list from "banners.xml" file in resource folder.
	 *
	 * @return  banner list
	 */
	protected ArrayList<Banner> loadBanners()
	{
		try
		{
			// Any failure gives null, which makes AdRotator hide the ad panel and end its run.
			return parseBanners( new BannerLoader(), "banners.xml");
		}
		catch ( Throwable t)
		{		
		}
		return null;
	}
	
	/**
	 * Parse a xml file to get the banner list.
	 *
	 * @param loader  the loader of the xml file
	 * @param name    the name of the xml file
	 * @return  banner list, or null if it cannot be loaded
	 */
	protected final ArrayList<Banner> parseBanners( BannerLoader loader, String name)
	{
		InputStream is = loader != null ? loader.openBanner( name) : null;
		if ( is == null)
		{
			return null;
		}
		ArrayList<Banner> list = null;
		try
		{
			AdXmlHandler AdXmlHandler = new AdXmlHandler( is);
			list = AdXmlHandler.getBanners();
		}
		catch ( Throwable e)
		{
		}
		finally
		{
			try
			{
				is.close();
			}
			catch ( Throwable t)
			{
			}
		}
		if (( list != null) && ( !list.isEmpty()))
		{
			// i only advances when the banner is kept, because remove shifts the next entry into
			// slot i.
			for ( int i = 0; i < list.size();)
			{
				Banner banner = list.get( i);
				if ( banner == null)
				{
					list.remove( i);
					continue;
				}
				String image = null;
				name = banner.getName();
				if (( name != null) && ( !"".equals( name = name.trim())))
				{
					// For a trimmed name such as promo, promo.swf is used when COM started and the
					// loader has it. Otherwise promo.gif is used if present, and if neither
					// applies the banner is removed.
					if ( comStarted && loader.bannerExists( image = name + ".swf"))
					{
						image = name + ".swf";
					}
					else if ( loader.bannerExists( image = name + ".gif"))
					{
						image = name + ".gif";
					}
					else
					{
						image = null;
					}
				}
				if ( image == null)
				{
					list.remove( i);
					continue;
				}
				banner.setFileName( image);
				banner.setLoader( loader);
				i++;
			}
		}
		return list;
	}
	
	public JAdPanel( Container con, int width, int height)
	{
		container = con;
		this.width = width;
		this.height = height;
		
		try
		{
			this.setLayout( thisBorderLayout);
			this.setOpaque( false);
			
			jImageAdPanel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
			jImageAdPanel.setLayout( jImageAdPanelBorderLayout);
			jImageAdPanel.setOpaque( false);
			// The preferred size comes from the constructor's width and height. The GIF label
			// stays hidden until the rotator shows a GIF.
			jImageAdPanel.setPreferredSize( new Dimension( width, height));
			this.add( jImageAdPanel, BorderLayout.PAGE_START);
			
			jGifImageAdLabel.setVisible( false);
			jImageAdPanel.add( jGifImageAdLabel, BorderLayout.PAGE_START);
			
			jSwfImageAdPanel.setLayout( jSwfImageAdPanelBorderLayout);
			jSwfImageAdPanel.add( flashPlayer, BorderLayout.CENTER);
			jImageAdPanel.add( jSwfImageAdPanel, BorderLayout.CENTER);
			
			jImageAdPanel.addMouseListener( new MouseAdapter()
			{
				public final void mouseClicked( MouseEvent e)
				{
					openLink( JAdPanel.this);
				}
			});
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		
		// Started even if layout threw, since that exception is only printed.
		rotator.start();
	}
	
	public final void skipCurrent()
	{
		rotator.skipCurrent();
	}
	
	public final void stopRotation()
	{
		rotator.stopRotation();
	}
	
	static void openLink( JAdPanel ad)
	{
		// The target buy calls showBuy when the container is a JMainPanel, and otherwise does
		// nothing.
		if ( "buy".equals( ad.targetUrl))
		{
			if ( ad.container instanceof JMainPanel)
			{
				((JMainPanel) ad.container).showBuy();
			}
			return;
		}
		String url = ad.targetUrl;
		if ( url == null || "".equals( url)) return;
		// Targets without an http prefix are passed with the current language to buildUrl to form
		// the address.
		if (!url.startsWith("http"))
		{
			final String al = BackupSetActions.getCurrentLanguage();
			
			url = ProjectInfo.getWebConstant().buildUrl(url, al);
		}
		if ( !isWebUrl( url)) return;
		try
		{
			// Only Windows and Mac launch anything, so on other systems a click does nothing.
			// Launch errors are ignored.
			if ( Environment.isWindows)
			{
				Runtime.getRuntime().exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", url});
			}

			else if ( Environment.isMac)
			{
				Runtime.getRuntime().exec( new String[] { "/usr/bin/open", url});
			}
		}
		catch ( Throwable t)
		{
		}
	}
	
	private static boolean isWebUrl( String url)
	{
		if ( url == null) return false;
		try
		{
			URL u = new URL( url);
			String protocol = u.getProtocol();
			String host = u.getHost();
			return ( "http".equalsIgnoreCase( protocol) || "https".equalsIgnoreCase( protocol))
				&& host != null && !"".equals( host);
		}
		catch ( MalformedURLException e)
		{
			return false;
		}
	}
}
