package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileEntryComparator;

import java.util.Collections;
import java.util.Comparator;

/**
 * Settings shared by the backup file system: the lengths of the job names found at the end of
 * index paths, the debug switches read from system properties, and the orders used to sort job
 * names and backup files.
 */
public interface BfsConfig
{
	/**
	 * Length of a backup job name, e.g. "2024-01-31-23-59-59".
	 */
	public static final int BACKUP_JOB_LENGTH = "yyyy-MM-dd-HH-mm-ss".length();

	/**
	 * Length of the name of the job that holds the latest files.
	 */
	public static final int CURRENT_JOB_LENGTH = "Current".length();

	/**
	 * Length of the name that stands for all jobs.
	 */
	public static final int ALL_JOBS_LENGTH = "ALL".length();

	public static final boolean bfsDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));

	public static final boolean debugBfs = bfsDebug;

	public static final boolean debugRetention = bfsDebug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.retention.debug"));

	public static final boolean debugRps = bfsDebug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.rps.debug"));

	public static final boolean concurrentAccessDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.concurrentAccess.debug"));

	public static final boolean indexCorruptedDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.indexCorrupted.debug"));

	public static final boolean restoreEncodeEnforceDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.restoreEncodeEnforce.debug"));

	public static final boolean anyBfsDebug = bfsDebug || debugRetention || debugRps || concurrentAccessDebug || indexCorruptedDebug;

	/**
	 * ID of the backup set whose resource use is traced while concurrentAccessDebug is on.
	 */
	public static final String resourceMonitorBSetId = System.getProperty("com.ixdaria.afc.bfs.resourceMonitor.bsetId", "");

	public static final Comparator caseInsensitiveComparator = String.CASE_INSENSITIVE_ORDER;

	public static final Comparator reverseCaseInsensitiveComparator = Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER);

	public static final Comparator naturalStringComparator = Comparator.naturalOrder();

	/**
	 * Orders backup files by their backup job, earliest first.
	 */
	public static final Comparator sortComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return ((BackupFile) o1).getBackupJob().compareTo(((BackupFile) o2).getBackupJob());
		}
	};

	public static final Comparator backupFileComparator = new BackupFileComparator();

	/**
	 * Orders the head entries of merged backup file iterators.
	 */
	public static final Comparator backupFileEntryComparator = new BackupFileEntryComparator();
}
