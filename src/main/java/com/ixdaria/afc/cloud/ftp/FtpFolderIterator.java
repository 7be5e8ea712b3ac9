/*
 * Buffers a folder listing in a temporary BlockDB table and replays it as an iterator. The caller
 * fills the table through insert, then reads it with hasNext and next. Each returned attribute is
 * also put into the manager's cache under its resolved path. close deletes the table, so it must
 * come after reading ends.
 */
package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$IntegerKey;
import com.ixdaria.afc.db.bdb.Table;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.Cache;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.zip.CRC32;

public final class FtpFolderIterator extends FolderIterator implements CloudConstants
{
	/**
	 * Holds the next integer key for insert. The first entry gets 0, the second 1, and so on, so
	 * every key in the table is distinct.
	 */
	private int count = 0;

	private Table table;
	private Iterator iterator = null;

	private String path;

	private FtpManager manager;
	private Cache cache;

	public FtpFolderIterator( String path, File dir, FtpManager manager ) throws CloudFatalException
	{
		this.path = path;

		// The table name is derived from a CRC32 of the path bytes in the platform default
		// charset, so the same path maps to the same table name within a directory.
		CRC32 crc = new CRC32();

		crc.update( path.getBytes() );

		String tableName = "dest-" + crc.getValue();

		this.cache = manager.getDelegate();
		this.manager = manager;

		try
		{
			table = BlockDB.getDefaultBDB( dir, tableName, IBptree$IntegerKey.class, FtpFileAttribute.class, true, true, 5000, 500 );
		}
		catch( BdbException ex )
		{
			throw new CloudFatalException( MessageFormat.format( "[FtpFolderIterator.init] Failed to initialize BlockDB temporary files ''{0}''", new File( dir, tableName ).getPath() ), ex );
		}
	}

	public final boolean hasNext()
	{
		// The table iterator is created lazily here, so next and remove depend on hasNext having
		// run at least once.
		if( iterator == null )
		{
			iterator = table.iterator();
		}

		return iterator.hasNext();
	}

	public final Object next()
	{
		FtpFileAttribute ffa = (FtpFileAttribute)iterator.next();
		if( cache != null )
		{
			cache.put( manager.resolvePath( path, ffa.getName() ), ffa );
		}
		return ffa;
	}

	public final void remove()
	{
		iterator.remove();
	}

	@Override
	public final void close()
	{

		try
		{
			table.deleteTable();
		}
		catch( Exception ex )
		{
			throw new RuntimeException( MessageFormat.format( "[FtpFolderIterator.close] Failed to close BlockDB sPath=''{0}'' sTablePath=''{1}''", path, table.getTablePath() ), ex );
		}
	}

	public final void insert( FtpFileAttribute ffa ) throws CloudFatalException
	{
		IBptree$IntegerKey sKey = new IBptree$IntegerKey( count++ );

		try
		{
			table.insert( sKey, ffa );
		}
		catch( Exception ex )
		{
			throw new CloudFatalException( MessageFormat.format( "[FtpFolderIterator.insert] Failed to insert into BlockDB sKey=''{0}'' ffa=''{1}''", sKey, ffa ), ex );
		}
	}

}
