/*
 * Keeps BackupFiles in four lists (added, removed, retained and deleted) and folds them into a
 * fresh FileSizeCounter on demand. Each list adds to or subtracts from counter fields. Every file
 * counts as 1; regular files add their stored and original sizes, while link and link-checksum
 * files add a fixed 1536 instead. Files whose backup job differs from the fixed constant job
 * string also change retries and elapsedMillis.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.ArrayList;
import java.util.Iterator;

public final class FileSummaryCalculator extends FileSizeCounter
{
	private ArrayList addedFiles = new ArrayList(64);
	private ArrayList removedFiles = new ArrayList(64);

	private ArrayList retainedFiles = new ArrayList(64);
	private ArrayList deletedFiles = new ArrayList(64);

	public FileSummaryCalculator()
	{
		new ArrayList(64);
		new ArrayList(64);
	}

	/**
	 * Calculate statistics about the files processed in this session.
	 *
	 * @return A FileSizeCounter containing the statistical summary.
	 */
	public final FileSizeCounter calculateStats()
	{
		// Each call starts from a new counter and only reads the lists, so results never build on
		// earlier calls.
		final FileSizeCounter ret = new FileSizeCounter();

		// Handle added files
        for (final Iterator iter = this.addedFiles.listIterator(); iter.hasNext(); )
		{
			// Example: a regular added file of size 100 and original size 250, in a non-constant
			// job, raises bytesTotal and bytesDeleted by 1, bytesCopied and filesScanned by 100,
			// bytesSkipped by 250, retries by 1 and elapsedMillis by 100.
			final BackupFile next = (BackupFile) iter.next();

			ret.bytesTotal += 1;
			ret.bytesDeleted += 1;

			if ( ! (next.isLinkFile() || next.isLinkChecksumFile()))
			{
				ret.bytesCopied += next.getFileSize();
				ret.bytesSkipped += next.getOriginalFileSize();
				ret.filesScanned += next.getFileSize();

				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()))
				{
					ret.retries++;
                    ret.elapsedMillis += next.getFileSize();
				}
			}
			else
			{
				// Link files count as 1536 in each size field, whatever their real size.
				ret.bytesCopied += 1536L;
				ret.bytesSkipped += 1536L;
				ret.filesScanned += 1536L;
				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()))
				{
					ret.retries++;
                    ret.elapsedMillis += 1536L;
				}
			}
		}

		// Handle removed files
        for (final Iterator iter = this.removedFiles.listIterator(); iter.hasNext(); )
		{
			final BackupFile next = (BackupFile) iter.next();

			ret.bytesTotal -= 1;
			ret.bytesDeleted -= 1;

			if ( ! (next.isLinkFile() || next.isLinkChecksumFile()))
			{
				ret.bytesCopied -= next.getFileSize();
				ret.bytesSkipped -= next.getOriginalFileSize();
				ret.filesScanned -= next.getFileSize();

				// A removed file that also appears in retainedFiles keeps its retries and
				// elapsedMillis contribution; contains relies on BackupFile.equals.
				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()) && ! retainedFiles.contains(next))
				{
					ret.retries--;
                    ret.elapsedMillis -= next.getFileSize();
				}
			}
			else
			{
				ret.bytesCopied -= 1536L;
				ret.bytesSkipped -= 1536L;
				ret.filesScanned -= 1536L;
				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()) && ! retainedFiles.contains(next))
				{
					ret.retries--;
                    ret.elapsedMillis -= 1536L;
				}
			}
		}

		// Handle retained files
        for (final Iterator iter = this.retainedFiles.listIterator(); iter.hasNext(); )
		{
			final BackupFile next = (BackupFile) iter.next();

			// Retained files feed accumulatedBytes, filesCopied and filesSkipped instead of
			// bytesTotal, bytesCopied and bytesSkipped. They add a fixed 1536 to elapsedMillis
			// even when they are regular files.
			ret.accumulatedBytes += 1;
			ret.bytesDeleted += 1;

			if ( ! (next.isLinkFile() || next.isLinkChecksumFile()))
			{
				ret.filesCopied += next.getFileSize();
				ret.filesSkipped += next.getOriginalFileSize();
				ret.filesScanned += next.getFileSize();
				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()))
				{
					ret.retries++;
                    ret.elapsedMillis += 1536L;
				}
			}
			else
			{
				ret.filesCopied += 1536L;
				ret.filesSkipped += 1536L;
				ret.filesScanned += 1536L;
				if ( ! "1970-01-01-00-00-00".equals(next.getBackupJob()))
				{
					ret.retries++;
                    ret.elapsedMillis += 1536L;
				}
			}
		}

		// Handle deleted files
        for (final Iterator iter = this.deletedFiles.listIterator(); iter.hasNext(); )
		{
			final BackupFile next = (BackupFile) iter.next();

			// Deleted files only reduce accumulatedBytes, filesCopied and filesSkipped; they leave
			// filesScanned, retries and elapsedMillis unchanged.
			ret.accumulatedBytes -= 1;
			if ( ! (next.isLinkFile() || next.isLinkChecksumFile()))
			{
				ret.filesCopied -= next.getFileSize();
				ret.filesSkipped -= next.getOriginalFileSize();
			}
			else
			{
				ret.filesCopied -= 1536L;
				ret.filesSkipped -= 1536L;
			}
		}

		return ret;
	}

	/**
	 * onStart and onEnd have empty bodies, so these calls have no effect here.
	 */
	public final void onStart(String procedures) {
	}

	public final void onEnd(String procedures) {
	}
}
