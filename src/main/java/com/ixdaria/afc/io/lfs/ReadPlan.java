package com.ixdaria.afc.io.lfs;

import java.io.IOException;
import java.util.List;

/**
 * A coarse-level plan for one read of the original file range from..till (inclusive), served piece
 * by piece from either the original file or the frozen file.
 */
public final class ReadPlan
{
    private long from;
    private long till;

    // List of Region objects (UnfrozenRegion or TmpRegion objects)
    //  - each region may or may not intersect with the this read plan range (from-till)
    private List regions;

    private FrozenInputStream fileSystem;

    /**
     * Creates a coarse-level read plan
     * @param fs FrozenInputStream
     * @param from long
     * @param till long
     * @param regions List
     */
    ReadPlan(FrozenInputStream fs, long from, long till, List regions)
    {
        this.fileSystem = fs;
        this.from = from;
        this.till = till;
        this.regions = regions;
    }

    /**
     * compute bounds (from to till) based on given region
     * @param bounds_out long[] [0] - from index, [1] - till index
     * @param region Region
     */
    private void computeBounds(long[] bounds_out, Region region)
    {
        // Clips the region to the plan range; e.g. region 100..199 and plan 150..400 give bounds
        // 150..199.
        long from = region.from > this.from ? region.from : this.from,
             till = region.till <= this.till ? region.till : this.till;
        bounds_out[0] = from;
        bounds_out[1] = till;
    }

    /**
     * Executes a coarse-level read plan
     * @param buff bytes[]
     * @param offset int, offset in buff array
     * @param origFz FreezableRandomAccessFile, the original file
     * @return amount of bytes read
     * @throws IOException cannot replay read plan due to read problems of internal files
     */
    final long readPlan(byte[] buff, int offset, FreezableRandomAccessFile origFz) throws IOException
    {
        long read = 0;

        long[] bounds = new long[2]; // [0]:from, [1]:till
        // Regions are read in list order and each result is appended at offset + read, so the list
        // must be sorted by position and cover the range without gaps for the bytes to land in
        // place.
        for (int i=0, s = regions.size(); i < s; i++)
        {
            Region r = (Region) regions.get(i);
            computeBounds(bounds, r);
            long from = bounds[0], till = bounds[1];
            if (till < from)
                continue; // region lies outside the plan range
            long read_ = 0,
                 thisRead = till - from + 1;
            if (r instanceof UnfrozenRegion)
            {
                try
                {
                    // keeps the catch clause below legal for the compiler: the file reads pass on
                    // I/O errors without declaring them
                    if (false)
                        throw (IOException) null;
                    // read from orig file
                    read_ = origFz.readAt(from, buff, (int) (offset + read), (int) thisRead);
                }
                catch (IOException e)
                {
                    if (FreezableRandomAccessFile.DEBUG)
                    {
                        System.out.println("read orig file problem!!");
                        System.out.println("readPerExecutionPlan(): #i:" + i + "\n" + describe());
                        e.printStackTrace();
                    }
                    throw e;
                }
            }
            else
            {
                // read from the frozen file at the block's frozen address plus the offset into the region
                TmpRegion tr = (TmpRegion) r;

                // The frozen file is shared, and seek plus read must not be split by another
                // thread moving the file pointer.
                synchronized (fileSystem.owner.frozenFile)
                {
                    long tmpFilePos;

                    try
                    {
                        FrozenBlock fb = tr.tmpFile;

                        // The offset into the region is kept in the frozen block; e.g. region from
                        // 100, bounds from 150 and frozenAddress 4096 give position 4146.
                        tmpFilePos = fb.frozenAddress + (from - tr.from);

                        // keeps the catch clause below legal for the compiler, as above
                        if (false)
                            throw (IOException) null;
                        fileSystem.owner.frozenFile.seek(tmpFilePos);

                        read_ = fileSystem.owner.frozenFile.readBuffered(buff, (int) (offset + read), (int) thisRead);
                    }
                    catch (IOException e)
                    {
                        if (FreezableRandomAccessFile.DEBUG)
                        {
                            System.out.println("read tmp file problem!!");
                            System.out.println("readPerExecutionPlan(): #i:" + i + "\n" + describe());
                            e.printStackTrace();
                        }
                        throw e;
                    }
                }
            }

            // A negative count ends the plan early, and the bytes read so far are returned.
            if (read_ < 0)
                break;
            read += read_;
        }

        return read;
    }

    /**
     * For debugging
     * @return String
     */
    final String describe()
    {
        String s = "";

        long[] bounds = new long[2]; // [0]:from, [1]:till

        s += "---------- read frozen stream - execution plan ----------\n";
        for (int i=0, len = regions.size(); i < len; i++)
        {
            Region rj = (Region) regions.get(i);
            computeBounds(bounds, rj);
            s += "read from_idx:" + bounds[0] + " till_idx:" + bounds[1]  + ", in region: " + rj.describe() + "\n";
        }

        return s;
    }
}
