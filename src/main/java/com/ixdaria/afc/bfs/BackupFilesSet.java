/*
 * Keeps every BackupFile record that shares one key together as a single B+ tree value, so a table
 * keyed by file name can hold several files with that name. newIValue names BackupFile as the
 * element type, and copy and clone both build a new set through the copying constructor. The main
 * method is a self-check that runs three passes over one table. It walks a directory tree and
 * inserts one record per file, rewrites the permission string of every record, then walks the tree
 * again to confirm that each file's path is stored under its name.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree$AbstractValueSet;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.db.bdb.Table;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class BackupFilesSet extends IBptree$AbstractValueSet implements BfsConfig
{
	public static void main(String[] args)
	{
		try
		{
			boolean debug = true ;
			int entryPerFile = 128 ;
			int recordPerEntry = 256 ;
			int filePerFolder = 32 ;
			int prefixLength = 18 ;
			byte digestLength = 8 ;
			int encryptLevel = 4 ;
			int powerLevel = 1 ;
			String name = "BackupFilesSetTest" ;
			File dir = new File("debug") ;
		    
		    // Table with SimpleKey keys and BackupFilesSet values, kept under the folder "debug";
		    // the sizing and level numbers above are passed straight to BlockDB.
		    Table table = new BlockDB(null, dir, name, 
		                              IBptree$SimpleKey.class, BackupFilesSet.class, 
		                              debug, debug, "rw", entryPerFile, recordPerEntry, (short)filePerFolder, prefixLength, digestLength, encryptLevel, powerLevel) ;

			try
			{
				File root = new File("C:\\Program Files\\BackupClient") ;
				
				// Verification expects every file to be inserted already, so it runs last; the
				// permission rewrite changes records but not their paths, so verification still
				// finds them.
				addFiles(table, root) ;
				updateFilePermissions(table) ;
		
				verifyFiles(table, root) ;
			}
			finally
			{
				// Closing in finally runs even when a pass throws, and the outer catch prints any
				// Throwable, so main never ends with an exception.
				table.close() ;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace() ;
		}
	}

	public BackupFilesSet() {}

	public BackupFilesSet(BackupFilesSet entry)
	{
		super(entry) ;
	}

	/**
	 * Returns an empty BackupFile as the element type held by this set.
	 */
	@Override
	public IValue newIValue()
	{
		return new BackupFile() ;
	}
	
	@Override
	public Object clone() 
	{ return copy() ; }

	/**
	 * Copies through the copying constructor; clone delegates here, so both return a
	 * BackupFilesSet.
	 */
	@Override
	public Object copy() 
	{ return new BackupFilesSet(this) ; }
			
	/**
	 * Recursively inserts one BackupFile per regular file under f, keyed by the bare file name, so
	 * "a.txt" in two folders lands in one set holding two records. Directories are walked child by
	 * child and committed once their whole subtree has been added.
	 */
	private static void addFiles(Table table, File f)
	{
		if (f.isFile()) 
		{// when is file, add
			{
				System.out.println("[BackupFilesSet.testBackupFilesSet] Adding " + f.getPath()) ;
			}
			
			String name = f.getName() ;
			IBptree$SimpleKey key = new IBptree$SimpleKey(name) ;
			// Reuses the set already stored under this name so earlier records with the same name
			// are kept; a new empty set is started when none exists.
			BackupFilesSet entrySet = (BackupFilesSet)table.getFirst(key) ;
			if (entrySet == null)
			{
				entrySet = new BackupFilesSet() ;
			}
			
			// Every field of the record is a fixed placeholder except the full path and the
			// current time, which come from the file.
			BackupFile entry = new BackupFile(null, "F", 
		                                "Current", f.getPath(), "0", 0, 
		                                "0", true, "400", 
		                                0, 0, "Current", -1, 1024, 
		                                "2009-10-10-12-56-59", 
		                                "", "", 
		                                "", "", 
		                                "", "", "", "", "", "", 
										System.currentTimeMillis(), 0, -1, false, -1, "") ;
			
			entrySet.addValue(entry) ; 
			
			// The whole set, old records plus the new one, is handed back for this key.
			table.insert(key, entrySet) ;
		} 
		else 
		{// go into directory and add
			File[] files = f.listFiles() ;
			// listFiles returns null for a non-directory or an unreadable directory, and the loop
			// guard then visits nothing.
			for (int i = 0 ; (files != null) && (i < files.length) ; i++)
			{
				File file = files[i] ;
				addFiles(table, file) ;
			}
			
			table.commit() ;
		}	
	}
	
	/**
	 * Sets one long permission string on every record in the table and writes the owning set back
	 * after each change.
	 */
	private static void updateFilePermissions(Table table)
	{ 
		String filePermission = "LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission,LargePermission" ;
		
		int count = 0 ;
		Iterator it = table.iterator() ;
		while (it.hasNext())
		{
			BackupFilesSet entrySet = (BackupFilesSet)it.next() ;
			HashMap entries = entrySet.getValue() ;
			Iterator t = entries.values().iterator() ;
			while (t.hasNext())
			{
				BackupFile entry = (BackupFile)t.next() ;
				
				System.out.println("[BackupFilesSet.updateBackupFilesSet] Updating Key=" + entrySet.getKey().getBytes().toString() + " Path=" + entry.getFullPath()) ;
				entry.setFilePermission(filePermission) ;
	
				// Update runs once per record, so a set holding three records is written three
				// times.
				table.update(entrySet, entrySet) ;
				count++ ;
				
				// Masking with 0xff gives zero when count is a multiple of 256. With 600 updates,
				// commits happen at 256 and 512, and the final commit below saves the last 88.
				if ((count & 0xff) == 0)
				{
					table.commit() ;
				}
			}
		}
	
		table.commit() ;
	}
	
	/**
	 * Walks the same tree and throws on the first file whose name has no set, or whose set has no
	 * record with exactly this path; nothing is committed here.
	 */
	private static void verifyFiles(Table table, File f)
	throws Exception
	{
		if (f.isFile())
		{// when is file, check
			String name = f.getName() ;
			IBptree$SimpleKey key = new IBptree$SimpleKey(name) ;
			System.out.println("[BackupFilesSet.testBackupFilesSet] Testing " + f.getPath()) ;

			BackupFilesSet entrySet = (BackupFilesSet)table.getFirst(key) ;
			if (entrySet == null)
			{
				throw new Exception("[BackupFilesSet.testBackupFilesSet] f=" + f.getPath() + " not found") ;
			}
			
			boolean found = false ;
			HashMap entries = entrySet.getValue() ;
			Iterator it = entries.values().iterator() ;
			while (it.hasNext())
			{
				BackupFile entry = (BackupFile)it.next() ;
				// Paths are compared as exact strings, so a file matches only when this walk
				// starts from the same root spelling that was used when adding.
				if (entry.getFullPath().equals(f.getPath()))
				{
					found = true ;
					break ;
				}
			}
			
			if (!found)
			{
				throw new Exception("[BackupFilesSet.testBackupFilesSet] f=" + f.getPath() + " not found from hashset") ;
			}
		}
		else
		{// go into directory and check
			File[] files = f.listFiles() ;
			for (int i = 0 ; (files != null) && (i < files.length) ; i++)
			{
				File file = files[i] ;
				verifyFiles(table, file) ;
			}
		}
	}
	
}
