/*
 * Debug switches read from system properties once, when the interface is initialised, so later
 * property changes are not seen.
 */
package com.ixdaria.afc.io.lfs;

import com.alrero.backup.PlatformFlags;

/**
 * Interface that defines constants used for enabling/disabling debug messages.
 * 
 */
public interface LfsDebug
{
	/**
	 * True when PlatformFlags.afcDebug is set and the property is absent, or when the property
	 * equals true ignoring case; any other set value, such as false, disables it.
	 */
	public static final boolean debugEnabled = 	(	PlatformFlags.afcDebug 
													&& 
													(System.getProperty( "com.ixdaria.afc.io.lfs.debug" ) == null ) )
													|| 
													( "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.io.lfs.debug" ) ) );

    public static final boolean tokenDebugEnabled = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.io.lfs.tokendebug"));
    
    
    public static final boolean freezeDebugEnabled = initFreezeDebug();
    
    static boolean initFreezeDebug()
    {
        boolean debug  =  ( "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.io.BufferedRandomAccessFile.freeze.debug" ) ) );
        debug = true;
        return debug;
    }	
}
