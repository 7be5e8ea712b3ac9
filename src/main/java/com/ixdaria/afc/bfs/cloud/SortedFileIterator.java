/*
 * Merges several BackupFileIterators into one ordered stream. sortQueue, in ENTRY_ORDER, holds at
 * most one head file per source, tagged with its index, and taking the smallest pulls that
 * source's next file. Consecutive files with the same name, or the same full path when no name is
 * stored, gather in pendingFiles in FILE_ORDER. When a new path arrives, the group is drained one
 * file per call through deletion, directory and cutoff checks. hasNext caches findNext's result,
 * and next returns it, or null when nothing is left.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.alrero.backup.BackupFileList;

import java.util.ArrayList;
import java.util.Iterator;

public final class SortedFileIterator implements BackupIndex, Iterator
{
	/**
	 * Holds the file found by findNext until next takes it, so hasNext can be called repeatedly
	 * without advancing.
	 */
	private BackupFile nextFile = null;
	private BackupFile returnedFile = null;
	private ArrayList iterators;
	private String cutoffTime;
	private BackupFileList sortQueue;
	private boolean listAll;
	private BackupFileList pendingFiles = new BackupFileList(FILE_ORDER);
	private String lastPath;
	private String fileType;
	private BackupFile smallest = null;
	private boolean drainingPending = false;
	/**
	 * Cleared by the first group file that passes the deleted-marker and directory checks; that
	 * file is marked not logically deleted and later ones are marked deleted.
	 */
	private boolean firstOfPath = true;
	private BackupFile current;
	// for dir list, true if a dir deposit of this path has been
	//   returned, this lets us ignore any later dir deposits of the path
	private boolean dirSeen = false;
	/**
	 * Once set, it stays set, and findNext then stops whenever pendingFiles is empty, even with
	 * entries left in sortQueue.
	 */
	private boolean dirSkipped = false;
	private boolean includeUnlisted;
	
	public SortedFileIterator(ArrayList iterators, CloudFileSystem cfs, String cutoffTime, String fileType, boolean listAll)
	{
		this(iterators, cfs, cutoffTime, fileType, listAll, false);
	}
	
	public SortedFileIterator(ArrayList iterators, CloudFileSystem cfs, String cutoffTime, String fileType, boolean listAll, boolean includeUnlisted)
	{
		this.iterators = iterators;
		this.cutoffTime = cutoffTime;
		this.listAll = listAll;
		sortQueue = new BackupFileList(ENTRY_ORDER);
		int index = 0;
		// index counts every iterator, empty or not, so each entry's index is its source's
		// position in iterators.
		for (BackupFileIterator itr : (ArrayList< BackupFileIterator >)iterators)
		{
			BackupFileIterator itrFile;
			if ((itrFile = itr).hasNext())
			{
				BackupFile bf = itrFile.nextFile();
				sortQueue.add(new BackupFileEntry(index, bf));
			}
			index++;
		}

		this.fileType = fileType;
		this.includeUnlisted = includeUnlisted;
		lastPath = "";
	}

	public boolean hasNext()
	{
		if (nextFile != null)
			return true;
		nextFile = findNext();
		return nextFile != null ? true : false;

	}

	public Object next()
	{
		if (hasNext())
		{
			returnedFile = nextFile;
			nextFile = null;
			return returnedFile;
		}
		return null;
	}

	public void remove()
	{
	}

	public void finalize()
		throws Throwable
	{
		super.finalize();
	}

	private BackupFile findNext()
	{
		current = null;
		boolean skip = false;
		while (current == null && (sortQueue.size() > 0 || pendingFiles.size() > 0))
		{
			if (sortQueue.size() == 0 && pendingFiles.size() > 0)
			{
				// drain pending queue when we get to the end
				//   of the normal queue of files
				drainingPending = true;
			}
			if (!drainingPending)
			{
				skip = false;
				// Entry 0 is the smallest in ENTRY_ORDER; replacing it with the same source's next
				// file keeps at most one entry per source.
				BackupFileEntry bfe = (BackupFileEntry)sortQueue.get(0);
				smallest = bfe.getBackupFile();
				if (DEBUG)
					System.out.println("bfSmallest path = " + smallest.getFullPath() + ", backup job = " + smallest.getBackupJob() + ", in job = " + smallest.getInBackupJob());
				sortQueue.remove(0);
				int nIndex = bfe.getIndex();
				BackupFileIterator itr = (BackupFileIterator)iterators.get(nIndex);
				if (itr.hasNext())
				{
					BackupFile bfNext = itr.nextFile();
					// don't add a non-DIR file if directories are desired
					if ("DIR".equals(fileType) && !bfNext.isDir())
					{
						// The dropped file is not replaced, so this source takes no further part
						// in the merge.
						dirSkipped = true;
					}
					else
						sortQueue.add(new BackupFileEntry(nIndex, bfNext));
				}

				if (smallest.isChecksumPairFile() || !smallest.isCompleted() || smallest.isLinkChecksumFile()
						|| !(smallest.shouldBeListed() || includeUnlisted))
				{
					// Do not include these files
					skip = true;
				}
				// if only files are wanted, skip directories
				if ("FILE".equals(fileType) && smallest.isDir())
				{
					skip = true;
				}

				// skip non current dir that is newer than requested backup job or PIT time
				String sInBackupJob;
				if (smallest.isDir() && smallest.getBackupJob().equals("Current"))
				{
					if (!(sInBackupJob = smallest.getInBackupJob()).equals("Current"))
					{
						// Job stamps are compared as strings, and continue leaves the directory
						// out of both the result and pendingFiles; cutoffTime must not be null
						// here or in the cutoff checks below.
						if (sInBackupJob.compareTo(cutoffTime) > 0)
							continue;
					}
				}
			}

			// A skipped file is only used while draining, and then smallest is cleared so it
			// cannot start the next group.
			if (!skip || drainingPending)
			{
				String sSmallPath = null;
				if (skip)
					smallest = null;
				if (skip == false && smallest != null)
				{
					if ((sSmallPath = smallest.getName()) == null || sSmallPath.length() == 0)
						// fall back to the full path when no name is stored
						sSmallPath = smallest.getFullPath();
				}
				// A new path, or a drain already under way, empties the current group before the
				// new smallest is queued.
				if ((sSmallPath == null || !sSmallPath.equals(lastPath)) || drainingPending)
				{
					drainingPending = true;
					ArrayList alDeleteOrphans = new ArrayList();
					// The loop stops at the first accepted file; while files remain, smallest is
					// held and drainingPending stays true for the next call.
					for (Iterator itr = pendingFiles.iterator(); itr.hasNext() && current == null; )
					{
						try
						{
							BackupFile bf = (BackupFile)itr.next();
							// Suppress logically deleted files
							String sExistAfter = bf.getExistAfter();
							if ("9999-01-01-00-00-00".equals(sExistAfter))
								continue;
							// unless listing all, return only the first dir deposit of a path
							if (!listAll && bf.isDir() && !bf.isFileSystemObjectToDir() && dirSeen)
								continue;

							if (firstOfPath)
							{
								bf.setLogicallyDeleted(false);
								firstOfPath = false;
							}
							else
							{
								bf.setLogicallyDeleted(true);
							}

							if (listAll || cutoffTime.length() > 0)
							{
								if (sExistAfter != null && !sExistAfter.equals("Current"))
								{
									if (cutoffTime.compareTo(sExistAfter) < 0)
										continue;
								}
								String sBackupJob = bf.getBackupJob();
								if (sBackupJob.compareTo(cutoffTime) > 0 && !sBackupJob.equals("Current"))
									/**
									 * This bf has data unknown to the requested backup job
									 * or PIT time, so it is suppressed
									 */
									continue;
							}

							if (bf.isFileSystemObjectToDir())
							{
								if (alDeleteOrphans.contains(bf.getFileSystemObjectTargetCanonicalPath()))
									continue;
								else
									alDeleteOrphans.add(bf.getFileSystemObjectTargetCanonicalPath());
							}

							if (!bf.isLinkFile())
								bf.isLinkChecksumFile();
							current = bf;
							lastPath = sSmallPath;
							if (bf.isDir() && !bf.isFileSystemObjectToDir())
								dirSeen = true;
						}
						finally
						{
							// This also runs on every continue, so each file examined leaves
							// pendingFiles whether it is returned or dropped.
							itr.remove();
						}
					}
					if (listAll)
					{
						// when listing all, discard the remaining pending files
						pendingFiles.clear();
					}
					// Only once the group is empty is the held smallest queued to start the next
					// group and the per-group flags reset.
					if (pendingFiles.size() == 0)
					{
						// start a new pending group with the smallest file
						if (smallest != null)
						{
							boolean blnResult = pendingFiles.add(smallest);
							if (DEBUG)
							{
								if (blnResult)
								{
									System.out.println("SSL is empty. Added backup file path = " + smallest.getFullPath() + ", backup job = " + smallest.getBackupJob() + ", in job = " + smallest.getInBackupJob() + " into sslFilesByDifferentJobs");
								}
								else
								{
									System.out.println("SSL is empty. FAILED to add backup file path = " + smallest.getFullPath() + ", backup job = " + smallest.getBackupJob() + ", in job = " + smallest.getInBackupJob() + " into sslFilesByDifferentJobs");
								}
							}
							drainingPending = false;
							smallest = null;
						}
						firstOfPath = true;
						dirSeen = false;
					}
				}
				else if (!skip)
				{
					// A file with the same path as lastPath joins the group instead of being
					// returned.
					boolean blnResult = pendingFiles.add(smallest);
					if (DEBUG)
					{
						if (blnResult)
							System.out.println("Added backup file path = " + smallest.getFullPath() + ", backup job = " + smallest.getBackupJob() + ", in job = " + smallest.getInBackupJob() + " into sslFilesByDifferentJobs");
						else
							System.out.println("FAILED to add backup file path = " + smallest.getFullPath() + ", backup job = " + smallest.getBackupJob() + ", in job = " + smallest.getInBackupJob() + " into sslFilesByDifferentJobs");
					}
					smallest = null;
				}
				// A null path stored after a skip makes the next file's path count as new.
				lastPath = sSmallPath;
			}
			// With pendingFiles empty, the search ends here and returns current, which may still
			// be null.
			if ((dirSkipped || sortQueue.isEmpty()) && pendingFiles.isEmpty())
				break;
		}
		if (DEBUG && current != null)
			System.out.println("returning backup file path = " + current.getFullPath() + ", backup job = " + current.getBackupJob() + ", in job = " + current.getInBackupJob());
		return current;
	}
}
