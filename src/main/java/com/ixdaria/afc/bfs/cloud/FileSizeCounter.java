/*
 * Keeps running totals of backup files, split by whether the file's in-job value equals "Current":
 * those update bytesCopied, bytesSkipped and bytesTotal, others update filesCopied, filesSkipped
 * and accumulatedBytes. A link adds only 1 to the count field and none of its sizes, and remove
 * mirrors add with subtraction.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.IConstant;
import com.ixdaria.afc.bfs.TransferCounter;

public class FileSizeCounter extends TransferCounter implements IConstant
{
	/**
	 * Changed only by addAdjustment, never by add or remove.
	 */
	public long adjustment = 0;
	public final void add(BackupFile bf)
	{
		if ("Current".equals(bf.getInBackupJob()))
		{
			if (!bf.isLink())
			{
				bytesCopied += bf.getFileSize();
				bytesSkipped += bf.getActualOrgFileSizeLong();
			}
			bytesTotal += 1;
		}
		else
		{
			if (!bf.isLink())
			{
				filesCopied += bf.getFileSize();
				filesSkipped += bf.getActualOrgFileSizeLong();
			}
			accumulatedBytes += 1;
		}
	}
	public final void remove(BackupFile bf)
	{
		if ("Current".equals(bf.getInBackupJob()))
		{
			if (!bf.isLink())
			{
				bytesCopied -= bf.getFileSize();
				bytesSkipped -= bf.getActualOrgFileSizeLong();
			}
			bytesTotal -= 1;
		}
		else
		{
			if (!bf.isLink())
			{
				filesCopied -= bf.getFileSize();
				filesSkipped -= bf.getActualOrgFileSizeLong();
			}
			accumulatedBytes -= 1;
		}
	}
	public void addAdjustment(long lSizeDelta)
	{
		adjustment += lSizeDelta;
	}
}
