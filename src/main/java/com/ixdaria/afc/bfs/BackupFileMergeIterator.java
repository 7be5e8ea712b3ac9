package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileEntry;
import com.alrero.backup.BackupFileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <b>BackupFileMergeIterator</b>
 * <p>
 * 
 * This class is a merge iterator for {@link BackupFileIterator} objects.
 */
final public class BackupFileMergeIterator implements Iterator
{
	/**
	 * Holds the file already found by hasNext() but not yet handed out by next(); null when
	 * nothing is buffered.
	 */
	private BackupFile bytesTotal = null;

	private BackupFile returned = null;

	private ArrayList iterators;

	private String cutoffJob;

	private BackupFileList queue;

	private boolean allVersions;

	private String lastPath;

	private BackupFile nextFile;

	private String jobFilter;

	private BackupFileStore linkResolver;

	/**
	 * Files sharing one path, kept in backupFileComparator order, from which one or more are
	 * released once the path changes.
	 */
	private BackupFileList pending = new BackupFileList(BfsConfig.backupFileComparator);

	private BackupFile candidate = null;

	private boolean draining = false;

	/**
	 * True until the first file of a pending group is released; that file stays logically
	 * undeleted and the rest of the group are marked deleted.
	 */
	private boolean firstFile = true;

	/**
	 * Set once a plain directory of the current group is released, so later versions of it are
	 * skipped unless all versions are wanted.
	 */
	private boolean dirSeen = false;

	private boolean stopped = false;

	private boolean includeHidden;

	public BackupFileMergeIterator(ArrayList iterators, BackupFileStore linkResolver, String cutoffJob, String jobFilter, boolean allVersions)
	{
		this(iterators, linkResolver, cutoffJob, jobFilter, allVersions, false);
	}

	/**
	 * Creates a merge iterator for BackupFileIterator objects.
	 * 
	 * @param iterators
	 *            Array of backup file iterators.
	 * @param linkResolver
	 *            The link resolver.
	 * @param cutoffJob
	 *            Job to use as cutoff; backup files of later jobs other than the current one are skipped.
	 * @param jobFilter
	 *            Backup file type filter, e.g. null, FILE or DIR.
	 * @param allVersions
	 *            Whether to return all versions of backup files
	 * @param includeHidden
	 *            Whether to include backup files that should not be listed
	 */
	public BackupFileMergeIterator(ArrayList iterators, BackupFileStore linkResolver, String cutoffJob, String jobFilter, boolean allVersions, boolean includeHidden)
	{
		this.iterators = iterators;
		this.cutoffJob = cutoffJob;
		this.allVersions = allVersions;

		// Ordered by backupFileEntryComparator, the queue holds at most one head entry per source
		// iterator, which makes this a k-way merge.
		queue = new BackupFileList(BfsConfig.backupFileEntryComparator);

		BackupFileIterator bfi;
		int index = 0;
		// get iterator from all the backup segments
		for (Iterator it = iterators.iterator(); it.hasNext(); index++)
		{
			bfi = (BackupFileIterator) it.next();
			// Empty iterators never enter the queue; with no iterators or all empty, hasNext()
			// returns false straight away.
			if (bfi.hasNext())
			{
				BackupFile bf = bfi.nextFile();

				// create (iterator, backup file) entry
				queue.add(new BackupFileEntry(index, bf));
			}
		}

		this.jobFilter = jobFilter;
		this.linkResolver = linkResolver;
		this.includeHidden = includeHidden;

		this.lastPath = "";
	}

	/**
	 * Checks whether this iterator has more objects.
	 * 
	 * @return true if the iterator has more elements.
	 */
	public final boolean hasNext()
	{
		// Repeated hasNext() calls must not advance the merge, so a buffered file is reported
		// without searching again.
		if (bytesTotal != null)
			return true;

		bytesTotal = findNext();
		if (bytesTotal != null)
			return true;

		return false;
	}

	/**
	 * Returns the next object in this iterator.
	 * 
	 * @return The next object in the iteration.
	 */
	public final Object next()
	{
		// Returns null rather than throwing when the iteration is exhausted.
		if (this.hasNext())
		{
			this.returned = bytesTotal;
			this.bytesTotal = null;
			return this.returned;
		}
		else
		{
			return null;
		}
	}

	// This method is not implemented.
	public final void remove()
	{
	}

	final public void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Takes the smallest head from the queue, buffers files of one path in pending, and once the
	 * path changes releases files from pending, one per call.
	 */
	private BackupFile findNext()
	{
		boolean bNoKeepInSuppressedBySmallestFile;

		nextFile = null;
		bNoKeepInSuppressedBySmallestFile = false;
		while (nextFile == null)
		{
			if (queue.size() == 0 && pending.size() == 0)
				break;

			if (queue.size() == 0 && pending.size() > 0)
			{
				// Sources are exhausted, so the remaining pending files are released without
				// taking more from the queue.
				draining = true;
			}

			if (!draining)
			{

				bNoKeepInSuppressedBySmallestFile = false;

				BackupFileEntry entry = (BackupFileEntry) queue.get(0);
				candidate = entry.getBackupFile();

				if (BfsConfig.bfsDebug)
					System.out.println("bfSmallest path = " + candidate.getFullPath() + ", backup job = " + candidate.getBackupJob() + ", in job = " + candidate.getInBackupJob());

				// remove entry from queue
				queue.remove(0);

				// replenish queue with usable entry from backup segment
				int idx = entry.getIndex();
				BackupFileIterator bfi = (BackupFileIterator) iterators.get(idx);

				if (bfi.hasNext())
				{
					// Only the iterator whose entry was just removed is advanced, keeping one head
					// per source.
					BackupFile bf = bfi.nextFile();

					// call off iterator if job filter is dir and next file is not a dir
					if ("DIR".equals(jobFilter) && !bf.isDir())
					{
						// With a DIR filter the first non-directory ends this source; stopped
						// stays set and ends the search once pending is empty.
						stopped = true;
					}
					else
					{
						// create (iterator, backup file) entry
						queue.add(new BackupFileEntry(idx, bf));
					}
				}

				// Checksum pair files, incomplete files, link checksum files, unlisted files
				// (unless hidden ones are wanted) and directories under a FILE filter are not
				// kept; they only trigger a release of pending.
				if (candidate.isChecksumPairFile() || !candidate.isCompleted())
					bNoKeepInSuppressedBySmallestFile = true;
				else if (candidate.isLinkChecksumFile() || (!candidate.shouldBeListed() && !includeHidden))
					bNoKeepInSuppressedBySmallestFile = true;
				else if ("FILE".equals(jobFilter) && candidate.isDir())
					bNoKeepInSuppressedBySmallestFile = true;

				if (candidate.isDir() && candidate.getBackupJob().equals("Current"))
				{
					// skip a current directory whose in-backup job is later than the cutoff job
					String inBackupJob = candidate.getInBackupJob();
					// Job names are compared as strings, so their lexical order must match job
					// order; "Current" is exempt.
					if (!inBackupJob.equals("Current") && inBackupJob.compareTo(cutoffJob) > 0)
					{
						continue;
					}
				}
			}

			if (bNoKeepInSuppressedBySmallestFile == false || draining)
			{
				String path = null;

				if (bNoKeepInSuppressedBySmallestFile)
				{
					candidate = null;
				}

				if (!bNoKeepInSuppressedBySmallestFile && candidate != null)
				{
					path = candidate.getName();
					if (path == null || path.length() == 0)
					{
						String fullPath = candidate.getFullPath();
						path = fullPath;
					}
				}

				// A new path, or draining already in progress, releases the buffered group; the
				// same path is appended to pending instead.
				if (path == null || !path.equals(lastPath) || draining)
				{
					draining = true;

					// list to store the list of directories of which the contents are already listed.
					// We need this info to make sure we list only one instance of the contents of
					// each directory.
					ArrayList alDirs = new ArrayList();

					// take the next usable file from the suppressed list
					for (Iterator it = pending.iterator(); it.hasNext() && nextFile == null;)
					{
						try
						{
							// set as candidate next file the next smallest file in the suppressed list
							BackupFile bf = (BackupFile) it.next();

							if (!allVersions && bf.isDir() && !bf.isFileSystemObjectToDir() && dirSeen)
							{
								// only one version of a directory is returned unless all versions are requested
								continue;
							}

							if (firstFile)
							{
								bf.setLogicallyDeleted(false);
								firstFile = false;
							}
							else
							{
								bf.setLogicallyDeleted(true);
							}

							// An empty cutoffJob turns off the later-job check unless all versions
							// are requested.
							if (allVersions || cutoffJob.length() > 0)
							{
								String backupJob = bf.getBackupJob();
								if (backupJob.compareTo(cutoffJob) > 0 && !backupJob.equals("Current"))
								{
									// ignore file of a job later than the cutoff job, unless it is current
									continue;
								}
							}

							if (bf.isFileSystemObjectToDir())
							{
								if (alDirs.contains(bf.getFileSystemObjectTargetCanonicalPath()))
								{
									// ignore the target directory of which we have already listed the contents.
									continue;
								}
								alDirs.add(bf.getFileSystemObjectTargetCanonicalPath());
							}

							// get the target backup file if link file
							if (bf.isLinkFile() || bf.isLinkChecksumFile())
							{
								try
								{
									// A target that cannot be read leaves the link without a
									// resolved target but still returns it.
									bf.setTargetBackupFile(linkResolver.getBackupFile(bf.getTarget()).getFile());
								}
								catch (IOException e)
								{
									// in case the target path is no longer retrievable
								}
							}

							// allow backup file to be returned
							nextFile = bf;

							// update lastPath
							lastPath = path;

							if (bf.isDir() && !bf.isFileSystemObjectToDir())
							{
								dirSeen = true;
							}
						}
						finally
						{
							// remove from ssl
							it.remove();
						}
						break;
					}

					if (allVersions)
					{
						// when returning all versions, the suppressed list is not kept
						pending.clear();
					}

					if (pending.size() == 0)
					{
						// suppressed list is empty
						if (candidate != null)
						{
							// set suppressed backup file as next non-suppressed backup file candidate
							boolean blnAdded = pending.add(candidate);

							if (BfsConfig.bfsDebug)
							{
								if (blnAdded)
								{
									System.out.println("SSL is empty. Added backup file path = " + candidate.getFullPath() + ", backup job = " + candidate.getBackupJob() + ", in job = " + candidate.getInBackupJob() + " into sslFilesByDifferentJobs");
								}
								else
								{
									System.out.println("SSL is empty. FAILED to add backup file path = " + candidate.getFullPath() + ", backup job = " + candidate.getBackupJob() + ", in job = " + candidate.getInBackupJob() + " into sslFilesByDifferentJobs");
								}
							}

							draining = false;
							candidate = null;
						}
						firstFile = true;
						dirSeen = false;
					}
				}
				else
				{
					boolean blnAdded = pending.add(candidate);
					if (BfsConfig.bfsDebug)
					{
						if (blnAdded)
						{
							System.out.println("Added backup file path = " + candidate.getFullPath() + ", backup job = " + candidate.getBackupJob() + ", in job = " + candidate.getInBackupJob() + " into sslFilesByDifferentJobs");
						}
						else
						{
							System.out.println("FAILED to add backup file path = " + candidate.getFullPath() + ", backup job = " + candidate.getBackupJob() + ", in job = " + candidate.getInBackupJob() + " into sslFilesByDifferentJobs");
						}
					}

					candidate = null;
				}
				lastPath = path;
			}
			if ((stopped || queue.isEmpty()) && pending.isEmpty())
			{
				break;
			}

		}

		if (BfsConfig.bfsDebug)
		{
			if (nextFile != null)
				System.out.println("returning backup file path = " + nextFile.getFullPath() + ", backup job = " + nextFile.getBackupJob() + ", in job = " + nextFile.getInBackupJob());
		}

		return nextFile;
	}

}
