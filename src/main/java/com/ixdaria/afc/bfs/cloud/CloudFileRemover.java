/*
 * Deletes selected entries from a cloud backup store by walking its directory tree and matching
 * each entry against encoded include and exclude specs. removeFiles lists entries through
 * listFilesInRange, and removeFilesInJob lists them through listFilesPagedByType under jobRoot. At
 * each level the walk skips, descends into or deletes an entry, then appends a FileRecord to the
 * caller's deleted or skipped list. Both walks share entryIndex, the counters, errorMessage,
 * visitedDirs and the lazily chosen separator, so a second run on one instance continues numbering
 * and keeps the earlier visited set. getTotalSize separately removes three fixed subtrees under
 * storagePath.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.bfs.FileListing;
import com.ixdaria.afc.bfs.FileRecord;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements BfsConfig, whose CURRENT_JOB_LENGTH, ALL_JOBS_LENGTH and BACKUP_JOB_LENGTH give the
 * widths of the job suffixes peeled off each spec string.
 */
public final class CloudFileRemover implements BfsConfig
{
	private final String jobRoot;
	private final String storagePath;
	private final NameFilter backupOptions;
	/**
	 * Specs are raw Strings. Every selection method decodes them again on each call, and nothing
	 * decoded is cached between entries.
	 */
	private final List excludeSpecs;
	private final List includeSpecs;
	/**
	 * All listing, lookup and deletion passes through this store. Each delete also receives the
	 * caller's FileSummaryCalculator.
	 */
	private final CloudBackupFileOps fileStore;
	/**
	 * Sequence number stamped on every FileRecord, deleted and skipped alike. It is never reset,
	 * so indexes stay unique across both walks of one instance.
	 */
	private       long       entryIndex          = 0;
	private       long       deletedCount;
	private       long       skippedCount;
	/**
	 * Holds only the first skip reason. Later skips reuse it in their event text, because it is
	 * assigned only while it is still empty.
	 */
	private       String     errorMessage        = "";
	private final long       fromTime;
	private final long       toTime;
	/**
	 * Receives only the targets of followed directory links. A directory whose own path is already
	 * listed here is not descended into, which keeps a link pointing back above itself from
	 * recursing without end.
	 */
	private final ArrayList<String>  visitedDirs;
	/**
	 * Chosen by the first buildPath call that has a non-empty parent, then reused for every later
	 * path on this instance. emptySeparator, char 0, marks it as not yet chosen.
	 */
	private       char       separator           = 0;
	private static char       emptySeparator      = 0;

	// follow symbolic links to directories
	private              boolean     followLinks                        = false;
	/**
	 * Called for every skip and every caught per-entry exception, so it must be non-null before a
	 * walk starts.
	 */
	private              GeneralEvent eventHandler;

	/**
	 * Checked before each entry at every recursion level and never reset.
	 */
	private boolean cancelled = false;
	
	/**
	 * Plain ascending String order for job names. A pair with a null side counts as equal instead
	 * of throwing.
	 */
	private Comparator pathComparator = new Comparator() {
		public final int compare(Object obj1, Object obj2)
		{
			if (obj1 == null || obj2 == null)
			{
				return 0;
			}
			else
			{
				return ((String)obj1).compareTo((String)obj2);
			}
		}
	};

	/**
	 * A null backupOps is replaced with a fresh NameFilter, so the listing calls never receive
	 * null. Counters start at zero, and the visited set starts empty for this instance.
	 */
	public CloudFileRemover(String label, String accountName, String storagePath, String jobRoot, List include, List exclude,
									NameFilter backupOps, CloudBackupFileOps fileOps, boolean isFollowSymbolicLink, GeneralEvent generalEvent )
	{
		this.storagePath = storagePath;
		this.jobRoot       = jobRoot;
		this.includeSpecs  = include;
		this.excludeSpecs  = exclude;
		if (backupOps == null)
		{
			this.backupOptions = new NameFilter();
		}
		else
		{
			this.backupOptions = backupOps;
		}
		// Both bounds are parsed from fixed text, so every listing call this instance makes uses
		// the same time range, 0 to -1.
		this.fromTime      = Long.parseLong("0");
		this.toTime        = Long.parseLong("-1");
		this.fileStore     = fileOps;
		this.deletedCount  = 0;
		this.skippedCount  = 0;
		this.visitedDirs   = new ArrayList<String>();
		this.followLinks   = isFollowSymbolicLink;

		eventHandler = generalEvent;
	}

	public final String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * For each of the subfolders files, blocks and logs that exists under storagePath, calls
	 * deleteTreeDefault on it and adds the returned value. A missing subfolder adds nothing, so a
	 * storage path with none of them yields 0. A CloudException from exists or a delete propagates
	 * at once, after any earlier subfolders have already been processed.
	 */
	public final long getTotalSize(CloudManager cloudManager) throws CloudException
	{
		long total = 0;

		if ( cloudManager.exists(storagePath, "files") )
		{
			total += cloudManager.deleteTreeDefault(storagePath + CloudManager.getPathSeparator() + "files");
		}

		if ( cloudManager.exists(storagePath, "blocks") )
		{
			total += cloudManager.deleteTreeDefault(storagePath + CloudManager.getPathSeparator() + "blocks");
		}

		if ( cloudManager.exists(storagePath, "logs") )
		{
			total += cloudManager.deleteTreeDefault(storagePath + CloudManager.getPathSeparator() + "logs");
		}

		return total;
	}

	/**
	 * Starts at the root with no parent selection and an empty real path, so top-level entries are
	 * matched by their own full paths. Results are appended to the caller's lists, which are not
	 * cleared first.
	 */
	public final void removeFiles(FileSummaryCalculator totals, ArrayList deletedFiles, ArrayList skippedFiles)
	{
		traverseDirectory("", totals, deletedFiles, skippedFiles, false, false, "");
	}

	/**
	 * Processes one directory level. parentSelected and parentChildSelected are the parent's own
	 * results from isSelected and hasSelectedChild. parentRealDir is the path below a followed
	 * link, and it is empty while no link has been crossed. An exception on any entry is reported
	 * through eventHandler, and the loop moves on to the next entry.
	 */
	private void traverseDirectory(String dir, FileSummaryCalculator totals, ArrayList deleted,
																	ArrayList skipped, boolean parentSelected, boolean parentChildSelected, String parentRealDir )
	{
		String backup;
		String base;
		String orig;
		String id;
		BackupFile bf;
		String result;
		FileListing listing = fileStore.listFilesInRange( dir, backupOptions, fromTime, toTime, "", false, "", "", false );

		Collection contents = listing.getFiles();

		// Because the flag is tested before each entry at every level, a cancel takes effect after
		// the entry in progress and unwinds the whole recursion.
		for (Iterator i = contents.iterator(); i.hasNext() && !cancelled; )
		{
			try
			{
				bf = (BackupFile)i.next();
				// Checksum companions are never handled on their own. They are removed together
				// with their data file further below.
				if (bf.isChecksumPairFile() || bf.isLinkChecksumFile())
				{
					continue;
				}
				id     = bf.getType();
				base   = bf.getBackupJob();
				backup = bf.getInBackupJob();
				orig   = bf.getFullPath();
				// A link entry that cannot be found again under its own type is retried with the
				// type given by the last character of its target. If that lookup also returns
				// null, the entry is dropped with no record.
				if (bf.isLinkFile())
				{
					BackupFile check = fileStore.findFileByJob(backup, bf.getFullPath(), id, base);
					if (check == null)
					{
						id = bf.getTarget().substring(bf.getTarget().length() - 1);
						bf = fileStore.findFileByJob(backup, bf.getFullPath(), id, base);
						if (bf == null)
						{
							// skip
							continue;
						}
						id = bf.getType();
					}
				}

				// below a followed link, the file is matched by its path under the link
				String filePath = buildPath( bf, parentRealDir, orig );

				// Both checks use filePath, which is the link-relative path when one exists.
				// Lookups and deletions below keep using orig.
				boolean shouldInclude = isSelected( filePath, bf );
				boolean childSelected = hasSelectedChild( filePath, bf );

				// An undeletable selected entry is recorded as skipped only when the parent was
				// not selected or the parent itself has a selected descendant. Example: a parent
				// selected with no selected child gives parentSelected true and
				// parentChildSelected false. An undeletable child then falls to the else branch
				// and is handled like any other selected entry.
				if( !canDelete(bf) && shouldInclude && (!parentSelected || parentChildSelected) )
				{
					skipped.add(new FileRecord(entryIndex, orig, backup, base, id));
					entryIndex++;
					skippedCount++;

					if ("".equals(errorMessage))
					{
						errorMessage = "File cannot be deleted because there is another file referring to it.";
					}

					eventHandler.fireErrorEvent("Skipped deleting file '" + bf.getFullPath() + "', " + errorMessage);
				}
				else
				{
					// Entries that are neither selected nor hold a selected descendant are left
					// untouched and are not recorded.
					if( !shouldInclude && !childSelected )
					{
						continue;
					}

					if( bf.isDir() )
					{
						// result is the real-path prefix passed to the children. It stays
						// unchanged when links are not followed. For a followed link it becomes
						// orig only when no prefix is set yet. For a plain directory, buildPath
						// appends the directory's name to a non-empty prefix.
						result = parentRealDir;
						String targetPath = orig;
						// The check uses the stored path. Only link targets are ever added, so it
						// catches a directory that was already entered through a link.
						if (!visitedDirs.contains(targetPath))
						{
							if (followLinks )
							{
								if (bf.isFileSystemObjectToDir())
								{
									// symbolic dir
									targetPath = bf.getFileSystemObjectTargetPath();
									// add to visitedDirs to checking endless loop if symbolic target underneath to symbolic dir
									visitedDirs.add(targetPath);
									if (result.length() == 0)
									{
										result = orig;
									}
								}
								else
								{
									result = buildPath( bf, result, orig );
								}
							}
							// Children are processed before the directory itself, so its directory
							// entries are removed only after everything below it. Example: a
							// directory that is selected with no selected descendant has its DIR
							// entries removed from every job by addDirectoryEntries. If any spec
							// names a path below it, childSelected is true and those entries stay.
							traverseDirectory(targetPath, totals, deleted, skipped, shouldInclude, childSelected, result);
							if (shouldInclude && !childSelected)
							{
								addDirectoryEntries(orig, totals, deleted);
							}
						}
					}
					else if (shouldInclude)
					{
						// The checksum companion is removed first when one exists: CHECKSUM for
						// type F, CHECKSUM_DELTA for D and I, and LINK_CHECKSUM for LD. Other
						// types have no companion looked up.
						if ("F".equals(id))
						{
							BackupFile checksum = fileStore.findFileByJob(backup, orig, BackupFileType.CHECKSUM, base);
							if (checksum != null)
							{
								fileStore.delete(backup, orig, base, BackupFileType.CHECKSUM, totals);
							}
						} else if ("D".equals(id) || "I".equals(id)){
							BackupFile checksumDelta = fileStore.findFileByJob(backup, orig, BackupFileType.CHECKSUM_DELTA, base);
							if (checksumDelta != null)
							{
								fileStore.delete(backup, orig, base, BackupFileType.CHECKSUM_DELTA, totals);
							}
						} else if ("LD".equals(id))
						{
							BackupFile bchecksum = fileStore.findFileByJob(backup, orig, BackupFileType.LINK_CHECKSUM, base);
							if (bchecksum != null )
							{
								fileStore.delete(backup, orig, base, BackupFileType.LINK_CHECKSUM, totals);
							}
						}

						// The entry is deleted under the type decoded from its code. It is
						// recorded as deleted once delete returns without throwing.
						fileStore.delete(backup, orig, base, BackupFileType.fromCode(id), totals);

						deleted.add(new FileRecord(entryIndex, orig, backup, base, id));
						entryIndex++;
						deletedCount++;
					}
				}
			}
			catch (Exception e)
			{
				eventHandler.fireErrorEvent(e);
			}
		}
	}

	// A spec is a path followed by its backup job, its in-backup job and its type.
	private boolean isSelected(String realPath, BackupFile file) throws CbfsException
	{
		// Include specs run first and exclude specs second. selected follows the last spec that
		// won. bestMatch holds the spec path that a later directory spec or exclude must be
		// strictly longer than.
		boolean selected = false;
		String filePath = file.getFullPath();
		// A non-empty realPath replaces the stored path, so entries below a followed link match
		// specs written against the link's path.
		if (realPath.length() > 0)
		{
			filePath = realPath;
		}
		String fileType = file.getType();
		String fileJob = file.getBackupJob();
		String fileInJob = file.getInBackupJob();
		String bestMatch = "";

		for (int i = 0; i < includeSpecs.size(); i++)
		{
			String path = (String) includeSpecs.get(i);
			String type = "";
			String inJob = "";
			String job = "";
			boolean allJobs = false;
			// Suffixes are peeled from the right. The type is two characters if the last two are
			// LC or LD, and one character otherwise. Next comes the in-backup job: Current, ALL,
			// or BACKUP_JOB_LENGTH characters. Last comes the backup job: ALL or BACKUP_JOB_LENGTH
			// characters. Example: a spec ending in LD keeps type LD and loses two characters,
			// while one ending in F keeps type F and loses one.
			if (path.length() > 0)
			{
				type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					type = path.substring(path.length() - 1);
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			// Only the Current form stores its suffix in inJob. ALL sets allJobs and leaves inJob
			// empty, and the include test treats an empty job field as matching any job.
			if (path.endsWith("Current"))
			{
				inJob = path.substring(path.length() - BfsConfig.CURRENT_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				inJob = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				job = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			// A spec that decodes to an empty path selects every entry and returns at once, so no
			// later include and no exclude spec is consulted.
			if ("".equals(path))
			{
				return true;
			}
			// When the entry the spec names cannot be found, its type is rewritten to LD, or to LC
			// for C and CD. After the rewrite, isSameKind is true only for LD entries, and the T
			// subtree branch below no longer applies to that spec.
			if (!allJobs && fileStore.findFileByJob(inJob, path, type, job) == null)
			{
				if (!"C".equals(type) && !"CD".equals(type))
				{
					type = "LD";
				}
				else
				{
					type = "LC";
				}
			}
			// A same-kind spec selects only an exact path whose job fields match, where an empty
			// job field accepts any job.
			if (isSameKind(type, fileType))
			{
				if ((job.equals("") || fileJob.equals(job)) && path.equals(filePath)
						&& (inJob.equals("") || fileInJob.equals(inJob)))
				{
					bestMatch = path;
					selected = true;
				}
			}
			else if ("T".equals(type) && filePath.startsWith(path) && filePath.length() >= path.length()
					&& bestMatch.length() < path.length())
			{
				// A directory spec selects entries below it. startsWith alone would accept /ab for
				// /a, so the loop climbs filePath through getParentPath until null and requires
				// the spec path to appear exactly as one of those ancestors.
				for (String parent = filePath; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(path))
					{
						bestMatch = path;
						selected = true;
						break;
					}
				}
			}
		}

		// Exclude specs are decoded the same way, except that a job suffix is stripped only when
		// the remainder is longer than BACKUP_JOB_LENGTH, not when it is equal to it.
		for (int i = 0; i < excludeSpecs.size(); i++)
		{
			String path = (String) excludeSpecs.get(i);
			String type = "";
			String inJob = "";
			String job = "";
			boolean allJobs = false;
			if (path.length() > 0)
			{
				type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					type = path.substring(path.length() - 1);
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				inJob = path.substring(path.length() - BfsConfig.CURRENT_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				inJob = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				job = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (!allJobs && fileStore.findFileByJob(inJob, path, type, job) == null)
			{
				if (!"C".equals(type) && !"CD".equals(type))
				{
					type = "LD";
				}
				else
				{
					type = "LC";
				}
			}
			boolean neitherIsDir = !"T".equals(fileType) && !"T".equals(type);
			boolean samePath = path.equals(filePath);
			boolean sameType = type.equals(fileType);
			boolean sameJob = job.equals(fileJob);
			boolean sameInJob = inJob.equals(fileInJob);
			boolean bothDelta = "D".equals(type) && "D".equals(fileType);
			boolean bothIncremental = "I".equals(type) && "I".equals(fileType);
			boolean bothLinkDelta = "LD".equals(type) && "LD".equals(fileType);
			// An exclude clears selected when all of these hold: it names filePath or one of its
			// ancestors, its path is longer than the best match so far, and it covers all jobs or
			// agrees on the in-backup job. Example: include directory /a and exclude /a/b. For
			// /a/b/c, the include sets bestMatch to /a, and the longer /a/b passes the length test
			// and deselects the entry. An exact include of /a/b/c would set bestMatch to the full
			// path, which no exclude could then beat.
			if ((allJobs || sameInJob && (!neitherIsDir || !samePath || sameType)
					&& (!bothDelta || sameJob || !samePath) && (!bothIncremental || sameJob || !samePath)
					&& (!bothLinkDelta || sameJob || !samePath)) && filePath.startsWith(path)
					&& filePath.length() >= path.length() && bestMatch.length() < path.length())
			{
				for (String parent = filePath; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(path))
					{
						bestMatch = path;
						selected = false;
						break;
					}
				}
			}
		}
		return selected;
	}

	// true if a spec names a path below this file
	private boolean hasSelectedChild(String realPath, BackupFile file) throws CbfsException
	{
		// Only the path part of each spec affects the result. An include spec that decodes to an
		// empty path returns false at once, before any later spec or exclude is checked.
		String filePath = file.getFullPath();
		if (realPath.length() > 0)
		{
			filePath = realPath;
		}

		for (int i = 0; i < includeSpecs.size(); i++)
		{
			String path = (String) includeSpecs.get(i);
			String type = "";
			String inJob = "";
			String job = "";
			boolean allJobs = false;
			if (path.length() > 0)
			{
				type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					type = path.substring(path.length() - 1);
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				inJob = path.substring(path.length() - BfsConfig.CURRENT_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				inJob = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				job = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if ("".equals(path))
			{
				return false;
			}
			if (!allJobs)
			{
				fileStore.findFileByJob(inJob, path, type, job);
			}
			// The spec path must be strictly longer than filePath and must reach it through
			// repeated getParentPath calls. Equal paths do not count as a child.
			if (path.startsWith(filePath) && path.length() > filePath.length())
			{
				for (String parent = path; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(filePath))
					{
						return true;
					}
				}
			}
		}

		// Exclude specs count as well. A directory with an excluded descendant is therefore walked
		// into, and its own DIR entries are kept instead of removed whole.
		for (int i = 0; i < excludeSpecs.size(); i++)
		{
			String path = (String) excludeSpecs.get(i);
			if (path.length() > 0)
			{
				String type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.startsWith(filePath) && path.length() > filePath.length())
			{
				for (String parent = path; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(filePath))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes the DIR entry at path from every backup job that has one, visiting jobs in
	 * pathComparator order. The cast requires listBackupJobs to return a List, which the sort
	 * reorders in place. A record of type T is added only when delete reports a removal.
	 * Exceptions propagate to the caller's per-entry catch.
	 */
	private void addDirectoryEntries( String path, FileSummaryCalculator totals, ArrayList deletedFiles) throws CbfsException {
		Collection allBackupSets = fileStore.listBackupJobs();
		Collections.sort((List)allBackupSets, pathComparator);

		for (Iterator i2 = allBackupSets.iterator(); i2.hasNext();)
		{
			String backup = (String)i2.next();
			BackupFile backupFile = fileStore.findFileByJob( backup, path, BackupFileType.DIR, "");
			if (backupFile != null)
			{
				boolean fileInfoRemoved = fileStore.delete(backup, path, "", BackupFileType.DIR, totals);
				if (fileInfoRemoved)
				{
					deletedFiles.add(new FileRecord(entryIndex, path, backup, "", "T"));
					entryIndex++;
					deletedCount++;
				}
			}
		}
	}

	private boolean canDelete(BackupFile file)
	{
		String filename = file.getFullPath();
		String id = file.getType();
		String backup = file.getInBackupJob();
		String base = file.getBackupJob();

		if ("D".equals(id) || "I".equals(id) || file.isLink2Delta()){
			BackupFile backupFile = fileStore.findFileOfType(backup, filename, id);
			if (backupFile == null)
			{
				return false;
			}
			String bfilename = backupFile.getFullPath();
			String bid = backupFile.getType();
			String bbase = backupFile.getBackupJob();
			String bbackup = backupFile.getInBackupJob();
			return bfilename.equals(filename) && bid.equals(id)
							&& bbase.equals(base) && bbackup.equals(backup);
		} else if (file.isFullBackupFile() || file.isLink2Full()){
			if (fileStore.hasNewerDelta(file))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Any non-directory spec type matches an LD entry. Otherwise both types must be F, both D, or
	 * both I. Example: (F, LD) gives true, (T, LD) gives false, and (LC, F) gives false.
	 */
	private static boolean isSameKind(String checkType, String sourceType)
	{
		if ( !"T".equals(checkType) && "LD".equals(sourceType) ) return true;
		boolean sameType = "F".equals(checkType) && "F".equals(sourceType);
		boolean sameDir = "D".equals(checkType) && "D".equals(sourceType);
		boolean sameIncremental = "I".equals(checkType) && "I".equals(sourceType);

		return sameType || sameDir || sameIncremental;
	}

	/**
	 * Same walk as removeFiles, but it lists entries under jobRoot and keeps no parent-selection
	 * state.
	 */
	public final void removeFilesInJob(FileSummaryCalculator totals, ArrayList deletedFiles, ArrayList skippedFiles)
	{
		traverseJobDirectory("", totals, deletedFiles, skippedFiles, "");
	}

	/**
	 * Differs from traverseDirectory in two ways. Every undeletable selected entry is recorded as
	 * skipped, whatever the parent's selection. A selected directory's entries are removed through
	 * addDirectoryEntriesFrom, limited by jobRoot.
	 */
	private void traverseJobDirectory( String dir, FileSummaryCalculator totals, ArrayList deleted,
																		ArrayList skipped, String parentRealPath )
	{
		String backup;
		String base;
		BackupFile  bf;
		String result;
		FileListing listing = fileStore.listFilesPagedByType( jobRoot, dir, backupOptions, fromTime, toTime, false);

		Collection contents = listing.getFiles();

		for (Iterator i = contents.iterator(); i.hasNext() && !cancelled; )
		{
			try
			{
				bf = (BackupFile)i.next();
				if (bf.isChecksumPairFile() || bf.isLinkChecksumFile())
				{
					continue;
				}
				String id = bf.getType();
				base = bf.getBackupJob();
				backup = bf.getInBackupJob();
				if (bf.isLinkFile())
				{
					BackupFile check = fileStore.findFileByJob(backup, bf.getFullPath(), id, base);
					if (check == null)
					{
						id = bf.getTarget().substring(bf.getTarget().length() - 1);
						bf = fileStore.findFileByJob(backup, bf.getFullPath(), id, base);
						if (bf == null)
						{
							// skip
							continue;
						}
						id = bf.getType();
					}
				}

				// below a followed link, the file is matched by its path under the link
				String filePath = buildPath( bf, parentRealPath, bf.getFullPath() );

				boolean shouldInclude = isSelectedInJob( filePath, bf );
				boolean childSelected = hasSelectedChildInJob( filePath, bf );

				if ( !canDelete(bf) && shouldInclude )
				{
					skipped.add(new FileRecord(entryIndex, bf.getFullPath(), backup, base, id));
					entryIndex++;
					skippedCount++;

					if ("".equals(errorMessage))
					{
						errorMessage = "File cannot be deleted because there is another file referring to it.";
					}

					eventHandler.fireErrorEvent("Skipped deleting file '" + bf.getFullPath() + "', " + errorMessage);
				}
				else
				{
					if( !shouldInclude && !childSelected )
					{
						continue;
					}
					// Lookups, deletions and records use the stored full path. filePath serves
					// only for matching.
					String fileFullPath = bf.getFullPath();
					if( bf.isDir() )
					{
						result = parentRealPath;

						String targetPath = fileFullPath;
						if( !visitedDirs.contains(targetPath) )
						{
							if( followLinks )
							{
								if ( bf.isFileSystemObjectToDir() )
								{
									// symbolic dir
									targetPath = bf.getFileSystemObjectTargetPath();
									// add to visitedDirs to checking endless loop if symbolic target underneath to symbolic dir
									visitedDirs.add( targetPath );

									if (result.length() == 0)
									{
										result = fileFullPath;
									}
								}
								else
								{
									result = buildPath( bf, result, fileFullPath );
								}
							}
							// The directory's own entries are handled after the recursion returns,
							// for the same ordering reason as in traverseDirectory.
							traverseJobDirectory(targetPath, totals, deleted, skipped, result );
							if (shouldInclude && !childSelected)
							{
								addDirectoryEntriesFrom( fileFullPath, jobRoot, totals, deleted);
							}
						}
					}
					else if (shouldInclude)
					{
						if ("F".equals(id))
						{
							BackupFile checksum = fileStore.findFileByJob(backup, fileFullPath, BackupFileType.CHECKSUM, base);
							if (checksum != null)
							{
								fileStore.delete(backup, fileFullPath, base, BackupFileType.CHECKSUM, totals);
							}
						}
						else if ("D".equals(id) || "I".equals(id))
						{
							BackupFile dchecksum = fileStore.findFileByJob(backup, fileFullPath, BackupFileType.CHECKSUM_DELTA, base);
							if (dchecksum != null )
							{
								fileStore.delete(backup, fileFullPath, base, BackupFileType.CHECKSUM_DELTA, totals);
							}
						}
						else if ("LD".equals(id))
						{
							BackupFile bchecksum = fileStore.findFileByJob(backup, fileFullPath, BackupFileType.LINK_CHECKSUM, base);

							if (bchecksum != null )
							{
								fileStore.delete(backup, fileFullPath, base, BackupFileType.LINK_CHECKSUM, totals);
							}
						}

						fileStore.delete(backup, fileFullPath, base, BackupFileType.fromCode(id), totals);

						deleted.add(new FileRecord(entryIndex, fileFullPath, backup, base, id));
						entryIndex++;
						deletedCount++;
					}
				}
			}
			catch (Exception e)
			{
				eventHandler.fireErrorEvent(e);
			}
		}
	}

	/**
	 * Decodes specs exactly as isSelected does. Here an include of the same kind needs exact
	 * equality of both job fields, so a spec with an empty job matches only entries whose job
	 * fields are also empty.
	 */
	private boolean isSelectedInJob(String realPath, BackupFile file) throws CbfsException
	{
		boolean selected = false;
		String filePath = file.getFullPath();
		if (realPath.length() > 0)
		{
			filePath = realPath;
		}
		String fileType = file.getType();
		String fileJob = file.getBackupJob();
		String fileInJob = file.getInBackupJob();
		String bestMatch = "";

		for (int i = 0; i < includeSpecs.size(); i++)
		{
			String path = (String) includeSpecs.get(i);
			String type = "";
			String inJob = "";
			String job = "";
			boolean allJobs = false;
			if (path.length() > 0)
			{
				type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					type = path.substring(path.length() - 1);
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				inJob = path.substring(path.length() - BfsConfig.CURRENT_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				inJob = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				job = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if ("".equals(path))
			{
				return true;
			}
			// When the named entry is missing, only C and CD types are rewritten, to LC. The file
			// argument is already dereferenced above, so other types keep their decoded value, and
			// a missing directory spec still selects its subtree.
			if (!allJobs && fileStore.findFileByJob(inJob, path, type, job) == null)
			{
				if ("C".equals(type) || "CD".equals(type))
				{
					type = "LC";
				}
				else if (file == null)
				{
					type = "LD";
				}
			}
			if (isSameKind(type, fileType))
			{
				if (fileJob.equals(job) && path.equals(filePath) && fileInJob.equals(inJob))
				{
					bestMatch = path;
					selected = true;
				}
			}
			else if ("T".equals(type) && filePath.startsWith(path) && filePath.length() >= path.length()
					&& bestMatch.length() < path.length())
			{
				for (String parent = filePath; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(path))
					{
						bestMatch = path;
						selected = true;
						break;
					}
				}
			}
		}

		for (int i = 0; i < excludeSpecs.size(); i++)
		{
			String path = (String) excludeSpecs.get(i);
			String type = "";
			String inJob = "";
			String job = "";
			boolean allJobs = false;
			if (path.length() > 0)
			{
				type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					type = path.substring(path.length() - 1);
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				inJob = path.substring(path.length() - BfsConfig.CURRENT_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				inJob = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
				allJobs = true;
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				job = path.substring(path.length() - BfsConfig.BACKUP_JOB_LENGTH);
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (!allJobs && fileStore.findFileByJob(inJob, path, type, job) == null)
			{
				if ("C".equals(type) || "CD".equals(type))
				{
					type = "LC";
				}
				if (file == null)
				{
					type = "LD";
				}
			}
			boolean neitherIsDir = !"T".equals(fileType) && !"T".equals(type);
			boolean samePath = path.equals(filePath);
			boolean sameType = type.equals(fileType);
			boolean sameJob = job.equals(fileJob);
			boolean sameInJob = inJob.equals(fileInJob);
			boolean bothDelta = "D".equals(type) && "D".equals(fileType);
			boolean bothIncremental = "I".equals(type) && "I".equals(fileType);
			boolean bothLinkDelta = "LD".equals(type) && "LD".equals(fileType);
			// Excludes here have no all-jobs bypass. The in-backup job must always equal the
			// entry's, including for an ALL spec, whose inJob stays empty.
			if (sameInJob && (!neitherIsDir || !samePath || sameType) && (!bothDelta || sameJob || !samePath)
					&& (!bothIncremental || sameJob || !samePath) && (!bothLinkDelta || sameJob || !samePath)
					&& filePath.startsWith(path) && filePath.length() >= path.length()
					&& bestMatch.length() < path.length())
			{
				for (String parent = filePath; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(path))
					{
						bestMatch = path;
						selected = false;
						break;
					}
				}
			}
		}
		return selected;
	}

	// true if a spec names a path below this file
	private boolean hasSelectedChildInJob(String realPath, BackupFile file)
	{
		// Path-only form of hasSelectedChild that makes no store lookup. An empty decoded include
		// path still returns false at once.
		String filePath = file.getFullPath();
		if (realPath.length() > 0)
		{
			filePath = realPath;
		}

		for (int i = 0; i < includeSpecs.size(); i++)
		{
			String path = (String) includeSpecs.get(i);
			if (path.length() > 0)
			{
				String type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() >= BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if ("".equals(path))
			{
				return false;
			}
			if (path.startsWith(filePath) && path.length() > filePath.length())
			{
				for (String parent = path; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(filePath))
					{
						return true;
					}
				}
			}
		}

		for (int i = 0; i < excludeSpecs.size(); i++)
		{
			String path = (String) excludeSpecs.get(i);
			if (path.length() > 0)
			{
				String type = path.substring(path.length() - 2);
				if (!"LC".equals(type) && !"LD".equals(type))
				{
					path = path.substring(0, path.length() - 1);
				}
				else
				{
					path = path.substring(0, path.length() - 2);
				}
			}
			if (path.endsWith("Current"))
			{
				path = path.substring(0, path.length() - BfsConfig.CURRENT_JOB_LENGTH);
			}
			else if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.endsWith("ALL"))
			{
				path = path.substring(0, path.length() - BfsConfig.ALL_JOBS_LENGTH);
			}
			else if (path.length() > BfsConfig.BACKUP_JOB_LENGTH)
			{
				path = path.substring(0, path.length() - BfsConfig.BACKUP_JOB_LENGTH);
			}
			if (path.startsWith(filePath) && path.length() > filePath.length())
			{
				for (String parent = path; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (parent.equals(filePath))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Works like addDirectoryEntries, but it sorts with reverseCaseInsensitiveComparator and stops
	 * at the first job that String.compareTo places before root. Jobs after that point in the
	 * sorted list are never examined.
	 */
	private void addDirectoryEntriesFrom( String path, String root, FileSummaryCalculator totals, ArrayList deletedFiles) throws CbfsException {
		Collection allBackupSets = fileStore.listBackupJobs();
		Collections.sort((List)allBackupSets, reverseCaseInsensitiveComparator);

		for (Iterator i2 = allBackupSets.iterator(); i2.hasNext();)
		{
			String backup = (String) i2.next();
			if( backup.compareTo(root) < 0 )
			{
				break;
			}
			BackupFile backupFile = fileStore.findFileByJob( backup, path, BackupFileType.DIR, "" );
			if (backupFile != null)
			{
				boolean fileInfoRemoved = fileStore.delete(backup, path, "", BackupFileType.DIR, totals );
				if (fileInfoRemoved)
				{
					deletedFiles.add(new FileRecord(entryIndex, path, backup, "", "T" ));
					entryIndex++;
					deletedCount++;
				}
			}
		}
	}

	/**
	 * Returns the empty parent unchanged when there is no prefix, which tells the selection
	 * methods to use the entry's own full path. Otherwise it appends the separator and the entry's
	 * name. Example: parent /mnt/l and name a.txt give /mnt/l/a.txt once '/' is chosen.
	 */
	private String buildPath( BackupFile bf, String parentPath, String filePath )
	{
		if( parentPath.length() > 0 )
		{
			// Only the first call with a non-empty parent inspects a path. The separator it picks
			// from that one entry's stored path applies to all later calls.
			if( separator == emptySeparator )
			{
				// plain relative paths use '/', others take the separator found in the path
				if( !filePath.startsWith("/") && filePath.indexOf("\\" ) < 0 && filePath.length() > 2 && filePath.charAt(1) != ':' )
				{
					// Example: docs/a.txt has no leading slash, no backslash and a second
					// character other than ':', so '/' is used. C:\x has ':' as its second
					// character, so it goes to getSeparator.
					separator = '/';
				}
				else
				{
					separator = FileUtil.getSeparator( filePath );
				}
			}

			parentPath = parentPath + separator + bf.getName();
		}
		return parentPath;
	}

	/**
	 * Only sets the flag. Any walk in progress stops before its next entry at each level, and
	 * nothing already deleted is restored. The flag is never cleared, so later walks on this
	 * instance process no entries.
	 */
	public final void cancel()
	{
		cancelled = true;
	}

}
