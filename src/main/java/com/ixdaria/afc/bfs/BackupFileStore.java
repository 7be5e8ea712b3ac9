/*
 * Contract for a store of backup file records: opening a BackupFileList for a user, path and
 * directory, listing or searching entries through a NameFilter, listing stored names, and fetching
 * one BackupFile by path. Each method signals failure through the checked exceptions it declares.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.io.lfs.LfsException;
import com.alrero.backup.BackupFileList;

import java.util.ArrayList;
import java.util.Iterator;

public interface BackupFileStore
{
	public BackupFileList open(String user, String path, String dir, boolean writable)
	throws BfsIoException, BfsIndexException ;
	
	public Iterator list(String job, String path, NameFilter filter)
	throws BfsException, LfsException ;
	
	public ArrayList<String> listNames()
	throws BfsException, LfsException ;
	
	public BackupFile getBackupFile(String path)
	throws BfsException ;
	
	public Iterator search(String user, NameFilter filter, String pattern, String resetValue)
	throws BfsException, LfsException ;
}
