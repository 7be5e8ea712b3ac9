/*
 * Comparators for sorting backup files, cloud file attributes and job records, written against the
 * raw Comparator type. Each compare first passes both arguments to checkNotNull, then checks their
 * runtime types, and throws a RuntimeException whose message starts with a bracketed tag naming
 * the comparator when either check fails. Descending orders come from swapping operands, as in
 * s2.compareTo(s1), or from compareLongs, which returns -1 when its first argument is larger.
 * startTimeDescComparator hands both records' fields to compareBackupRecords, which walks start
 * time, end time, date and names in that order until one differs.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public final class BackupComparators
{
	/**
	 * Orders File objects by the string FileUtil.getFileName returns for each absolute path, in
	 * reverse String order.
	 */
	public static final Comparator fileNameDescComparator;
	/**
	 * Orders FileAttribute objects by getName in reverse String order.
	 */
	public static final Comparator attributeNameDescComparator;
	/**
	 * Orders two BackupRecords or two RestoreRecords with the latest start first;
	 * compareBackupRecords supplies the tie-breakers.
	 */
	public static final Comparator startTimeDescComparator;

	static
	{
		fileNameDescComparator = new Comparator()
			{
				public final int compare(Object o1, Object o2)
				{
					BackupComparators.checkNotNull(o1, o2, "cmpFileNameDesc");
					if(!(o1 instanceof File))
					{
						throw new RuntimeException("[cmpFileNameDesc] o1 is not an instance of File");
					}
					if(!(o2 instanceof File))
					{
						throw new RuntimeException("[cmpFileNameDesc] o2 is not an instance of File");
					}

					File file1 = (File)o1;
					File file2 = (File)o2;
					String s1 = file1.getAbsolutePath();
					s1 = FileUtil.getFileName(s1);
					String s2 = file2.getAbsolutePath();
					s2 = FileUtil.getFileName(s2);

					BackupComparators.checkNotNull(s1, s2, "cmpFileNameDesc.FileName");
					// Operands are swapped for descending order: with names "a" and "b",
					// compare(a, b) is positive, so "b" sorts first.
					return s2.compareTo(s1);
				}
			};

		attributeNameDescComparator = new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpFileAttributeNameDesc");
				if(!(o1 instanceof FileAttribute))
				{
					throw new RuntimeException("[cmpFileAttributeNameDesc] o1 is not an instance of FileAttribute");
				}
				if(!(o2 instanceof FileAttribute))
				{
					throw new RuntimeException("[cmpFileAttributeNameDesc] o2 is not an instance of FileAttribute");
				}

				FileAttribute fa1 = (FileAttribute)o1;
				FileAttribute fa2 = (FileAttribute)o2;
				String s1 = fa1.getName();
				String s2 = fa2.getName();

				BackupComparators.checkNotNull(s1, s2, "cmpFileAttributeNameDesc.FileAttribute");
				return s2.compareTo(s1);
			}
		};

		// Ascending counterpart of attributeNameDescComparator, comparing the getName values as
		// s1.compareTo(s2).
		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpFileAttributeName");
				if(!(o1 instanceof FileAttribute))
				{
					throw new RuntimeException("[cmpFileAttributeName] o1 is not an instance of FileAttribute");
				}
				if(!(o2 instanceof FileAttribute))
				{
					throw new RuntimeException("[cmpFileAttributeName] o2 is not an instance of FileAttribute");
				}

				FileAttribute fa1 = (FileAttribute)o1;
				FileAttribute fa2 = (FileAttribute)o2;
				String s1 = fa1.getName();
				String s2 = fa2.getName();

				BackupComparators.checkNotNull(s1, s2, "cmpFileAttributeName.FileAttribute");
				return s1.compareTo(s2);
			}
		};

		startTimeDescComparator = new Comparator()
			{
				public final int compare(Object o1, Object o2)
				{
					BackupComparators.checkNotNull(o1, o2, "cmpStartTimeDesc");
					// Both arguments must be of the same record type; a BackupRecord paired with a
					// RestoreRecord falls through to the throw below.
					if(o1 instanceof BackupRecord && o2 instanceof BackupRecord)
					{
						BackupRecord rec1 = (BackupRecord)o1;
						BackupRecord rec2 = (BackupRecord)o2;
						// For BackupRecords the name key is the backup set name followed by the
						// destination name.
						return compareBackupRecords(rec1.getStartTime(), rec2.getStartTime(), rec1.getEndTime(), rec2.getEndTime(), rec1.getDate(), rec2.getDate(), "cmpStartTimeDesc.BackupRecord.Time", rec1.getBackupSetName(), rec2.getBackupSetName(), "cmpStartTimeDesc.BackupRecord.BSetName", rec1.getDestinationName(), rec2.getDestinationName(), "cmpStartTimeDesc.BackupRecord.DestinationName");
					}
					if(o1 instanceof RestoreRecord && o2 instanceof RestoreRecord)
					{
						RestoreRecord rec1 = (RestoreRecord)o1;
						RestoreRecord rec2 = (RestoreRecord)o2;
						// RestoreRecords use the set name followed by the source name instead.
						return compareBackupRecords(rec1.getStartTime(), rec2.getStartTime(), rec1.getEndTime(), rec2.getEndTime(), rec1.getDate(), rec2.getDate(), "cmpStartTimeDesc.RestoreRecord.Time", rec1.getBsetName(), rec2.getBsetName(), "cmpStartTimeDesc.RestoreRecord.BSetName", rec1.getSourceName(), rec2.getSourceName(), "cmpStartTimeDesc.RestoreRecord.SourceName");
					}
					throw new RuntimeException("[cmpStartTimeDesc] Type does not match");
				}
			};

		// Ascending by the job id of each BackupReportRow.
		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpBkpRptBeanByJob");
				if(!(o1 instanceof BackupReportRow))
				{
					throw new RuntimeException("[cmpBkpRptBeanByJob] o1 is not an instance of BackupReportBean");
				}
				if(!(o2 instanceof BackupReportRow))
				{
					throw new RuntimeException("[cmpBkpRptBeanByJob] o2 is not an instance of BackupReportBean");
				}

				BackupReportRow br1 = (BackupReportRow)o1;
				BackupReportRow br2 = (BackupReportRow)o2;
				String s1 = br1.getJobId();
				String s2 = br2.getJobId();

				BackupComparators.checkNotNull(s1, s2, "cmpBkpRptBeanByJob.JobID");
				return s1.compareTo(s2);
			}
		};

		// Ascending by the getBackupJob string of each BackupFile.
		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpBackupFileByJob");
				if(!(o1 instanceof BackupFile))
				{
					throw new RuntimeException("[cmpBackupFileByJob] o1 is not an instance of BackupFile");
				}
				if(!(o2 instanceof BackupFile))
				{
					throw new RuntimeException("[cmpBackupFileByJob] o2 is not an instance of BackupFile");
				}

				BackupFile bf1 = (BackupFile)o1;
				BackupFile bf2 = (BackupFile)o2;
				String s1 = bf1.getBackupJob();
				String s2 = bf2.getBackupJob();

				BackupComparators.checkNotNull(s1, s2, "cmpBackupFileByJob.BJob");
				return s1.compareTo(s2);
			}
		};

		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpBackupFileName");
				if(!(o1 instanceof BackupFile))
				{
					throw new RuntimeException("[cmpBackupFileName] o1 is not an instance of BackupFile");
				}
				if(!(o2 instanceof BackupFile))
				{
					throw new RuntimeException("[cmpBackupFileName] o2 is not an instance of BackupFile");
				}

				BackupFile bf1 = (BackupFile)o1;
				BackupFile bf2 = (BackupFile)o2;
				// Two directories or two files compare by name ignoring case, so "Data" and "data"
				// tie at 0; otherwise a directory in o1 gives 1 and anything else gives -1, so a
				// file sorts before a directory.
				if(bf1.isDir() && bf2.isDir() || bf1.isFile() && bf2.isFile())
				{
					BackupComparators.checkNotNull(bf1.getName(), bf2.getName(), "cmpBackupFileName");
					return bf1.getName().compareToIgnoreCase(bf2.getName());
				}
				if(bf1.isDir())
				{
					return 1;
				}
				else
				{
					return -1;
				}
			}
		};

		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpMissedBkpBean");
				if(!(o1 instanceof LastBackupInfo))
				{
					throw new RuntimeException("[cmpMissedBkpBean] o1 is not an instance of MissedBackupBean");
				}
				if(!(o2 instanceof LastBackupInfo))
				{
					throw new RuntimeException("[cmpMissedBkpBean] o2 is not an instance of MissedBackupBean");
				}

				LastBackupInfo b1 = (LastBackupInfo)o1;
				LastBackupInfo b2 = (LastBackupInfo)o2;
				// the bean provides no IDs here, so the null check below always fails
				String s1 = null;
				String s2 = null;

				BackupComparators.checkNotNull(s1, s2, "cmpMissedBkpBean.BSetID");
				int result = s1.compareTo(s2);
				if(result != 0)
				{
					return result;
				}

				s1 = null;
				s2 = null;

				BackupComparators.checkNotNull(s1, s2, "cmpMissedBkpBean.BJobID");
				return s1.compareTo(s2);
			}
		};

		new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
		 		BackupComparators.checkNotNull(o1, o2, "cmpBackupJob");
				if(!(o1 instanceof BackupSetSummary))
				{
					throw new RuntimeException("[cmpBackupJob] o1 is not an instance of BackupAlert.BackupBean");
				}
				if(!(o2 instanceof BackupSetSummary))
				{
					throw new RuntimeException("[cmpBackupJob] o2 is not an instance of BackupAlert.BackupBean");
				}

				BackupSetSummary b1 = (BackupSetSummary)o1;
				BackupSetSummary b2 = (BackupSetSummary)o2;
				// the bean provides no job IDs here, so the null check below always fails
				String s1 = null;
				String s2 = null;

				BackupComparators.checkNotNull(s1, s2, "cmpBackupJob.JobID");
				return s1.compareTo(s2);
			}
		};
	}

	/**
	 * Shared guard for every comparator: throws a RuntimeException tagged with s and checks o1
	 * before o2, so when both are null the message names o1, e.g. "[cmpStartTimeDesc] o1 is null".
	 */
	public static void checkNotNull(Object o1, Object o2, String s)
	{
		if(o1 == null)
		{
			throw new RuntimeException((new StringBuffer()).append("[").append(s).append("] o1 is null").toString());
		}
		if(o2 == null)
		{
			throw new RuntimeException((new StringBuffer()).append("[").append(s).append("] o2 is null").toString());
		}
	}

	/**
	 * Reversed numeric comparison: compareLongs(5, 3) is -1 and compareLongs(3, 5) is 1, so larger
	 * values sort first. Explicit tests cannot overflow the way a subtraction of two distant longs
	 * can.
	 */
	private static int compareLongs(long long1, long long2)
	{
		if(long1 > long2)
		{
			return -1;
		}
		if(long1 < long2)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Parameters come in pairs for the two records: long11/long21 are the start times,
	 * long12/long22 the end times, date1/date2 the dates with s1 as their null-check tag, and
	 * s2/s3 and s5/s6 the two name parts with tags s4 and s7. Keys are tried in that order and the
	 * first non-zero result wins.
	 */
	static int compareBackupRecords(long long11, long long21, long long12, long long22, Date date1, Date date2, String s1, String s2, String s3, String s4, String s5, String s6, String s7)
	{
		int i = compareLongs(long11, long21);
		if(i != 0)
		{
			return i;
		}
		i = compareLongs(long12, long22);
		if(i != 0)
		{
			return i;
		}
		// Dates are null-checked only when both times tie, so records with null dates but
		// different times still compare.
		checkNotNull(date1, date2, s1);
		i = compareLongs(date1.getTime(), date2.getTime());
		if(i != 0)
		{
			return i;
		}
		checkNotNull(s2, s3, s4);
		checkNotNull(s5, s6, s7);
		// Names compare ascending, unlike the time keys, on the joined set and second name:
		// "SetA"+"Dest1" sorts before "SetA"+"Dest2". Because the parts are joined, "AB"+"C" ties
		// with "A"+"BC".
		String s8 = (new StringBuffer(String.valueOf(s2))).append(s5).toString();
		String s9 = (new StringBuffer(String.valueOf(s3))).append(s6).toString();
		return s8.compareTo(s9);
	}
}
