package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupSetBasic;
import com.ixdaria.afc.bfs.BfsIndexException;
import com.ixdaria.afc.event.GeneralEvent;

/**
 * Class to model backup source.
 * 
 * 
 */
public final class BackupSrcFile extends BackupSetBasic
{
	/**
	 * Constructor.
	 * 
	 * @param strSrc
	 *          A string specifying the backup location
	 * @param strSrcRoot
	 *          A string specifying the backup location
	 * @param strExt
	 *          A string specifying the extended types
	 * @param strDest
	 *          A string specifying the destination location
	 * @param gev
	 *          A reference to the generalEvent will simply be passed to the super
	 *          class.
	 */
	public BackupSrcFile( String strSrc, String strSrcRoot, String strExt, String strDest, GeneralEvent gev )
	{
		// Always passes false and null for the two fixed superclass arguments.
		super( strSrc, strSrcRoot, strExt, false, null, strDest, gev );
	}

	/**
	 * Stops further reads of this source: its index is interrupted, so every later index call
	 * throws. A source already interrupted stays so.
	 */
	public final void cancel()
	{
		try
		{
			interrupt( Thread.currentThread(), "[BackupSrcFile.cancel]" );
		}
		catch( BfsIndexException e )
		{
		}
	}
}
