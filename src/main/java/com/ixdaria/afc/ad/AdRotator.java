/*
 * Cycles a JAdPanel's banners on a background thread. It polls the Flash player up to 100 times,
 * 100 ms apart, and starts COM if the player came up. It then loads the list from the panel and
 * shows each banner that is inside its date range for that banner's display time, switching
 * between the GIF label and the SWF panel and setting the click target. stopRotation ends the
 * rotation, and skipCurrent makes it reload the list and restart at the first banner.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.afc.util.SignalGate;

import java.awt.Cursor;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

final class AdRotator extends Thread
{
	private SignalGate flash = new SignalGate();
	private volatile boolean stopped = false;
	private volatile boolean skipping = false;
	private final JAdPanel panel;

	AdRotator( JAdPanel panel)
	{
		super();
		this.panel = panel;
	}
	public final void run()
	{
		// Reset before polling because parseBanners reads comStarted to decide whether .swf files
		// may be chosen, so it must be settled before the first loadBanners call.
		panel.comStarted = false;
		if ( panel.flashPlayer.isSupported())
		{
			SignalGate sg = new SignalGate();
			for ( int i = 100; i > 0; i--)
			{
				if ( panel.flashPlayer.isStartedOK())
				{
					panel.comStarted = true;
					break;
				}
				sg.await( 100);
			}
		}
		if ( panel.comStarted)
		{
			panel.flashPlayer.initCOM();
		}

		while ( !stopped)
		{
			ArrayList<Banner> banners = panel.loadBanners();
			if (( banners == null) || ( banners.isEmpty()))
			{
				panel.jImageAdPanel.setVisible( false);
				return;
			}

			int current = 0;
			long lastDisplayStart = 0L;
			long  timeDuration = 0L;
			// repeat keeps index 0 on the first pass. Every later pass advances to the next banner
			// and wraps with modulo, including a pass that was ended by continue.
			boolean repeat = true;
			skipping = false;
			flash.reset();

			while ( !stopped && !skipping)
			{
				if ( !repeat)
				{
					current = ( current + 1) % banners.size();
				}
				repeat = false;

				long now = System.currentTimeMillis();
				Banner banner = banners.get( current);
				long from = banner != null ? banner.getFrom() : -1L;
				long to   = banner != null ? banner.getTo() : -1L;
				// Only show banners inside their date range.
				if (( banner != null) && (( from == -1L) || ( from <= now)) && (( to == -1L) || ( to >= now)))
				{
					File file = null;
					try
					{
						file = JAdPanel.getCachedFile( banner.getLoader(), banner.getFileName());
						if ( file == null)
						{
							flash.await( 100);
							continue;
						}
						boolean swf = file.getPath().endsWith( ".swf");
						// This is the time left for the previous banner. With a 10000 ms duration
						// shown 3000 ms ago, it waits 7000 ms. On the first pass the duration is
						// 0, so nothing waits.
						long stillDisplay = timeDuration - ( now - lastDisplayStart);
						if ( stillDisplay > 0L)
						{
							flash.await( stillDisplay);
							if ( stopped)
							{
								break;
							}
						}
						panel.jGifImageAdLabel.setVisible( !swf);
						panel.jSwfImageAdPanel.setVisible( swf);
						if ( swf)
						{
							panel.flashPlayer.setUrl( file.getAbsolutePath());
						}
						else
						{
							panel.jGifImageAdLabel.setIcon( new ImageIcon( file.getAbsolutePath()));
						}
						panel.jImageAdPanel.repaint();
						panel.targetUrl = banner.getTarget();
						panel.jImageAdPanel.setCursor( Cursor.getPredefinedCursor( panel.targetUrl != null && !"".equals(panel.targetUrl = panel.targetUrl.trim()) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
					}
					catch ( Throwable t)
					{
						continue;
					}
					lastDisplayStart = System.currentTimeMillis();
					for ( ;;)
					{
						try
						{
							// displayTime is a number of seconds held as text. A null or
							// non-numeric value falls back to 10000 ms.
							timeDuration = Long.parseLong( banner.getDisplayTime());
							timeDuration *= 1000L;
						}
						catch ( Exception e)
						{
							timeDuration = 10000L;
						}
						break;
					}
				}
			}
		}
		if ( panel.comStarted)
		{
			panel.flashPlayer.termCOM();
		}

	}
	public final void stopRotation()
	{
		stopped = true;
		flash.signal();
	}
	public final void skipCurrent()
	{
		skipping = true;
		flash.signal();
	}
}
