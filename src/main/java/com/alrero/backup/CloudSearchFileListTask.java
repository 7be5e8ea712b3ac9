package com.alrero.backup;

import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.cloud.NameHolder;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cloud File Search Command class.<br>
 * <br>
 * 
 */
public final class CloudSearchFileListTask implements Runnable
{
	/**
	 * Stays "" when unset; run() treats an empty path as no selected path.
	 */
	private String path = "";
	
	private String keyword = "";
	
	private BlockDB indexDb = null;
	
	private BlockDB cacheDb = null;
	
	private String userId = "";
	
	private String serverHost ="";
	
	private String serverPort ="";
	
	private String authKey = "";
	
	private CloudFileIndex cloudStorage = null;
	
	private CloudFileManager searcher = null;
	
	private boolean failed = false;
	
	private boolean succeeded = false;
	
	/**
	 * 1 searches the jobs after the backup job, 2 every job; 0 leaves it to the backup job given.
	 */
	private int searchScope = 0;
	
	/**
	 * Rejects a null cloudStorage. The searcher is built here, not in run(), so cancel() can reach
	 * it even before run() starts.
	 */
	public CloudSearchFileListTask (String keyword, String path, File setting, BlockDB indexDb, BlockDB cacheDb, String userId, String serverHost, String serverPort, String authKey, CloudFileIndex cloudStorage )
	{
		if ( cloudStorage == null )
		{
			throw new RuntimeException("[CloudSearchFileListCmd] RemoteBDB.Cloud cannot be null.");
		}
		
		this.keyword 	= keyword;
		this.path 		= path;
		this.indexDb 	= indexDb;
		this.cacheDb 	= cacheDb;
		this.userId 	= userId;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.authKey	= authKey;
		this.cloudStorage = cloudStorage;
		this.searcher = new CloudFileManager(cloudStorage);
	}

	/**
	 * The search that the restore search explorer starts: the keyword is the name pattern, matched by
	 * matchMode against the entries that target names ("toFile", "toDir", "toFileDir"); hits go to
	 * dirDb and fileDb.
	 */
	public CloudSearchFileListTask (String backupJob, String path, String keyword, BlockDB dirDb, BlockDB fileDb, String timeZone, String matchMode, String target, int searchScope, CloudFileIndex cloudStorage )
	{
		this(backupJob, path, (File) null, dirDb, fileDb, timeZone, keyword, matchMode, target, cloudStorage);
		this.searchScope = searchScope;
	}

	public final void cancel() 
	{
		if (searcher != null)
		{
			searcher.stopFileSearch();
		}
	}
	
	public final void run()
	{
		// Both flags are cleared first so a rerun does not report the previous outcome.
		failed = false;
		succeeded = false;
		
		try
		{
			String filterExt = "";
			ArrayList selPaths = new ArrayList(1);			
			
			// An empty path leaves selPaths empty, so no path is passed to the search.
			if( ! "".equals(path)  )
				selPaths.add(new NameHolder(path,""));
				
			boolean skipDir = true;
			NameFilter filter = new NameFilter(skipDir, serverHost, serverPort, authKey, Locale.getDefault(), cloudStorage.getBackupSet().getType());
			// 2 lists by modification when no keyword is given, 1 searches for the keyword
			int filterType = searchScope != 0 ? searchScope : "".equals(keyword) ? 2 : 1;
			// The keyword is passed only for a keyword search; listing by modification gets an
			// empty string.
			String keywd = (filterType == 1)? keyword:"";	

            succeeded = searcher.startFileSearch(filterExt, userId, filter, filterType, keywd, selPaths, cacheDb, indexDb, filterExt);
		}
		catch (Exception e)
		{			
			// Any exception sets failed and leaves succeeded false. Both flags are also false when
			// the search itself returns false.
			failed = true;
			e.printStackTrace();
		}		
	}

	public final boolean isSucceeded() 
	{
		return succeeded;
	}

	public final boolean isFailed() 
	{
		return failed;
	}
}
