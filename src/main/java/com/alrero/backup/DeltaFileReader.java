package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads one delta file of a chain and merges its units, taking the USE data from the previous reader.
 */
final class DeltaFileReader
implements Closeable
{
	private BufferedRandomAccessFile input;
	private DeltaFileMerger merger;
	private DeltaFileReader prevReader;

	private int cursor = -1;
	private int cacheCursor = 0;
	private Checkpoint[] recentUnits = new Checkpoint[ 256 ];
	private LruCache outOrderCache = new BoundedCache(512);

	private Checkpoint lastOffset;
	private long dataPos;
	private String logPrefix;

	// one checkpoint is kept for every 1 MB of data (data position >> 20)
	private BytesBlocksList checkpoints = new BytesBlocksList(new Checkpoint(0, 0, null), 15);

	public DeltaFileReader(DeltaFileMerger merge, BufferedRandomAccessFile in, File inputfile, DeltaFileReader pre)
	{
		merger = merge;
		input = in;
		prevReader = pre; // null for the first file of the chain
		dataPos = 0;
		lastOffset = null;

		logPrefix = "[" + inputfile.getName() + "][DeltaFile";
		for( int i = 0; i < recentUnits.length; i++ )
		{
			recentUnits[i] = null;
		}
	}

	/**
	 * Merges this delta file with the previous ones and emits the units of the merged file.
	 * @throws DeltaException
	 * @throws IOException
	 */
	public final void merge() throws DeltaException, IOException
	{
		DeltaUnit unit = null;

		long lMergedPos = 0;

		// The first unit must be the header; any other first unit means the file is not a delta
		// file.
		unit = DeltaUnit.read(input, false);

		if( unit instanceof DeltaHeaderUnit )
		{
			merger.emitUnit(unit); // write the file header
		}
		else
		{
			throw new DeltaException(LogUtil.timestamp() + logPrefix + ".merge] Invalid delta file format");
		}

		for(;;)
		{
			if(merger.isCancelled())
				throw new DeltaInterruptedException("");

			unit = DeltaUnit.read(input, false);

			if( unit.getType() == 3 ) // end unit
			{
				if(DEBUG)
					System.out.println(LogUtil.timestamp() + logPrefix + ".merge] Close the merge file");
				merger.emitUnit(unit);
				break;
			}
			else if( unit.getType() == 2 ) // use unit
			{
				DeltaUseUnit unitUse = (DeltaUseUnit)unit;
				long lPrevDataStart;
				long lPrevDataEnd;

				// The first file of the chain has nothing to resolve against, so its USE units go
				// to the output unchanged.
				if( prevReader == null ) // if no previous delta file available, DeltaUseUnit should contain full backup data
				{
					if(DEBUG)
						System.out.println(LogUtil.timestamp() + logPrefix + ".merge] Use full backup file lUseLen:" + unitUse.getLength() + "(" + NumberUtil.formatSizeShort(unitUse.getLength()) + ") lDataCurPos:" +dataPos+"("+NumberUtil.formatSizeShort(dataPos)+") lMergedPos:"+lMergedPos+"("+NumberUtil.formatSizeShort(lMergedPos)+")");		
					merger.emitUnit(unit);
				}
				else
				{
					lPrevDataStart = unitUse.getDataStart();
					lPrevDataEnd = lPrevDataStart + unitUse.getLength();
					if(DEBUG)
						System.out.println(LogUtil.timestamp() + logPrefix + ".merge] Getting USE data from previous delta. lUseLen:" + unitUse.getLength() + "(" + NumberUtil.formatSizeShort(unitUse.getLength()) + ") lPrevDataStart:" +lPrevDataStart+"("+NumberUtil.formatSizeShort(lPrevDataStart)+") lPrevDataEnd:"+lPrevDataEnd+"("+NumberUtil.formatSizeShort(lPrevDataEnd)+") lMergedPos:"+lMergedPos+"("+NumberUtil.formatSizeShort(lMergedPos)+")");		
					// the previous reader emits the used range of its own file
					prevReader.copyRange(lPrevDataStart, lPrevDataEnd, lMergedPos);
				}
				// lMergedPos counts bytes of the merged output, so it moves forward for USE and
				// APPEND units alike.
				lMergedPos += unitUse.getLength();
			}
			else if( unit.getType() == 1 ) // append unit
			{
				DeltaAppendUnit unitAdd = (DeltaAppendUnit)unit;
				long lAppendLen = unitAdd.getLength();

				lMergedPos += lAppendLen;
				// write the append data
				merger.emitUnit(unit);
				if(DEBUG)
					System.out.println(LogUtil.timestamp() + logPrefix + ".merge] Add APPEND data to merged file. lAppendLen:" + lAppendLen + "(" + NumberUtil.formatSizeShort(lAppendLen) + ") lMergedPos:" +lMergedPos+"("+NumberUtil.formatSizeShort(lMergedPos)+")");		
			}
		}
	}

	/**
	 * Emits the data of this file between lDataStart and lDataEnd as units of the merged file.
	 * @param lDataStart starting position of the data to be copied
	 * @param lDataEnd ending position of the data to be copied
	 * @param lMergedPos the current merged position within the merged file
	 */
	private void copyRange(long lDataStart, long lDataEnd, long lMergedPos)
			throws DeltaException, IOException
			{
		long lDistanceMin, lDistance;
		Checkpoint ofMin;
		int iCursor;
		Checkpoint of;
		for(;;)
		{
			if(merger.isCancelled())
				throw new DeltaInterruptedException("");
			if( lDataStart >= lDataEnd )
			{
				return;
			}
			long lDataCurStart = lDataStart;

			// *****************************************************
			// The following code is to locate the data
			// *****************************************************
			DeltaUnit unit = null;
			if(merger.isCancelled())
				throw new DeltaInterruptedException("");

			ofMin = null;
			// the current position is a candidate as long as it is not past the target
			lDistanceMin = lDataCurStart - dataPos;
			if( lDistanceMin < 0 )
			{
				lDistanceMin = Long.MAX_VALUE;
			}
			// search the in-order cache, newest entry first
			for( int iReverseLoop = 0; iReverseLoop < recentUnits.length; iReverseLoop++ )
			{
				// recentUnits is a ring of 256 slots; masking with 0xff wraps the index, so
				// cacheCursor-1-i walks back from the newest entry and stays valid when
				// cacheCursor overflows.
				of = recentUnits[cacheCursor-1-iReverseLoop & 0xff];

				// Slots fill in order from index 0, so the first null on the walk back means no
				// older entries exist.
				if( of == null )
				{
					break;
				}       

				// -1 means this unit holds the target, a value of zero or more is how far the
				// target lies past the unit's end, and -2 means the target lies before the unit.
				lDistance = matchOffset(of, lDataCurStart);

				if( lDistance == -1 )
				{
					// found the offset
					seekTo(of, true);
					if(TRACE)
						System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained Offset from InOrderCache."
								+ " Distance=" + (dataPos - lDataCurStart) + "("+NumberUtil.formatSizeShort(dataPos - lDataCurStart) +
								") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) +
								") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		

					unit = of.getUnit();
					break;
				}
				else if( lDistance > -1 )
				{
					// preserve the smallest offset
					if( lDistance < lDistanceMin )
					{
						lDistanceMin = lDistance;
						ofMin = of;

						if(TRACE)
							System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from InOrderCache."
									+ " Distance=" + lDistanceMin + "("+NumberUtil.formatSizeShort(lDistanceMin)
									+ ") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos)
									+ ") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		
					}
				}
				// distance == -2, this offset is larger than the target.
			}
			if( unit == null )
			{
				for( Iterator iofs = outOrderCache.iterator(); iofs.hasNext(); )
				{
					of = (Checkpoint)((CacheEntry2)iofs.next()).getValue();

					if( of == null )
					{
						break;
					}

					lDistance = matchOffset(of, lDataCurStart);
					if( lDistance == -1 )
					{
						// found the offset
						seekTo(of, true);
						// Putting the hit in again refreshes its place in the cache.
						outOrderCache.putEntry(of.getKey(),of);
						if(TRACE)
							System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained Offset from OutOrderCache."
									+ " Distance=" + (dataPos - lDataCurStart) + "("+NumberUtil.formatSizeShort(dataPos - lDataCurStart) +") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) +") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		

						unit = of.getUnit();
						break;
					}
					else if( lDistance > -1 )
					{
						// preserve the smallest offset
						if( lDistance < lDistanceMin )
						{
							lDistanceMin = lDistance;
							ofMin = of;

							if(TRACE)
								System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from OutOrderCache."
										+ " Distance=" + lDistanceMin + "("+NumberUtil.formatSizeShort(lDistanceMin) +") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) +") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		
						}
					}
				}
			}
			// If it is not found in the caches, we have to look at the checkpoint of this position
			if( unit == null )
			{
				// Checkpoint i covers the unit that starts in the i-th 1 MB block, so data
				// position 5,300,000 >> 20 gives index 5. The index is capped by cursor because
				// only blocks up to cursor have a checkpoint yet.
				iCursor = (int)(lDataCurStart >> 20);
				iCursor = Math.min(iCursor, cursor);

				if( iCursor >= 0 )
				{
					of = new Checkpoint();
					checkpoints.readItem(iCursor,of);
					lDistance = matchOffset(of, lDataCurStart);
					if( lDistance == -1 )
					{
						// found the offset
						seekTo(of, true);
						recentUnits[cacheCursor++&0xff] = of;
						if(TRACE)
							System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained an Offset from Checkpoints."
									+ " Distance=" + (dataPos - lDataCurStart) + "("+NumberUtil.formatSizeShort(dataPos - lDataCurStart) +
									") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) +
									") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		

						unit = of.getUnit();
					}
					else if( lDistance > -1 )
					{
						// preserve the smallest offset
						if( lDistance < lDistanceMin )
						{
							lDistanceMin = lDistance;
							ofMin = of;

							if(TRACE)
								System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from Checkpoints."
										+ " Distance=" + lDistanceMin + "("+NumberUtil.formatSizeShort(lDistanceMin)+") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) + ") " + "lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart)+")");		
						}
					}
				}
			}
			if( unit == null )
			{
				// remember the best position to locate
				if( ofMin != null )
				{
					// Without data, because reading only goes forward from here; the unit's
					// payload is not needed.
					seekTo(ofMin, false);
					recentUnits[cacheCursor++&0xff] = ofMin;
					if(TRACE)
						System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Reset Offset to a closer distance."
								+ " Distance=" + (dataPos - lDataCurStart) + "("+NumberUtil.formatSizeShort(dataPos - lDataCurStart)+
								") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) +
								") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		
				}
				else
				{
					// No cached checkpoint lies before the target and the current position is past
					// it, so the only way to reach the target is a rewind to file start.
					if( lDistanceMin == Long.MAX_VALUE )
					{
						// current position is beyond the data start, read again from the beginning
						dataPos = 0;
						lastOffset = null;
						input.seek(0);
						if(DEBUG)
							System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] (ofMin==null) Reset to the beginning of file."
									+ " Distance=" + (dataPos - lDataCurStart) + "("+ NumberUtil.formatSizeShort(dataPos - lDataCurStart)+
									") lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) + ") lDataStart=" + lDataCurStart + "(" + NumberUtil.formatSizeShort(lDataCurStart) + ")");		
					}
				}
				Checkpoint ofNew = null;
				if(DEBUG)
				{
					System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Start reading Distance=" + (dataPos - lDataCurStart) +
							"("+NumberUtil.formatSizeShort(dataPos - lDataCurStart)+") lDataCurPos:" +
							dataPos+"("+NumberUtil.formatSizeShort(dataPos)+") lDataStart:"+lDataCurStart+"("+NumberUtil.formatSizeShort(lDataCurStart)+")");		
				}
				// read units until the one holding the data start
				for(; dataPos <= lDataCurStart;)
				{
					if (merger.isCancelled()) {
						throw new DeltaInterruptedException("");
					}
					unit = DeltaUnit.readNext(input, dataPos, lDataCurStart);
					if( ! (unit instanceof DeltaHeaderUnit)
							&& !(unit instanceof DeltaEndUnit))
					{
						if( unit.getType() == 2
								|| unit.getType() == 1 )
						{
							iCursor = (int)(dataPos >> 20);
							dataPos += unit.getLength(); // move past this unit's data
							// file position at the end of this unit, paired with the data position
							long lFilePos = input.getFilePointer();
							ofNew = new Checkpoint(lFilePos, dataPos, unit);
							// A checkpoint is appended only when it is the next index in sequence,
							// so checkpoint i always belongs to block i. Units that skip a block
							// leave that block uncached, and later blocks are not added.
							if( checkpoints.size() == iCursor )
							{
								if(DEBUG)
									System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Caching checkpoint"+iCursor+" lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) + ")");		    
								this.cursor = Math.max(iCursor,this.cursor); // keep the highest cached checkpoint index
								checkpoints.appendItem(ofNew);
							}
						}
						else
						{
							throw new DeltaException(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Unknown delta unit type. " + unit.toString());
						}
					}
				}
				// Reached only when the loop body never ran or read only header and end units;
				// then no unit covers the target.
				if( ofNew == null )
				{
					throw new DeltaException(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Offset should never be null");
				}
				recentUnits[cacheCursor++&0xff] = ofNew;
				outOrderCache.putEntry(ofNew.getKey(), ofNew);
				if(TRACE)
					System.out.println(LogUtil.timestamp() + logPrefix + ".getDeltaUnit] Add to OutOrderCache"
							+ " lDataCurPos=" + dataPos + "(" + NumberUtil.formatSizeShort(dataPos) + ")");		

				lastOffset = ofNew;
				unit = lastOffset.getUnit();
			}

			if( unit.getType() == 2 ) // use unit
			{
				DeltaUseUnit unitNew;
				long lNewDataStart, lNewUseLen;
				DeltaUseUnit unitUse = (DeltaUseUnit)unit;
				long lPrevDataStart = unitUse.getDataStart();
				long lUseLen = unitUse.getLength();

				if( prevReader == null ) // if no previous DeltaFileReader available
				{
					//copy directly
					lNewDataStart = lPrevDataStart + (lUseLen - (dataPos - lDataCurStart));
					long lEnd;
					if (dataPos <= lDataEnd) {
						lEnd = dataPos;
					} else {
						lEnd = lDataEnd;
					}
					lNewUseLen = lEnd - lDataCurStart;

					unitNew = new DeltaUseUnit(lNewDataStart, lNewUseLen);
					merger.emitUnit(unitNew);
					lMergedPos += lNewUseLen;
				}
				else
				{
					lNewDataStart = lPrevDataStart + (lUseLen - (dataPos - lDataCurStart));
					long lEnd;
					if (dataPos <= lDataEnd) {
						lEnd = lPrevDataStart + lUseLen;
					} else {
						// The unit goes past lDataEnd, so its tail of dataPos - lDataEnd bytes is
						// cut off the source range.
						lEnd = lPrevDataStart + (lUseLen- (dataPos- lDataEnd));
					}

					// Recursion walks down the chain until the first file, which emits USE units
					// against the full backup.
					prevReader.copyRange(lNewDataStart, lEnd, lMergedPos);
					lMergedPos += lEnd - lNewDataStart;
				}
			}
			else if( unit.getType() == 1 ) // append unit
			{
				DeltaAppendUnit unitAdd = (DeltaAppendUnit)unit;
				long lAppendLen = unitAdd.getLength();
				byte[] abData = unitAdd.getData();

				// Offset into this unit's append data where the target begins, worked out the same
				// way as lNewDataStart for a USE unit.
				long lAppendStart = lAppendLen - (dataPos - lDataCurStart);

				long lEnd;

				if (dataPos <= lDataEnd) {
					lEnd = dataPos;
				} else {
					lEnd = lDataEnd;
				}


				// The int casts rely on one append unit's length fitting in an int; the stored
				// length field is 3 bytes.
				lAppendLen = (int)(lEnd - lDataCurStart);

				// emit the selected part of the appended data
				unitAdd = new DeltaAppendUnit(lMergedPos, (int)lAppendLen, abData, (int)lAppendStart, (int)lAppendLen);

				merger.emitUnit(unitAdd);

				lMergedPos += lAppendLen;
			}

			// When the range is finished, dataPos is left inside or at the end of the last unit,
			// ready for the next copyRange call on nearby data.
			if( dataPos >= lDataEnd ) {
				break;
			}

			// The next pass resumes at the start of the following unit.
			lDataStart = dataPos;
		} 
			}

	// **********************************************************************************************
	// Returns -1 if the unit of the checkpoint holds the target, the distance if the target lies
	// after the checkpoint, or -2 if the target lies before the unit.
	// **********************************************************************************************
	private static long matchOffset(Checkpoint checkpoint, long target)
	{
		DeltaUnit unit = checkpoint.getUnit();
		long lDataCurPos = checkpoint.getDataPos();
		// The unit covers the data positions [dataPos - length, dataPos).
		long lDataPrevPos = lDataCurPos - unit.getLength();

		if( (lDataPrevPos <= target && target < lDataCurPos) )
		{
			return -1;
		}
		else if( target >= lDataCurPos )  
		{
			return target - lDataCurPos;
		}   

		return -2;
	}

	/**
	 * Moves the input delta file to the checkpoint; with isTouchData the unit is read again with its data.
	 * @param checkpoint
	 * @param isTouchData
	 * @throws DeltaException
	 * @throws IOException
	 */
	private void seekTo(Checkpoint checkpoint, boolean isTouchData)
	throws DeltaException, IOException
	{
		// Comparing by reference avoids a seek and a re-read when the reader is already at this
		// checkpoint.
		if( checkpoint == lastOffset ) {
			return;
		}

		lastOffset = checkpoint;
		dataPos = lastOffset.getDataPos();
		DeltaUnit unit = lastOffset.getUnit();
		long lFilePos = lastOffset.getFilePos();
		if( isTouchData && unit.hasData())
		{
			// The stored file position is after the unit's payload; stepping back by the payload
			// size lets DeltaUnit.read load the unit again together with its bytes.
			lFilePos -= unit.getDataSize(); // back to the start of the unit
			input.seek(lFilePos);

			// load unit data
			DeltaUnit unitNew = DeltaUnit.read(input, false);
			lastOffset.setUnit(unitNew);
		}
		else
		{
			input.seek(lFilePos);
		}
	}
}
