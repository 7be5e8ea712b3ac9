/*
 * Shared constants that implementing classes, such as CloudEventSource, use by simple name. The
 * flags come from system properties read once when the interface is initialised, so setting a
 * property afterwards has no effect. Each flag is on only when its property is the text "true", in
 * any case.
 */
package com.ixdaria.afc.cloud;

import java.security.SecureRandom;

public interface CloudConstants
{
	// ----- constant -----
	public static final String	debugProperty	= System.getProperty("com.ixdaria.afc.cloud.debug");
	public static final boolean	debugEnabled	= "true".equalsIgnoreCase(debugProperty);
	public static final String	infoProperty	= System.getProperty("com.ixdaria.afc.cloud.info");
	/**
	 * Turning on debug also turns on info, even when the info property is unset.
	 */
	public static final boolean	infoEnabled		= debugEnabled || "true".equalsIgnoreCase(infoProperty);
	public static final String	performProperty	= System.getProperty("com.ixdaria.afc.cloud.perform");
	public static final boolean	performEnabled	= "true".equalsIgnoreCase(performProperty);
	public static final boolean	throttleDebugEnabled	= "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.cloud.enableThrottleLocalDisk.debug"));
	
	public final static ThreadGroup concurrencyThreadGroup = new ThreadGroup("AFC-Cloud.IConstant.ConcurrencyManager.Default");
	
	public static final String[] archiveExtensions = { ".zip", ".7z", ".gz", ".rar" };

	public static final SecureRandom random = new SecureRandom();
	
	public static final Integer bufferSize = initBufferSize();
	
	static Integer initBufferSize()
	{
		Integer.toString(443);
		
		// fixed 64K buffer
		return new Integer(65536);
	}
}
