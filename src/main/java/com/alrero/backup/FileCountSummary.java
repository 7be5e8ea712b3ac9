package com.alrero.backup;

/**
 * Number of files of one kind (new, updated, deleted...) in a backup job, with their size after
 * compression and their original size.
 */
public final class FileCountSummary
{
	private final long zippedSize;
	private final long unzippedSize;
	private final long fileCount;

	public FileCountSummary(long zippedSize, long unzippedSize, long fileCount)
	{
		this.zippedSize = zippedSize;
		this.unzippedSize = unzippedSize;
		this.fileCount = fileCount;
	}

	public final long getZippedSize()
	{
		return zippedSize;
	}

	public final long getUnzippedSize()
	{
		return unzippedSize;
	}

	public final long getFileCount()
	{
		return fileCount;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof FileCountSummary))
		{
			return false;
		}
		FileCountSummary o = (FileCountSummary) obj;
		return zippedSize == o.zippedSize && unzippedSize == o.unzippedSize && fileCount == o.fileCount;
	}

	@Override
	public final int hashCode()
	{
		return (int) (fileCount * 31 + zippedSize);
	}
}
