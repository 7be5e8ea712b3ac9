/*
 * Runs a Lotus Domino backup for one destination and chooses between a full database backup and a
 * log-only backup. When the shared tagger is first built, createSpooler asks needsFullBackup about
 * each destination. A destination forces a full backup when it has no jobs, when its latest job is
 * not recorded as completed, or when the database tags stored on it differ from the tags of the
 * selected local databases. If no destination forces it, the tagger is marked, isDatabaseBackup
 * reports a log-only run and uploadBackupFiles keeps the LOG type; otherwise the type is rewritten
 * to DATABASE before uploading.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class BackupLotusDominoCmd extends BackupLotusNotesCmd
{
	/** Key : 파일 패스 Value: DB ID_DB IID(e.g. 0D6D3230_0000000F) */
	private Map<String, String> dbTags = null;
	
	/**
	 * Creates a new instance of BackupLotusDominoCmd
	 */
	public BackupLotusDominoCmd(com.ixdaria.obc.core.bset.file.BackupFileIndex backupManager, BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String workingDirPath, CloudBackupSetCmd backupSetCmd, AbstractDestination destination) throws IOException
	{
		// A null or empty backup type falls back to DATABASE, the same default the superclass
		// constructor applies.
		super(backupManager, backupSet, jobName, (backupType == null || "".equals(backupType)) ? "DATABASE" : backupType, event, workingDirPath, backupSetCmd, destination);

		// The superclass only requires a LotusBackupBase; the Domino subclass is required here
		// because createSpooler casts the field to LotusDominoBackup.
		if(!(backupManager instanceof LotusDominoBackup))
			throw new RuntimeException("BackupLotusNotesCmd.BackupManager is NULL");
	}

	/**
	 * Need to overwrite this method to check the support backup type
	 */
	protected final void prepare()
	{
		// Unlike the Notes job, a LOG type is also accepted; any other value stops the job before
		// it starts.
		if(!"DATABASE".equals(backupTypeCode) &&
		   !"LOG".equals(backupTypeCode))
			throw new RuntimeException("[BackupLotusDominoCmd.checkBackupType] Invalid backup type: " + backupTypeCode);
	}

	/**
	 * Create LotusBackupFile instead of PlainFileBackup.
	 */
	protected final void createFileBackup(boolean encryption)
	{
		// LotusBackupFile receives the current type code; uploadBackupFiles later updates it
		// through setBackupType when a LOG run is switched to DATABASE.
		fileBackup = new LotusBackupFile(info, backupSet, remoteBackup, event, backupTypeCode, true, requestGenerator, workingDirPath);
	}

	protected final void notifyStart()
	{
		super.notifyStart();
		// On Linux the IPC directory is created if missing and set to mode 777, then the running
		// IPC file is created and set to 666; each chmod is awaited so the permissions are in
		// place before the job continues, and exceptions raised here do not stop the start
		// notification.
		if (PlatformFlags.isLinux) {
			try
			{
				File ipcRoot = backupSet.getIpcDir();
				File ipcFile = backupSet.getRunningIpcFile();
				if (!ipcRoot.exists()) {
					com.ixdaria.afc.util.FileUtil.makeDirectories(ipcRoot, true);
				}
				String command[] = { "/bin/chmod", "-R", "777", ipcRoot.getAbsolutePath() };
				Process p = Runtime.getRuntime().exec(command);
				p.waitFor();
				if (!ipcFile.exists()) {
					ipcFile.createNewFile();
				}
				command = new String[] { "/bin/chmod", "-R", "666", ipcFile.getAbsolutePath() };
				p = Runtime.getRuntime().exec(command);
				p.waitFor();
			}
			catch (Exception error) {
			}
		}
	}

	protected final boolean isDatabaseBackup()
	{
		// The tagger is marked only when createSpooler allowed a log-only backup, so an unmarked
		// tagger means databases and logs are both backed up.
		boolean isDbBackup = !spooler.isPermissionSet();
		if (isDbBackup) {
			LotusUtils.log("Backup database and logs");
		} else {
			LotusUtils.log("Backup logs");
		}
		return isDbBackup;
	}

	/**
	 * These three overrides feed startShadowCopy in the base class: the Domino notes.ini path, the
	 * temporary log folder and the log time string that is parsed and shifted by one second.
	 */
	protected final String getBackupTypeName()
	{
		return backupSet.getLotusDominoNotesIniPath();
	}

	protected final String getBackupFolder(LotusBackupBase backupManager)
	{
		return backupManager.getLotusTempLogPath();
	}

	protected final String getTimestamp(LotusBackupBase backupManager)
	{
		return backupManager.getLogTime2();
	}

	protected final LotusPermissionTagger createSpooler(ArrayList<DestinationEvent> additionalEvents, LotusBackupBase backupManager)
	{
		// The base tagger starts unmarked, which means a full database backup unless the check
		// below marks it.
		LotusPermissionTagger p = super.createSpooler(additionalEvents, backupManager);
		
		boolean isLogBackup = !"DATABASE".equals(backupTypeCode);
		
		((LotusDominoBackup) this.backupManager).verifySelectedDatabases(backupSet);
		
		if(isLogBackup)
		{
			// Clearing the cache forces a fresh scan of local database tags for this decision;
			// needsFullBackup fills it on first use and reuses it for the remaining destinations.
			dbTags = null;
			
			// a log backup is only possible if no destination forces a full database backup
			for(Iterator<DestinationEvent> it = additionalEvents.iterator(); it.hasNext();) 
			{
				// The first destination that needs a full backup ends the loop, since one such
				// destination makes the whole shared run a database backup.
				if(needsFullBackup(it.next().getDestination(), backupManager))
				{
					isLogBackup = false;
					break;
				}
			}	
		}	
		
		// Marking the tagger is what later makes isDatabaseBackup return false and lets
		// uploadBackupFiles keep the LOG type.
		if(isLogBackup)
			p.markPermissionSet();
		
		return p;
	}

	/**
	 * 판단식 1: 마지막 백업이 반드시 성공하였고
	 * 판단식 2: 로컬의 dbTag와 클라우드의 dbTag를 비교한다.
	 * 판단식 3: 위 두 조건이 모두 만족되면 Log 백업을 실행하고, 그렇지 않은 경우 DB Backup을 강제로 실행한다.
	 * 
	 * @return (return value) -> isFullDBBackup: true (Full DB), false (Only Log)
	 */
	private boolean needsFullBackup(AbstractDestination destination, LotusBackupBase backupManager)
	{
		// The RestoreSet opens this destination's cloud backup index; the finally block releases
		// it on every return path.
		RestoreSet rset = new RestoreSet(info, new com.ixdaria.obc.core.rset.file.SetDescriptor(backupSet, null), destination.getId());
		
		try
		{
			ArrayList<String> versions = new ArrayList<String>();
			
			com.ixdaria.obc.core.bset.file.CloudFileIndex cloudRemoteBDB = rset.getCloudRemoteBDB();
			Collection dbVersions = cloudRemoteBDB.getCloudDb().getBackupJobs();
					
			if(dbVersions != null && dbVersions.size() > 0)
			{
				versions.addAll(dbVersions);

				// Job names are sorted as strings so the last element is the latest job: for
				// example [A, C, B] becomes [A, B, C] and C is checked. Non-string entries compare
				// as equal.
				Collections.sort(versions, new Comparator() {
						public int compare(Object arg0, Object arg1)
						{
							try 
							{
								if(!(arg0 instanceof String) || !(arg1 instanceof String))
									return 0;
							
								return ((String)arg0).compareTo(((String)arg1));
							} 
							catch (Exception e) 
							{
								return 0;
							}
						}
					});
			}
			
			if(versions.size() > 0)
			{
				rset.setBackupJob((String) versions.get(versions.size() - 1));
				
				// 판단 1: 마지막 백업이 반드시 성공하였고
				if(!isBackupSuccessrful(rset))		
				{
					logInfo(resource.getMessage(
							"MSG_WITH_REASON",
							resource.getMessage("FORCE_FULL_DB_BACKUP"),
							resource.getMessage("LATEST_BACKUP_JOB_NOT_SUCCESSFUL")),
							true);
					return true;
				}
				
				// 1. Collect remote db tags.
				Map<String, String> remoteDbTags = new HashMap<String, String>();
				// A null root starts the listing at the top of the destination with empty paths.
				collectRemoteDbTags(rset, null, remoteDbTags);
				
				// 2. Collect local db tags once and reuse them for the other destinations.
				Map<String, String> localDbTags;
				if (dbTags != null)
					localDbTags = dbTags;
				else {
					dbTags = new HashMap<String, String>();
					collectLocalDbTags(backupManager, dbTags, backupManager.getDataFileDir());
					localDbTags = dbTags;
				}	
				
				// 3. 판단 3
				boolean isDbUpdated = !isEqualMap(localDbTags, remoteDbTags);
				if (isDbUpdated)
				{
					logInfo(resource.getMessage("MSG_WITH_REASON"
							, resource.getMessage("FORCE_FULL_DB_BACKUP")
							, resource.getMessage("LOTUS_DB_UPDATED")) 
							,true);
				}
				return isDbUpdated;
			}
			
			logInfo(resource.getMessage(
					"MSG_WITH_REASON",
					resource.getMessage("FORCE_FULL_DB_BACKUP"),
					resource.getMessage("NO_BACKUP_JOBS_ARE_FOUND")),
					true);
			return true;
		}
		finally
		{
			try {
				// Failures while releasing the index are printed and swallowed, so they cannot
				// replace the method's return value or exception.
				rset.destroyCloudRemoteBDB();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	private static boolean isEqualMap(Map<String, String> local, Map<String, String> remote)
	{
		// Equal sizes plus a matching value for every remote key means the maps hold the same
		// entries; a remote key that is absent locally gives null and fails the equals check. For
		// example, local {a=1_2} and remote {a=1_3} have equal size but return false at the first
		// entry.
		if(local.size() != remote.size())
		{
			LotusUtils.debug("[BackupLotusDominoCmd.isEqualMap] db number does not match, number of local db=" + local.size()+", number of remote db=" + remote.size());
			return false;
		}
		
		Iterator<Map.Entry<String, String>> itr = remote.entrySet().iterator();
		
		while(itr.hasNext())
		{
			Map.Entry<String, String> ie = itr.next();
			
			String ldbid = (String)local.get(ie.getKey());
			
			LotusUtils.debug("[BackupLotusDominoCmd.isEqualMap] local dbtag=" + ie.getValue() + ", remote dbtag=" + ldbid);
			if(!ie.getValue().equals(ldbid))
				return false;
		}
		
		LotusUtils.debug("[BackupLotusDominoCmd.isEqualMap] end");
		
		return true;
	}
	
	private boolean isBackupSuccessrful(RestoreSet rset)
	{
		boolean flag = false;
		
		try
		{
			// Only a record that exists and is completed counts as success; a missing record or
			// any lookup exception yields false, which forces a full backup.
			BackupRecord br = reportManager.findBackupRecord(this.backupSet.getID(), rset.getBackupJob(), rset.getDestinationID());

			if(br != null && br.isCompleted())
				flag = true;
		}
		catch(Exception e)
		{}
		
		return flag;
	}
	
	
	private void collectRemoteDbTags(RestoreSet rset, RestoreFile root, Map<String, String> map)
	{
		// An exception stops the listing at that level; entries already put into the map remain.
		try
		{
			CloudRestoreListUtil cfu = (CloudRestoreListUtil)rset.getCloudRestoreListUtil();

			String fp = "";
			String vp = "";
			
			if(root != null) {
				 fp = root.getFullPath();
				 vp = root.getVirtualPath();
			}
			
			Collection files = (Collection) cfu.listFiles(rset, fp, vp, "", "");
			
			Iterator it = files.iterator();
			
			while(it.hasNext()) {
				RestoreFile entry = (RestoreFile)it.next();
				
				String permission = entry.getFilePermission();
			    String dbid = com.ixdaria.afc.util.BackupSetInfo.getDbId(permission); 
			    
			    // An entry is tagged only when its permission string marks a database, it carries
			    // no file permission and it yields a non-empty database ID; any other directory is
			    // searched recursively, so tagged entries are never descended into.
			    if(com.ixdaria.afc.util.BackupSetInfo.isDb(entry.getFilePermission())&&
			      !LotusUtils.hasFilePermission(entry)&&
			    	dbid != null && !"".equals(dbid)) {
			    	map.put(entry.getFullPath()
			    		   ,buildDbTag(
			    	    		   dbid
			    	    		   ,	com.ixdaria.afc.util.BackupSetInfo.getDbIid(permission)));  
			    }else {
			    	if(entry.isDir())
			    		collectRemoteDbTags(rset,entry,map);
			    }
			}
		} catch(Exception ex) {
		}
	}

	private static String buildDbTag(String id, String iid)
	{
		StringBuffer sb = new StringBuffer();
		// For example, id A1 and iid B2 produce A1_B2.
		sb.append(id).append("_").append(iid);

		return sb.toString();
	}
	
	//dbtMap[path] = id _ iid 
	private void collectLocalDbTags(LotusBackupBase backupManager, Map<String, String> dbtMap, LotusFile lf) 
	{
		LotusFile files[] = backupManager.listFiles2(lf);
		
		for(LotusFile f: files)
		{
			String p = f.getPhysicalPath();
			String vp = f.getVirtualPath();
						
			// An entry is walked when it is selected, partially selected or matched by the
			// effective filter list on its physical path; directories that are not selected are
			// not descended.
			boolean includeByFilter = Filter.isIncluded(backupSet.getEffectiveFilterList(), p);
			
			boolean isSelected = (backupSet.isSelected(vp) || backupSet.isPartial(vp) || includeByFilter);
			
			if(isSelected)
			{
				if(f.isDir())
					collectLocalDbTags(backupManager, dbtMap, f);
				else if(f.isNoteFile())
				{
					backupManager.setDatabaseInfo(f);
					
					// Only databases that report logging are tagged, so unlogged databases never
					// appear in the local map.
					if(f.isLogged())
					{
						// A database link is keyed by its target path, and other databases by
						// their physical path.
						String path = f.isDBLink() ? f.getLinkTargetPath() : f.getPhysicalPath();
						dbtMap.put(path, buildDbTag(f.getDBID(), f.getDBIID()));
					}
				}
			}
		}
	}
	
	protected final void uploadBackupFiles()
	{
		if(isStopState())
			return;
		
		if("DATABASE".equals(backupTypeCode))
		{
			super.uploadBackupFiles();
		}
		else
		{
			// switch to DATABASE backup if a log backup is not allowed
			if(!spooler.isPermissionSet())   
			{
				// The type switch happens on this job before the upload, and the file backup
				// object is told too, so both use DATABASE.
				backupTypeCode = "DATABASE";
				if(fileBackup instanceof LotusBackupFile)
					((LotusBackupFile)fileBackup).setBackupType(backupTypeCode);
				
			}
				
			super.uploadBackupFiles();
		}	
	}
}
