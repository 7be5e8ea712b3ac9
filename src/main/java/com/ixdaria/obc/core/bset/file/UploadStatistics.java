/*
 * Keeps two sets of tallies by upload type. Planned tallies are raised and lowered by
 * countFileChange and addUploadedBytes and make up getTotalSize; done tallies are raised by
 * countProcessed and addSourceTargetBytes and make up getTotalBytes. Directories, links and copy,
 * move, permission and header jobs weigh 2048 bytes on both sides, so they still move the
 * percentage. Writers add to the history slot at historyIndex, and each doAction tick advances
 * historyIndex and clears that slot before reporting. postStop reports completion and the average
 * rate over the object's life.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.TimeSpan;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.afc.util.PeriodicAction;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;

import java.util.Arrays;

/**
 * Collects item counts and byte totals for a backup run and, every 500 ms (the period given to
 * PeriodicAction), reports percentage, transfer rate, time left and uploaded counts to the event
 * listener. Mutators and doAction are synchronized. The size getters are not synchronized.
 */
public final class UploadStatistics extends PeriodicAction
{
	private static final String[] mediaExtensions = {
		"aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx",
		"gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v",
		"mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "r.mm", "rsml", "rv",
		"smi", "smil", "snd", "ssm", "wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx",
		"wmz", "wvx", "iso", "vmdk", "gz", "zip", "bz2", "rar"
	};
	static
	{
		// Sorted once when the class loads, so binary searches over the array see it in order.
		Arrays.sort(mediaExtensions);
	}

	/**
	 * Three eight-slot ring buffers, one slot per doAction tick, all indexed by historyIndex. -1
	 * marks a slot not yet written, and getTransferRate counts only speedSamples slots at 0 or
	 * above.
	 */
	private int[] uploadBytesHistory = new int[8];
	private int[] checksumBytesHistory = new int[8];
	private int[] speedSamples = new int[8];
	private int historyIndex = 0;
	private BackupSetEvent eventListener;

	// New files to upload
	private int newFileCount = 0;
	private long newFileBytes = 0L;

	private int plainFileCount = 0;
	private long localSourceBytes = 0L;
	private long localTargetBytes = 0L;

	private int dirCount = 0;
	private int localDirAdded = 0;
	private int localFsoCount = 0;
	private int localFsoAdded = 0;
	private int localFsoToDirCount = 0;
	private int localFsoToDirAdded = 0;

	// Deleted items
	private int remoteFileCount = 0;
	private long remoteFileBytes = 0L;
	private int remoteNewFileCount = 0;
	private long remoteNewFileBytes = 0L;
	private int remoteDirCount = 0;
	private int remoteDirAdded = 0;
	private int remoteFsoCount = 0;
	private int remoteFsoAdded = 0;
	private int remoteFsoToDirCount = 0;
	private int remoteFsoToDirAdded = 0;

	// Updated files
	private int pairFileCount = 0;
	private long pairFileBytes = 0L;
	private int pairFileSkipped = 0;

	private long cloudSourceBytes = 0L;
	private long cloudTargetBytes = 0L;

	// Copied files
	private int typeFCount = 0;
	private long typeFBytes = 0L;
	private int typeFAdded = 0;
	private long typeFAddedBytes = 0L;

	// Permission updates
	private int typeCCount = 0;
	private long typeCBytes = 0L;
	private int typeCAdded = 0;
	private long typeCAddedBytes = 0L;

	// Moved files
	private int typeECount = 0;
	private long typeEBytes = 0L;
	private int typeEAdded = 0;
	private long typeEAddedBytes = 0L;

	// Header updates
	private int typeICount = 0;
	private long typeIBytes = 0L;

	private int typeUCount = 0;
	private long typeUBytes = 0L;

	private long deltaTotal = 0L;
	private long deltaDone = 0L;

	/**
	 * Set at construction; postStop measures the average rate from here.
	 */
	private long startTime = System.currentTimeMillis();

	public UploadStatistics(BackupSetEvent eventListener)
	{
		super(500L);
		this.eventListener = eventListener;

		// initialize the history array
		for (int i = 0; i < uploadBytesHistory.length; i++)
		{
			uploadBytesHistory[i] = -1;
			checksumBytesHistory[i] = -1;
			speedSamples[i] = -1;
		}
	}

	public synchronized final void addUploadedBytes(FileUploadType uploadType, long amount)
	{
		if (uploadType.isNew())
		{
			newFileBytes += amount;
		}
		else if (uploadType.isUpdateFile())
		{
			pairFileBytes += amount;
		}
	}

	/**
	 * Passes size 0, so for a checksum-only new file the false case subtracts its guessed checksum
	 * size, and for an updated file it changes only the count.
	 */
	public synchronized final void countFile(BackupFileLocal b, boolean added)
	{
		countFileSized(b, added, 0L);
	}

	public synchronized final void countFileSized(BackupFileLocal b, boolean added, long size)
	{
		countFileChange(b, added, 0L, size);
	}

	/**
	 * The upload type, then the kind of entry, picks exactly one planned counter. Links to
	 * directories are tested before links, and links before directories. added raises the counter
	 * and its bytes; false lowers them. Types not listed here change nothing.
	 */
	public synchronized final void countFileChange(BackupFileLocal b, boolean added, long delta, long size)
	{
		FileUploadType type = b.getUploadType();
		if (type.isNew())
		{
			if (b.isFileSystemObjectToDir())
			{
				if (added) localFsoToDirCount++;
				else localFsoToDirCount--;
			}
			else if (b.isFileSystemObject())
			{
				if (added) localFsoCount++;
				else localFsoCount--;
			}
			else if (b.isDir())
			{
				if (added) dirCount++;
				else dirCount--;
			}
			else
			{
				if (added)
				{
					newFileCount++;
					if (b.isUploadCheckSumOnly()) newFileBytes += b.getGuessChecksumSize();
					else newFileBytes += b.getFileSize();
				}
				else
				{
					// A checksum-only new file keeps its count and swaps the guess for the real
					// size. Example: added with a guess of 4096, then called with false and size
					// 3000, newFileBytes ends up 4096 + (3000 - 4096) = 3000 higher.
					if (b.isUploadCheckSumOnly()) newFileBytes += size - b.getGuessChecksumSize();
					else
					{
						newFileCount--;
						newFileBytes -= b.getFileSize();
					}
				}
			}
		}
		else if (type.isUpdateFile())
		{
			if (added)
			{
				pairFileCount++;
				pairFileBytes += b.getFileSize();
			}
			else
			{
				if (size == 0) pairFileCount--;
				// With size 0 the entry leaves the count, and the bytes move by size - delta.
				// Example: size 0 and delta 5000 lower pairFileBytes by 5000.
				pairFileBytes += size - delta;
			}
		}
		else if (type.isDelete())
		{
			if (b.isFileSystemObjectToDir())
			{
				if (added) remoteFsoToDirCount++;
				else remoteFsoToDirCount--;
			}
			else if (b.isFileSystemObject())
			{
				if (added) remoteFsoCount++;
				else remoteFsoCount--;
			}
			else if (b.isDir())
			{
				if (added) remoteDirCount++;
				else remoteDirCount--;
			}
			else
			{
				if (added)
				{
					remoteFileCount++;
					remoteFileBytes += b.getFileSize();
				}
				else
				{
					remoteFileCount--;
					remoteFileBytes -= b.getFileSize();
				}
			}
		}
		else if (type.isCopy())
		{
			if (added)
			{
				typeFCount++;
				typeFBytes += b.getFileSize();
			}
			else
			{
				typeFCount--;
				typeFBytes -= b.getFileSize();
			}
		}
		else if (type.isMove())
		{
			if (added)
			{
				typeECount++;
				typeEBytes += b.getFileSize();
			}
			else
			{
				typeECount--;
				typeEBytes -= b.getFileSize();
			}
		}
		else if (type.isUpdatePermission())
		{
			if (added)
			{
				typeCCount++;
				typeCBytes += b.getFileSize();
			}
			else
			{
				typeCCount--;
				typeCBytes -= b.getFileSize();
			}
		}
		else if (type.isUpdateHeader())
		{
			if (added)
			{
				typeICount++;
				typeIBytes += b.getFileSize();
			}
			else
			{
				typeICount--;
				typeIBytes -= b.getFileSize();
			}
		}
	}

	public synchronized final void addSampleBytes(int amount)
	{
		// Adds to the slot of the current tick. doAction moves historyIndex forward and zeroes
		// the next slot before it fills.
		speedSamples[historyIndex] += amount;
	}

	/**
	 * Only real files of new or update type count, not links. Source bytes go to the checksum
	 * history and target bytes to the upload history for the current tick, cast to int for the
	 * slot; the long totals keep the full values.
	 */
	public synchronized final void addSourceTargetBytes(BackupFileLocal b, long sourceAmount, long targetAmount)
	{
		FileUploadType type = b.getUploadType();
		if (type.isNew())
		{
			if (b.isFile() && !b.isFileSystemObject())
			{
				localSourceBytes += sourceAmount;
				localTargetBytes += targetAmount;
				uploadBytesHistory[historyIndex] += (int)targetAmount;
				checksumBytesHistory[historyIndex] += (int)sourceAmount;
			}
		}
		else if (type.isUpdateFile())
		{
			if (b.isFile() && !b.isFileSystemObject())
			{
				cloudSourceBytes += sourceAmount;
				cloudTargetBytes += targetAmount;
				uploadBytesHistory[historyIndex] += (int)targetAmount;
				checksumBytesHistory[historyIndex] += (int)sourceAmount;
			}
		}
	}

	/**
	 * Reverses only the long totals; the per-tick history slots keep what was added.
	 */
	public synchronized final void removeSourceTargetBytes(BackupFileLocal b, long sourceAmount, long targetAmount)
	{
		FileUploadType type = b.getUploadType();
		if (type.isNew())
		{
			if (b.isFile() && !b.isFileSystemObject())
			{
				localSourceBytes -= sourceAmount;
				localTargetBytes -= targetAmount;
			}
		}
		else if (type.isUpdateFile())
		{
			if (b.isFile() && !b.isFileSystemObject())
			{
				cloudSourceBytes -= sourceAmount;
				cloudTargetBytes -= targetAmount;
			}
		}
	}

	/**
	 * Marks one entry done. Non-file items add 2048 to both current history slots and bump a done
	 * counter that getTotalBytes weighs at 2048. A new plain file only bumps plainFileCount,
	 * because its bytes arrive through addSourceTargetBytes. Checksum pair files are left out of
	 * plainFileCount and pairFileSkipped.
	 */
	public synchronized final void countProcessed(BackupFileLocal b)
	{
		FileUploadType type = b.getUploadType();
		if (type.isNew())
		{
			if (b.isFileSystemObjectToDir())
			{
				localFsoToDirAdded++;
				uploadBytesHistory[historyIndex] += 2048;
				checksumBytesHistory[historyIndex] += 2048;
			} else if (b.isFileSystemObject())
			{
				localFsoAdded++;
				uploadBytesHistory[historyIndex] += 2048;
				checksumBytesHistory[historyIndex] += 2048;
			} else if (b.isDir())
			{
				localDirAdded++;
				uploadBytesHistory[historyIndex] += 2048;
				checksumBytesHistory[historyIndex] += 2048;
			} else if (!b.isChecksumPairFile())
				plainFileCount++;
		} else if (type.isUpdateFile())
		{
			if (!b.isChecksumPairFile()) pairFileSkipped++;
		} else if (type.isDelete())
		{
			this.uploadBytesHistory[historyIndex] += 2048;
			this.checksumBytesHistory[historyIndex] += 2048;

			if (b.isFileSystemObjectToDir()) remoteFsoToDirAdded++;
			else if (b.isFileSystemObject()) remoteFsoAdded++;
			else if (b.isDir()) remoteDirAdded++;
			else
			{
				remoteNewFileCount++;
				remoteNewFileBytes += b.getFileSize();
			}
		} else if (type.isCopy())
		{
			this.uploadBytesHistory[historyIndex] += 2048;
			this.checksumBytesHistory[historyIndex] += 2048;

			typeFAdded++;
			typeFAddedBytes += b.getFileSize();
		} else if (type.isMove())
		{
			this.uploadBytesHistory[historyIndex] += 2048;
			this.checksumBytesHistory[historyIndex] += 2048;

			typeEAdded++;
			typeEAddedBytes += b.getFileSize();
		} else if (type.isUpdatePermission())
		{
			this.uploadBytesHistory[historyIndex] += 2048;
			this.checksumBytesHistory[historyIndex] += 2048;

			typeCAdded++;
			typeCAddedBytes += b.getFileSize();
		} else if (type.isUpdateHeader())
		{
			this.uploadBytesHistory[historyIndex] += 2048;
			this.checksumBytesHistory[historyIndex] += 2048;

			typeUCount++;
			typeUBytes += b.getFileSize();
		}
	}

	protected synchronized final void doAction()
	{
		// Move to next history and reset when reach the end of array.
		historyIndex++;
		if (historyIndex == this.uploadBytesHistory.length) historyIndex = 0;

		// reset transfer speed history
		if (speedSamples[historyIndex] > 0)
		{
			// Slots at 0 or -1 are left alone, so a slot still at -1 keeps being skipped by
			// getTransferRate.
			speedSamples[historyIndex] = 0;
		}

		// reset upload bytes history
		if (uploadBytesHistory[historyIndex] > 0)
		{
			uploadBytesHistory[historyIndex] = 0;
		}
		if (checksumBytesHistory[historyIndex] > 0)
		{
			checksumBytesHistory[historyIndex] = 0;
		}

		long totalSize = getTotalSize();
		long totalBytes = this.getTotalBytes(false);
		long remainingBytes = totalSize - totalBytes;

		// Source-side done bytes over the planned size, in whole percent. Example: 2500 of 10000
		// gives 25; a planned size of 0 gives 0.
		int percentage = totalSize == 0 ? 0 : (int)(totalBytes * 100 / totalSize);

		long transferRate = this.getTransferRate();
		long currentRate = this.getTransferRate();
		// getTransferRate is in bits per second, so shifting right by 3 gives bytes per second.
		// Example: a rate of 8000 gives 1000 bytes per second, so 50000 bytes left take 50
		// seconds.
		long estimatedTimeLeft = currentRate == 0 ? 0 : remainingBytes / (currentRate >> 3);
		TimeSpan eti = new TimeSpan();
		eti.bytesLeft = remainingBytes;
		eti.timeLeft = estimatedTimeLeft;

		// fire access total progress event
		eventListener.fireSetTotalPercentEvent(new Integer(percentage));

		// fire transfer rate event
		eventListener.fireSetTransferRateEvent(new Long(transferRate));

		// fire estimated time left event
		eventListener.fireSetEstimatedTimeLeftInfoEvent(eti);

		long total = getChangedFileCount();
		long directory = getDirectoryCount();
		long fsobject = getFsoCountTotal();
		UploadedInfo uploadEvent = new UploadedInfo();
		uploadEvent.bytes = totalBytes;
		uploadEvent.fileCount = total;
		uploadEvent.directoryCount = directory;
		uploadEvent.fsoCount = fsobject;
		eventListener.fireSetUploadedInfoEvent(uploadEvent);

		// delta
		if (deltaTotal > 0L)
		{
			// The division runs in long arithmetic before the float conversion, so fractions are
			// dropped: 1 of 3 gives 33.
			float deltaPercentage = deltaDone * 100L / deltaTotal;
			Float deltaPercentageInt = new Float(deltaPercentage);
			eventListener.fireSetTotalDeltaPercentEvent(new Integer(deltaPercentageInt.intValue()));
		}
	}

	/**
	 * Forces 100 percent and no time left whatever the counts, then reports the run's average
	 * rate.
	 */
	protected final void postStop()
	{
		// fire reset event
		TimeSpan eti = new TimeSpan();
		eti.bytesLeft = 0L;
		eti.timeLeft = 0L;
		eventListener.fireSetEstimatedTimeLeftInfoEvent(eti);
		eventListener.fireSetTotalPercentEvent(new Integer(100));
		eventListener.fireSetTotalDeltaPercentEvent(new Integer(100));

		// average rate = total bytes * 1000 / elapsed ms, reported in bits
		long total = this.getTotalBytes(true);
		long timeSpent = System.currentTimeMillis() - startTime;
		// Uses target-side bytes, unlike doAction. Example: 4,000,000 bytes over 2,000 ms give
		// 2,000,000 per second, then 16,000,000 after the shift.
		long avgTransferRateKByte = timeSpent == 0 ? 0 : total * 1000 / timeSpent;

		long avgTransferRateKBit = avgTransferRateKByte << 3;
		eventListener.fireSetTransferRateEvent(new Long(avgTransferRateKBit));
	}

	/**
	 * Done-side counterpart of getTotalSize. Because + binds tighter than <<, the whole item sum
	 * is shifted by 11. Example: 3 directories and 2 links done, plus 10,000 source bytes, give 5
	 * × 2048 + 10,000 = 20,240. The flag picks target-side or source-side file bytes.
	 */
	public final long getTotalBytes(boolean target)
	{
		// each processed non-file item counts as 2048 bytes
		long total = localFsoAdded + localFsoToDirAdded + remoteFsoAdded + remoteFsoToDirAdded +
			remoteNewFileCount + typeFAdded + typeCAdded + typeEAdded + localDirAdded +
			remoteDirAdded + typeUCount << 11;

		if (target) total += localTargetBytes + cloudTargetBytes;
		else total += localSourceBytes + cloudSourceBytes;

		return total;
	}

	/**
	 * Changes no state; returns the number of items marked done so far, the sum of the three
	 * helpers below.
	 */
	public final int reset()
	{
		return getChangedFileCount() + getDirectoryCount() + getFsoCountTotal();
	}

	private int getChangedFileCount()
	{
		return plainFileCount + remoteNewFileCount + pairFileSkipped + typeFAdded + typeCAdded + typeEAdded +
			typeUCount;
	}

	private int getDirectoryCount()
	{
		return localDirAdded + remoteDirAdded;
	}

	private int getFsoCountTotal()
	{
		return localFsoAdded + localFsoToDirAdded + remoteFsoAdded + remoteFsoToDirAdded;
	}

	/**
	 * Return amount of bytes among all items to be uploaded.
	 */
	public final long getTotalSize()
	{
		// Planned side: each planned non-file item weighs 2048 bytes, plus the planned new and
		// updated file bytes. Example: 4 items and 6,000 file bytes give 8,192 + 6,000 = 14,192.
		long totalSize = getItemCount() << 11;
		totalSize += newFileBytes + pairFileBytes;
		return totalSize;
	}

	public final int getItemCountAll()
	{
		// All planned items, including the new and updated files that getItemCount leaves out.
		return newFileCount + pairFileCount + getItemCount();
	}

	public final int getItemCount()
	{
		return 	localFsoCount + localFsoToDirCount + remoteFsoCount + remoteFsoToDirCount +
				remoteFileCount + typeFCount + typeCCount + typeECount + dirCount +
				remoteDirCount + typeICount;
	}

	private long getTransferRate()
	{
		// Averages speedSamples over slots at 0 or above, doubles the per-tick mean into a
		// per-second figure for 500 ms ticks, then multiplies by 8. Example: used slots of 1000
		// and 3000 give 2000, then 4000, then 32000. With no used slot the result is 0.
		int count = 0;
		int amount = 0;

		for (int i = 0; i < this.uploadBytesHistory.length; i++)
		{
			if (speedSamples[i] >= 0)
			{
				count++;
				amount += speedSamples[i];
			}
		}

		amount = count == 0 ? 0 : amount / count << 1;

		return amount << 3;
	}

	public final int getNewFileCount()
	{
		return newFileCount;
	}

	public final int getNewDirectoryCount()
	{
		return dirCount;
	}

	public final int getDeletedFileCount()
	{
		return remoteFileCount;
	}

	/**
	 * Planned new links, counting links to directories too.
	 */
	public final int getNewLinkCount()
	{
		return localFsoCount + localFsoToDirCount;
	}

	public final int getDeletedDirectoryCount()
	{
		return remoteDirCount;
	}

	public final int getDeletedLinkCount()
	{
		return remoteFsoCount + remoteFsoToDirCount;
	}

	public final int getUpdatedFileCount()
	{
		return pairFileCount;
	}

	public final int getUpdatedPermissionCount()
	{
		return typeCCount;
	}

	public final int getMovedFileCount()
	{
		return typeECount;
	}

	public final int getPropertiesUpdatedCount()
	{
		return typeICount;
	}

	/**
	 * Not synchronized; doAction reports deltaDone as a share of deltaTotal once deltaTotal is
	 * above 0.
	 */
	public final void addDeltaDone(long value)
	{
		deltaDone += value;
	}

	public final void addDeltaTotal(long value)
	{
		deltaTotal += value;
	}

	/**
	 * true returns target-side bytes of new files and false returns source-side bytes;
	 * getUpdatedFileSize does the same for updated files.
	 */
	public final long getNewFileSize(boolean isNew)
	{
		if (isNew) return localTargetBytes;

		return localSourceBytes;
	}

	public final long getUpdatedFileSize(boolean isNew)
	{
		if (isNew) return cloudTargetBytes;

		return cloudSourceBytes;
	}

	/**
	 * Bytes of delete entries marked done, gathered in countProcessed.
	 */
	public final long getDeletedFileSize()
	{
		return remoteNewFileBytes;
	}

	public final long getUpdatedPermissionSize()
	{
		return this.typeCAddedBytes;
	}

	public final long getMovedFileSize()
	{
		return this.typeEAddedBytes;
	}
}
