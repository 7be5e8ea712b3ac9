/*
 * Mutable totals of compressed size, original size and file count, the three values ReportRecord
 * writes into its "+"-delimited headers. The constructor takes compressed size first, but add
 * takes original size first, so callers must follow each signature.
 */
package com.alrero.backup;

public final class SizeStats
{
    private long compressedSize = 0;
    private long originalSize = 0;
    private long fileCount = 0;

    public SizeStats()
    {
        this(0, 0, 0);
    }

    /**
     * Example: new SizeStats(10, 40, 2) gives compressed 10, original 40 and 2 files.
     */
    public SizeStats(long fileSizeIn, long originalSizeIn, long numberOfFilesIn)
    {
        fileCount = numberOfFilesIn;
        compressedSize = fileSizeIn;
        originalSize = originalSizeIn;
    }

    public final long getCompressedSize()
    {
        return compressedSize;
    }

    public final long getOriginalSize()
    {
        return originalSize;
    }

    public final long getFileCount()
    {
        return fileCount;
    }

    /**
     * The argument order is original size, compressed size, then count, as the report callers
     * pass them. Sums can overflow long without any check.
     */
    public final void add(long original, long fileSize, long numberOfFiles)
    {
        // Example: on (10, 40, 2), add(60, 20, 3) gives compressed 30, original 100 and 5 files.
        compressedSize = compressedSize + fileSize;
        originalSize = originalSize + original;
        fileCount = fileCount + numberOfFiles;
    }

    /**
     * Labelled text form, not the "+"-delimited header form.
     */
    public final String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("Compressed Size = ").append(compressedSize).append(", ");
        str.append("Original Size = ").append(originalSize).append(", ");
        str.append("Number of files = ").append(fileCount);

        return str.toString();
    }
}
