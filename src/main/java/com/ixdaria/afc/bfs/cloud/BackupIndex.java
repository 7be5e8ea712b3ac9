package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

/**
 * Settings of the index of a cloud backup set: the orders of job names and backup files, and the
 * sizes backup files are sent to the cloud in.
 */
public interface BackupIndex
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.cloud.debug"));

	/**
	 * Job names newest first, with "Current" before all dated jobs.
	 */
	public static final Comparator JOB_SORT = new DescendingStringComparator();

	public static final Comparator LIST_JOB_SORT = JOB_SORT;

	/**
	 * Job names oldest first.
	 */
	public static final Comparator SCAN_JOB_SORT = new AscendingStringComparator();

	/**
	 * Job names in ascending name order, ignoring case.
	 */
	public static final Comparator NAME_COMPARATOR = SCAN_JOB_SORT;

	/**
	 * Backup files newest backup job first.
	 */
	public static final Comparator FILE_SORT = new BackupJobComparator();

	/**
	 * Backup files by name, then newest backup job first.
	 */
	public static final Comparator FILE_ORDER = new BackupFileComparator();

	/**
	 * Head entries of merged backup file iterators.
	 */
	public static final Comparator ENTRY_ORDER = new BackupFileEntryComparator();

	/**
	 * Largest chunk a backup file is sent to the cloud in.
	 */
	public static final int CHUNK_SIZE = 32 * 1024 * 1024;

	/**
	 * Files smaller than this are sent together with others in a shared backup file.
	 */
	public static final long SHARED_BLOCK_THRESHOLD = 1024 * 1024;

	/**
	 * Size at which a shared backup file is sent.
	 */
	public static final int VOLUME = 32 * 1024 * 1024;

	/**
	 * Paths in a backup set folder that hold no backup data (all but the ".bak" block files); a
	 * check must not remove them though the index does not name them.
	 */
	public static final java.util.regex.Pattern RESERVED_PATH_PATTERN = java.util.regex.Pattern.compile("(?i)^(?!.*\\.bak$).*$");
}
