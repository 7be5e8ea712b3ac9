package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.io.OutputStream;

final class SendHandler extends RpsHandler implements BfsConfig
{
	private static RpsPacket msgEmpty = new RpsPacket((byte) 0, new byte[0]);
	private static RpsPacket msgBegin = new RpsPacket((byte) 1, new byte[0]);
	private static RpsPacket msgAbort = new RpsPacket((byte) 3, new byte[0]);
	private static RpsPacket msgEnd = new RpsPacket((byte) 14, new byte[0]);
	
	/*
	 * configuration directory.
	 */
	private static File confDir;

	/**
	 * The configured path is normalized and made absolute; null when the property is unset.
	 */
	private static final String confPath;

	private static final ThreadGroup tgSendHandler = new ThreadGroup("[SendHandler.ThreadGroup]");

	// output stream of the connection
	private volatile OutputStream outputStream;

	// The last time a timestamp packet was written.
	private long lastReadTime;

	static
	{
		confPath = System.getProperty("tc.obs.conf.path") != null ? FileUtil.normalizePath(new File(System.getProperty("tc.obs.conf.path")).getAbsolutePath()) : null;
		// use a configurable OBS configuration directory if specified;
		confDir = confPath != null && (new File(confPath).exists() || new File(confPath).mkdirs()) ? new File(confPath)
			: new File(HOME_DIR, "conf");

		new RpsPacket((byte) 7, new byte[0]);
		new RpsPacket((byte) 16, (byte) 1);
		new RpsPacket((byte) 16, (byte) 3);
		new RpsPacket((byte) 4, true);
		new RpsPacket((byte) 4, false);
	}
	
	public final OutputStream getOutputStream()
	{
		return outputStream;
	}

	/**
	 * Periodically write a timestamp packet to the outputstream of the connection
	 */
	public final void updateLastRead()
	{
		if (getName() == null)
        {
            // not support
            return;
        }
        
        // Version strings compare character by character, so heartbeats are sent only to peers
        // whose name sorts at or after 5.5.3.0.
        if ("5.5.3.0".compareTo(getName()) <= 0)
        {
            try
            {
    			// write if idle more than 1 minute
    			if ((System.currentTimeMillis() - lastReadTime) > 60000) // need to notify the socket periodically
    			{
    				writeOption(this, new RpsPacket((byte) 18, ""), true);
    				lastReadTime = System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
				// Heartbeat failures are reported as events and never propagate to the caller.
				getBroadcaster().dispatchBatch("[SendHandler.updateLastRead] Error=" + e.getMessage());
			}
        }
	}

	public final File getConfDir()
	{
		return null;
	}

	public final EventBroadcaster getBroadcaster()
	{
		return (EventBroadcaster)null;
	}

}
