/*
 * Lists what a cloud backup index holds for restore: backup dates and times taken from backup job
 * names, pages of files under a path as RestoreFile objects, the nearest backup job to a given
 * date, and single files at or before a date. Every instance method reads through the
 * CloudFileIndex given to the constructor and its CloudBackupFileOps. The listFiles, list,
 * listChildren and queryRestoreFiles entry points all end in the paged listFiles, which picks a
 * listing call by status mode and then rewrites each file's path, type and latest flag. Static
 * helpers pick backup sets that have destinations and submit one task per destination to a
 * one-thread ConcurrencyManager built on a shared thread group.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.bfs.FileListing;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.PathEntry2;
import com.ixdaria.obc.core.rset.file.PathList3;
import com.ixdaria.obc.core.rset.file.StringPairList;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CloudRestoreListUtil implements BfsConfig
{
	/**
	 * Set only when the system property holds "true" in any letter case; any other value, or no
	 * property, leaves it false.
	 */
	private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.CloudRestoreListUtil.debug"));

	private static final ObcRes resource = ProjectInfo.getResource();
	
	/**
	 * Shared by every ConcurrencyManager this class creates, both the static helpers' managers and
	 * each instance's worker, so all their task threads belong to one group.
	 */
	private static final ThreadGroup threadGroup = new ThreadGroup("CloudRestoreListUtil");
		
	/**
	 * Per-instance single-thread manager, used only by queueRestoreList, so every restore-list
	 * task from one instance goes through it.
	 */
	private ConcurrencyManager worker = new ConcurrencyManager(threadGroup, 1);
	
	private CloudFileIndex cloud;
	
	public CloudRestoreListUtil(CloudFileIndex cloud)
	{
		// A null index fails here because every instance method dereferences cloud without further
		// checks.
		if (cloud == null) throw new RuntimeException("[CloudRestoreListUtil] RemoteBDB.Cloud cannot be null.");
		this.cloud = cloud;
	}
	
	private Collection getBackupNames()
	{
		// These job names are what getBackupDates, getBackupTimes and findNearestBackup read as
		// yyyy-MM-dd-HH-mm-ss timestamps.
		return cloud.getCloudDb().listBackupJobs();
	}
	
	public final PathList3 getBackupDates()
	{
		PathList3 dates = new PathList3(10, 100);
		for (Iterator i = getBackupNames().iterator(); i.hasNext();)
		{
			String name = (String) i.next();
			// Only names that parse with the full timestamp pattern count; all other job names are
			// skipped.
			if (LogUtil.parseDate(name, "yyyy-MM-dd-HH-mm-ss") != null)
			{
				// The first ten characters are the yyyy-MM-dd part, so several jobs on one day
				// collapse into one entry through the contains check.
				String date = name.substring(0, 10);
				PathEntry2 p = new PathEntry2(date);
				if (!dates.contains(p))
				{
					dates.add(p);
				}
			}
		}
		
		if (dates.size() == 0)
		{
			// With no dated job the list still offers one Current entry, which getBackupTimes
			// answers without a lookup.
			dates.addPath("Current");
		}
		
		Collections.sort(dates, RestoreFileUtil.keyOrderDesc);
		
		return dates;
	}
	
	public final StringPairList getBackupTimes(String date)
	{
		StringPairList times = new StringPairList(10, 100);
		
		// Current maps to a single pair whose time is 24-00-00, with no reading of job names.
		if ("Current".equals(date))
		{
			times.addPair(date, "24-00-00");
			return times;
		}
		
		for (Iterator i = getBackupNames().iterator(); i.hasNext();)
		{
			String name = (String) i.next();
			// Prefix match on the date; substring(11) then drops the ten date characters and the
			// dash, so a job named <date>-10-30-00 gives key <date>-10-30-00 and time 10-30-00.
			if (name.startsWith(date))
			{
				String time = name.substring(11);
				times.addPair(date + "-" + time, time);
			}
		}
		
		// A 24-00-00 entry is appended for every real date too, after the job times, and the whole
		// list is then sorted with nameOrderDesc.
		String time = "24-00-00";
		times.addPair(date + "-" + time, time);
		Collections.sort(times, RestoreFileUtil.nameOrderDesc);

		return times;
	}	
		
	public final Collection<RestoreFile> listFiles(final RestoreSet rset, final String parent, final String target, final String restoreMethod, final String mode)
	{
		// Uses the ALL listing type; the caller's mode ends up as the status mode of the paged
		// method.
		return listFiles(rset, parent, target, "ALL", restoreMethod, mode);
	}
	
	public final Collection<RestoreFile> listFiles(final RestoreSet rset, final String parent, final String target, final String type, final String restoreMethod, final String mode)
	{
		ArrayList<RestoreFile> l = new ArrayList<RestoreFile>();
		// Page 0 with pageSize -1 gives start 0, so listing begins at the first file; type fills
		// the mode slot, mode fills statusMode, and the null profile selects a default NameFilter.
		listFiles(rset, l, parent, target, 0, -1, type, null, restoreMethod, mode);
		return l;
	}

	public final Collection<RestoreFile> list(final RestoreSet rset, final String parent, final String target, final String restoreMethod, final String mode)
	{
		return listFiles(rset, parent, target, restoreMethod, mode);
	}

	public final Collection<RestoreFile> listRestoreFiles(final RestoreSet rset, final String parent, final String target, final String type, final String restoreMethod, final String mode)
	{
		return listFiles(rset, parent, target, type, restoreMethod, mode);
	}

	public final int listChildren(final RestoreSet rset, final List<RestoreFile> list, final String parent, final String target, final int page, final int pageSize, final String mode, final SimpleUserProfile userProfile, final String restoreMethod, final String statusMode)
	{
		return listFiles(rset, list, parent, target, page, pageSize, mode, userProfile, restoreMethod, statusMode);
	}

	public final int queryRestoreFiles(final RestoreSet rset, final List<RestoreFile> list, final String parent, final String target, final int page, final int pageSize, final String mode, final SimpleUserProfile userProfile, final String restoreMethod, final String statusMode)
	{
		return listFiles(rset, list, parent, target, page, pageSize, mode, userProfile, restoreMethod, statusMode);
	}

	@SneakyThrows
	public final int listFiles(final RestoreSet rset, final List<RestoreFile> list, final String parent, final String target, final int page, final int pageSize, final String mode, final SimpleUserProfile userProfile, final String restoreMethod, final String statusMode)
	{
		int totalSize = 0;

		// Worked start values for the line below: page 3 with pageSize 50 gives (3-1)*50 = 100;
		// any page of 0 or more with a negative pageSize gives 0; page -1 gives -1.
		String backupJob = rset.getBackupJob();
		
		// A negative page means no paging; pages 0 and 1 both start at the first file.
		int start = (page < 0) ? -1 : ((pageSize < 0) ? 0 : ((page > 0) ? (page - 1) * pageSize : 0));
		
	    // With a user profile the filter takes its pattern, match mode and target, the US locale
	    // and the restore set's type; without one a default NameFilter is built.
	    NameFilter filter = (userProfile != null) ? new NameFilter(true, userProfile.getPattern(), userProfile.getMatchMode(), userProfile.getTarget(), Locale.US, rset.getType()) : new NameFilter();
		
		Collection <BackupFile> col = null;
		CloudFileIndex bfs = cloud;
		CloudBackupFileOps ops = bfs.getCloudDb();
		{
			// A non-empty target replaces parent as the path actually listed; the end of the loop
			// maps each result back to parent.
			String restorePath = ((target == null) || "".equals(target)) ? parent : target;

			FileListing fl = null;
			if ("ALL".equals(statusMode))
			{
				// ALL status lists the range with a directory-format flag that is true only when
				// mode is exactly DIR; any other status passes mode to the by-type listing
				// instead.
				boolean isDirFormat = mode.equals("DIR") ? true : false;
				fl = ops.listFilesInRange(restorePath, filter, start, pageSize, "", isDirFormat, "", backupJob, true);
				col = fl.getFiles();
				// The value returned is the listing's getTotalSize cast to int, separate from how
				// many files this call adds to list.
				totalSize = (int) fl.getTotalSize();
			}
			else
			{
				fl = ops.listFilesPagedByType(backupJob, restorePath, filter, start, pageSize, mode);
				col = fl.getFiles();
				totalSize = (int) fl.getTotalSize();
			}
			
			for (Iterator i = col.iterator(); i.hasNext();)
			{
				RestoreFile rf = new RestoreFile((BackupFile) i.next());
				
				String filePath = rf.getFullPath();
				
				// Show paths with unreadable characters in hex
				if (StringUtil.containsInvalidChars(filePath))
				{
					filePath = (filePath == null) ? "" : LineCommandUtil.toHex(filePath.getBytes("UTF8"));
				}
				
				// The separator depends on the restore set's type and is used below to join the
				// listed path and the file name.
				String separator = rf.getFileSeparator(rset.getType());
				
				if (!"".equals(restoreMethod))
				{
					// A separator is added only when restorePath lacks one, so /a and /a/ both
					// give /a/name; the previous full path is kept as the file system object
					// target path.
					String rp = (restorePath.endsWith(separator)) ? restorePath : restorePath + separator;
			        String name = rf.getName();
					filePath = rp + name;
					rf.setFileSystemObjectTargetPath(rf.getFullPath());
				}
				rf.setFullPath(filePath);
				
				String mFrom = rf.getExMailFrom();
				if (StringUtil.containsInvalidChars(mFrom))
				{
					rf.setExMailFrom(mFrom);
				}
				
				String mTo = rf.getExMailTo();
				if (StringUtil.containsInvalidChars(mTo))
				{
					rf.setExMailTo(mTo);
				}
				
				String mSubject = rf.getExMailSubject();
				if (StringUtil.containsInvalidChars(mSubject))
				{
					rf.setExMailSubject(mSubject);
				}
		        
		        // For link file only
                if (rf.isLinkFile())
                {
                	// Checks run in this order and the first match wins, so a link matching
                	// several kinds gets the earliest code; a link matching none keeps its type.
                	if (rf.isLink2DeltaChecksum())
                	{
                		rf.setType("CD");
                	}
                	else if (rf.isLink2FullChecksum())
                	{
                		rf.setType("C");
                	}
                	else if (rf.isLink2DiffDelta())
                	{
                		rf.setType("D");
                	}
                	else if (rf.isLink2IncDelta())
                	{
                		rf.setType("I");
                	}
                	else if (rf.isLink2Full())
                	{
                		rf.setType("F");
                	}
                }
                
		        boolean isLatest = !ops.deletePhysicalFiles(rf);
		        rf.setLatest(isLatest);
				
				if (target != null && !"".equals(target))
				{
					// Map the listed path back to the parent and keep the original as virtual path
					String rPath = rf.getFullPath();
					// Only the first occurrence of target is replaced: with target /t and parent
					// /p, a path /t/a becomes full path /p/a and keeps /t/a as the virtual path.
					rf.setFullPath(StringUtil.replace(rPath, target, parent, 1));
					
					rf.setVirtualPath(rPath);
				}

				list.add(rf);
			}
		}
		
		return totalSize;
	}
	
	public static Collection<BackupSet> listBackupSets(ProjectInfo pi)
	{
		return getCloudBackupSets(pi);
	}

	public static Collection<BackupSet> getBackupSetList(ProjectInfo pi)
	{
		return getCloudBackupSets(pi);
	}

	public static Collection<BackupSet> getCloudBackupSets(ProjectInfo pi)
	{
		ArrayList<BackupSet> sets = new ArrayList<BackupSet>();
		ArrayList<BackupSet> backupSets;
		// A null or empty list of backup sets returns an empty result, never null.
		if ((backupSets = pi.getProfile().getBackupSets()) == null || backupSets.isEmpty()) 
		{
			return sets;
		}
		for (BackupSet bs : backupSets)
		{
			ArrayList<AbstractDestination> ds;
			// A set is added at most once, for its first destination, because the inner loop
			// breaks right away; sets with null or empty destinations are left out.
			if ((ds = bs.getDestinationSettings().getDestinations()) != null && !ds.isEmpty())
			{
				for (Iterator<AbstractDestination> di = ds.iterator(); di.hasNext();)
				{
					di.next();
					sets.add(bs);
					break;
				}
			}
		}
		return sets;
	}
	
	public static ConcurrencyManager buildCloudList(ProjectInfo pi, String backupDate, CloudEventSource activityAction)
	{
		// Only sets kept by getCloudBackupSets, those with at least one destination, are visited.
		Collection sets = getCloudBackupSets(pi);
		// A new one-thread manager is made for each call in the shared thread group; every
		// destination task of this call goes to it, and it is returned to the caller.
		ConcurrencyManager cm = new ConcurrencyManager(threadGroup, 1);
		for (Iterator i = sets.iterator(); i.hasNext();)
		{
			BackupSet bs = (BackupSet) i.next();
			addSetDestinations(pi, bs, backupDate, activityAction, cm);
		}
		
		return cm;
	}

	public static ConcurrencyManager buildCloudListForSet(ProjectInfo pi, BackupSet bs, String backupDate, CloudEventSource activityAction)
	{
		ConcurrencyManager cm = new ConcurrencyManager(threadGroup, 1);
		addSetDestinations(pi, bs, backupDate, activityAction, cm);
		return cm;
	}

	private static void addSetDestinations(ProjectInfo pi, BackupSet bs, String backupDate, CloudEventSource activityAction, ConcurrencyManager cm)
	{	
		ArrayList<AbstractDestination> ds;
		// A set with no destinations submits nothing to the manager.
		if ((ds = bs.getDestinationSettings().getDestinations()) == null || ds.isEmpty())
		{
			return;
		}
		for (Iterator<AbstractDestination> i = ds.iterator(); i.hasNext();)
		{
			AbstractDestination d = i.next();
			queueDestinationList(pi, bs, d.getId(), backupDate, activityAction, cm);
		}
	}

	public static ConcurrencyManager buildCloudListForDestination(ProjectInfo pi, BackupSet bs, String destId, String backupDate, CloudEventSource activityAction)
	{
		ConcurrencyManager cm = new ConcurrencyManager(threadGroup, 1);
		queueDestinationList(pi, bs, destId, backupDate, activityAction, cm);
		return cm;
	}

	private static void queueDestinationList(ProjectInfo pi, BackupSet bs, String destId, String backupDate, CloudEventSource activityAction, ConcurrencyManager cm)
	{
		CloudDeleteAllFilesTask destTask = new CloudDeleteAllFilesTask(backupDate, bs, destId, activityAction, pi.getSystemLogger());
		// The task name joins the backup set id and the destination id, so listing the same
		// destination again reuses the same name.
		cm.submitAndWait(destTask, "CloudRestoreListUtil-" + bs.getID() + "-" + destId, false);
	}

	/**
	 * Queues the listing of the restore path on this cloud destination.
	 */
	public final void queueRestoreList(RestoreSet restoreSet, String restorePath, int backupSetType, SimpleUserProfile userProfile, Locale locale, boolean isSnapshot)
	{
		// Backup set and destination come from the index, so the task name has the same form as
		// the one the static helpers build.
		BackupSet bs = cloud.getBackupSet();
		AbstractDestination d = cloud.getDestination();
		CloudDeleteRestoreTask rt = new CloudDeleteRestoreTask(restoreSet, restorePath, backupSetType, userProfile, locale, isSnapshot, cloud, bs.getProjectInfo().getSystemLogger());
		// Unlike the static helpers, this submits to the instance's shared worker and does not
		// create a new manager.
		worker.submitAndWait(rt, "CloudRestoreListUtil-" + bs.getID() + "-" + d.getId(), false);
	}
	
	// Returns the nearest backup folder with respect to the input dateString
	public final String findNearestBackup(String dateString)
	{
		// Null or empty input gives Current without reading the job list.
		if ((dateString == null) || ("".equals(dateString))) return "Current";
		
		CloudFileIndex bfs = cloud;
		CloudBackupFileOps ops = bfs.getCloudDb();

		ArrayList children = ops.listBackupJobs();
		if (children.isEmpty()) return "Current"; // Default to use the latest

		// The result depends on CloudBackupFileOps.JOB_SORT, since the loop below returns the
		// first qualifying job in that order.
		Collections.sort(children, CloudBackupFileOps.JOB_SORT);
		// Find the first child that satisfies the following rules:
		// 1. The child is not "Current"
		// 2. If the dateString is "Current", the first such child becomes the reference date
		// 3. Otherwise, if the child's name is alphabetically less than dateString, return it
		for (Iterator i = children.iterator(); i.hasNext();) {
			String child = (String) i.next();
			if (!"Current".equals(child)) 
			{
				if ("Current".equals(dateString)) {
					// With Current as input, the first non-Current job becomes the bound, and a
					// later job is returned only if its name sorts before that bound.
					dateString = child;
				} else if (child.compareTo(dateString) < 0) {
					return child;
				}
			}
		}
		
		// If no job qualifies, the last job in sort order is returned, and that may be Current
		// itself.
		return (String) children.get(children.size() - 1);
	}

	public final BackupFile getBackupFile(String backupDate, String path)
	{
		RestoreJob.trace();

		CloudBackupFileOps local = cloud.getCloudDb();
		BackupFile f = local.findFileAtOrBefore(backupDate, path);
		return f;
	}

	
    /**
	 * @return Returns the cloud database.
	 */
	public final CloudFileIndex getCloud() {
		return cloud;
	}
}
