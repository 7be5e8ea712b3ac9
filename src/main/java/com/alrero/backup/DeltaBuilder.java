/*
 * Builds a delta of an input stream against a stored list of block checksums, passing header, use,
 * append and end units in order to the subclass's writeOperation. readChecksums loads and sorts
 * the checksum list and indexes it by the top 16 bits of each weak key. generateDelta then slides
 * a window over the input, rolling a weak checksum with a FixedChunker; on a weak hit, findMatch
 * confirms it with a strong checksum over the window. Matched windows become use units, while
 * bytes that slide out of the window unmatched collect in appendBuffer and are flushed as append
 * units. An interrupt fired on the event source sets a flag that the read loop checks.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.BackupInputStream;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class DeltaBuilder implements Constant, Runnable {
	private DeltaListener listener;
	private boolean useSimpleChecksum;
	/**
	 * Set to true by the listener when the event source fires an interrupt; generateDelta checks
	 * it once per loop pass and then throws DeltaInterruptedException.
	 */
	boolean interrupted;
	/**
	 * For each of the 65536 buckets from quickIndex, holds the first and last index in the sorted
	 * checksum list whose keys fall in that bucket, or -1 when none do; initQuickTable fills both
	 * arrays.
	 */
	private int[] quickListStart;
	private int[] quickListEnd;
	private String fileName;
	private long fileSize;
	protected DeltaEventSource eventSource;
	private RecordFileReader checksumList;
	private DeltaSettings settings;
	private InputStream input;
	private DigestingInputStream sourceReader;
	private int noMatchCount;
	private int scanCount;
	/**
	 * Bytes that left the window without a match wait here; appendLength counts them and
	 * nextAppendStart is the file offset of the first of them.
	 */
	private byte[] appendBuffer;
	private int appendLength;
	private long nextAppendStart;
	/**
	 * Running total of the sizes of all units written, compared with maxDeltaSize at the top of
	 * each loop pass.
	 */
	private long deltaSize;
	private final int blockSize;
	private final long blockMask;
	private long maxDeltaSize;
	private Object[] progressArgs;
	private long nextProgressTime;
	private boolean initialized;
	/**
	 * A reused holder that findMatch reads list entries into; a returned match is this same
	 * object, so the next lookup overwrites it.
	 */
	private ChecksumPair candidate;

	public DeltaBuilder(DeltaSettings settings, String fileName, long fileSize, DeltaEventSource eventSource,
			InputStream in, int blockSize, long maxDeltaSize) {

		this.listener = new DeltaListener() {
			@Override
			public final void doInterruptedByUser() {
				if (Constant.DEBUG) {
					System.out.println(LogUtil.getLogPrefix()
							+ "[DeltaEvent.Listener.doInterruptedByUser] Interrupt");
				}

				DeltaBuilder.this.interrupted = true;
			}
		};
		this.useSimpleChecksum = true;
		this.interrupted = false;
		this.quickListStart = new int[65536];
		this.quickListEnd = new int[65536];
		this.noMatchCount = 0;
		this.scanCount = 0;
		this.appendLength = 0;
		this.nextAppendStart = 0L;
		this.deltaSize = 0L;
		this.progressArgs = new Object[2];
		// The time-based progress deadline is five minutes after the current time.
		this.nextProgressTime = System.currentTimeMillis() + 300000L;

		this.initialized = false;
		this.settings = settings;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.eventSource = eventSource;

		this.input = in;

		this.blockSize = blockSize;
		// Works as a modulus only for power-of-two sizes: 4096 gives a mask of 4095, so offset &
		// mask is 0 exactly at each 4096-byte boundary.
		this.blockMask = (blockSize - 1);

		this.maxDeltaSize = maxDeltaSize;
		// A -1 marks a bucket with no entries; findMatch returns null at once for such a bucket.
		for (int i = 0; i < this.quickListStart.length; i++) {
			this.quickListEnd[i] = (this.quickListStart[i] = -1);
		}
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Supplies the checksum list of the earlier version; readChecksums calls it once.
	 */
	public abstract RecordFileReader openChecksumList()
			throws DeltaSourceException;

	/**
	 * Receives every unit in output order: a header first, then use and append units, then an end
	 * unit.
	 */
	public abstract void writeOperation(DeltaUnit unit)
			throws DeltaException;

	/**
	 * Runs generateDelta with the stream given to the constructor; any Throwable is caught here
	 * and not rethrown.
	 */
	public void run() {
		try {
			generateDelta();
		} catch (Throwable tb) {
		}
	}

	/**
	 * Must complete before any matching, and generateDelta calls it when initialized is still
	 * false. The list is sorted with COMPARATOR because findMatch uses binary search and
	 * initQuickTable needs the entries of each bucket to sit next to each other.
	 */
	public final void readChecksums() throws DeltaException {
		this.progressArgs[1] = getFileName();
		ArrayList emitBuff = new ArrayList(8192);
		try {
			if (Constant.DEBUG) {
				System.out.println(LogUtil.getLogPrefix()
						+ "[DeltaBuilder.execute] Getting checksum pairs ...");
			}

			this.checksumList = openChecksumList();

			// The template's class decides the key width: long pairs switch off the simple
			// checksum, and every other template uses int pairs.
			if (this.checksumList.getTemplate().getClass()
					.equals(LongChecksumPair.class)) {
				this.useSimpleChecksum = false;
				this.candidate = new LongChecksumPair();
			} else {
				this.candidate = new IntChecksumPair();
			}

			this.checksumList.sort(ChecksumPair.COMPARATOR);

			initQuickTable();

			this.initialized = true;
		} catch (OutOfMemoryError error) {
			if (this.checksumList != null) {
				this.checksumList.clear();
			}
			emitBuff.clear();
			this.eventSource.fireError(error);

			throw new DeltaException(error.getMessage());
		}
	}

	/**
	 * Replaces the input stream and runs the same path as run, but lets exceptions reach the
	 * caller.
	 */
	public final void generate(InputStream in) throws DeltaException,
			IOException {
		this.input = in;
		generateDelta();
	}

	private void generateDelta() throws DeltaException, IOException {
		this.progressArgs[1] = getFileName();
		// The listener stays registered only while this method runs; the outer finally removes it.
		this.eventSource.addListener(this.listener);
		try {
			if (!this.initialized) {
				readChecksums();
			}
			if (Constant.DEBUG) {
				System.out.println(LogUtil.getLogPrefix()
						+ "[DeltaBuilder.process] Start in-file delta generation ... ");
			}
			// A positive blockSize limits match attempts to offsets that are multiples of it;
			// otherwise a match is tried at every byte once the window is full.
			boolean sameBlockSize = this.blockSize > 0;

			int windowSize = this.settings.getBlockSize();
			if (!sameBlockSize) {
				// the result is discarded, so windowSize stays at the settings value
				Math.max(windowSize, 4096);
			}
			// windowBuffer is circular, so the byte at file offset p is stored at p & windowMask.
			long windowMask = windowSize - 1;

			byte[] windowBuffer = new byte[windowSize];
			this.appendBuffer = new byte[windowSize];

			RollingChunker chunker = new FixedChunker(windowSize);
			if (Constant.DEBUG) {
				System.out.println(LogUtil.getLogPrefix()
						+ "[DeltaBuilder.process] Opening " + this.fileName
						+ " ...");
			}
			// When no stream was supplied, the file is opened by its name.
			if (this.input == null) {
				this.input = BackupInputStream.open(this.fileName, true);
			}
			DataOutputStream out = this.settings.getOutput();
			this.sourceReader = new DigestingInputStream(this.input, out,
					windowSize);
			int bufferFilled = 0;
			long fileOffset = 0L;
			int inputOffset = 0;
			int iAvailable = 0;
			try {
				// Progress fires about every tenth of fileSize; with fileSize 1000 it fires after
				// offsets pass 100, 200 and so on.
				long progressInterval = this.fileSize / 10L;
				long nextProgress = progressInterval;
				this.progressArgs[0] = new Integer(0);
				this.eventSource.fireProgress(this.progressArgs);

				DeltaUnit header = new DeltaHeaderUnit();
				// The header is written before any data unit, and its size counts toward
				// deltaSize.
				this.writeOperation(header);
				deltaSize += header.size();
				byte[] inputBuffer = new byte[32768];
				ChecksumPair candidate;
				int bufferStart;
				while (true) {
					if (deltaSize > maxDeltaSize) {
						throw new DeltaMaxSizeExceededException(this.maxDeltaSize);
					}

					if (Constant.DEBUG) {
						System.out.println("[DeltaBuilder.process] lFileSize = "
								+ this.fileSize + "; lFileOffset = " + fileOffset);
					}

					if ((Constant.CHECK_OFFSET_LIMIT)
							&& (fileOffset > 10485760L)) {
						throw new DeltaSizeMismatchException(this.fileSize,
								fileOffset);
					}

					// A new chunk of up to 32768 bytes is read only after the current one is used
					// up; -1 ends the loop.
					if (iAvailable <= 0) {
						if ((iAvailable = this.sourceReader.read(inputBuffer)) == -1) {
							break;
						}
						inputOffset = 0;
					}
					if (this.interrupted) {
						throw new DeltaInterruptedException("interrupt!!!");
					}

					if ((this.fileSize != -1L) && (nextProgress < fileOffset)) {
						// Percent done is fileOffset * 100 / fileSize, so offset 250 of 1000
						// reports 25.
						this.progressArgs[0] = new Integer((int) (fileOffset * 100L / this.fileSize));
						this.eventSource.fireProgress(this.progressArgs);

						this.nextProgressTime = System.currentTimeMillis() + 300000L;

						nextProgress += progressInterval;
					}

					// When no size-based update has happened for five minutes, this fires another
					// update and sets a new deadline.
					if ((this.fileSize != -1L)
							&& (this.nextProgressTime < System.currentTimeMillis())) {
						this.progressArgs[0] = new Integer((int) (fileOffset * 100L / this.fileSize));
						this.eventSource.fireProgress(this.progressArgs);

						this.nextProgressTime = System.currentTimeMillis() + 300000L;
					}

					// There are three cases: the whole chunk fits without filling the window, the
					// chunk completes the window, or the window is full and slides by one byte.
					if (bufferFilled + iAvailable < windowSize) {
						chunker.update(inputBuffer, inputOffset, iAvailable);
						int bufferOffset = (int) (fileOffset & windowMask);
						// A copy that runs past the end of the buffer wraps around: with a
						// 4096-byte window, offset 4000 and 200 bytes, 96 bytes go to the end and
						// 104 to the start.
						if (windowBuffer.length - bufferOffset >= iAvailable) {
							System.arraycopy(inputBuffer, inputOffset,
									windowBuffer, bufferOffset, iAvailable);
						} else {
							bufferStart = windowBuffer.length - bufferOffset;
							System.arraycopy(inputBuffer, inputOffset,
									windowBuffer, bufferOffset, bufferStart);
							System.arraycopy(inputBuffer, inputOffset + bufferStart,
									windowBuffer, 0, iAvailable - bufferStart);
						}

						fileOffset += iAvailable;
						bufferFilled += iAvailable;
						iAvailable = 0;
						// No match is tried while the window is still short.
						continue;
					} else if ((bufferFilled < windowSize)
							&& (windowSize <= bufferFilled + iAvailable)) {

						// Here bufferStart holds the number of bytes that fill the window exactly:
						// with 4000 bytes buffered of 4096, 96 are taken, and the rest of the
						// chunk is kept for sliding.
						bufferStart = windowSize - bufferFilled;
						chunker.update(inputBuffer, inputOffset, bufferStart);
						int bufferOffset = (int) (fileOffset & windowMask);
						if (windowBuffer.length - bufferOffset >= bufferStart) {
							System.arraycopy(inputBuffer, inputOffset,
									windowBuffer, bufferOffset, bufferStart);
						} else {
							int iPartLen = windowBuffer.length - bufferOffset;
							System.arraycopy(inputBuffer, inputOffset,
									windowBuffer, bufferOffset, iPartLen);
							System.arraycopy(inputBuffer, inputOffset + iPartLen,
									windowBuffer, 0, bufferStart - iPartLen);
						}

						fileOffset += bufferStart;
						bufferFilled = windowSize;
						inputOffset += bufferStart;
						iAvailable -= bufferStart;
					} else {
						// The new byte goes into the chunker and replaces the oldest byte in the
						// same circular slot, and the evicted byte is queued for an append unit,
						// which is flushed once it reaches windowSize bytes.
						byte outByte = inputBuffer[inputOffset];
						chunker.update(outByte);
						byte inByte = windowBuffer[((int) (fileOffset++ & windowMask))];
						windowBuffer[((int) ((fileOffset - 1L) & windowMask))] = outByte;

						this.appendBuffer[(this.appendLength++)] = inByte;
						if (this.appendLength == windowSize) {
							flushAppendBlock();
						}
						inputOffset++;
						iAvailable--;
					}
					this.scanCount += 1;

					// bufferStart now marks the oldest byte of the window: at fileOffset & mask
					// when the window is full, else at (fileOffset - bufferFilled) & mask.
					bufferStart = bufferFilled == windowSize ? (int) (fileOffset & windowMask) : (int) (fileOffset
							- bufferFilled & windowMask);

					if (((!sameBlockSize)
							|| ((fileOffset & this.blockMask) == 0L))
							&& ((candidate = findMatch(chunker.getWeakChecksum(),
									bufferFilled, windowBuffer, bufferStart,
									fileOffset)) != null)) {

						// Pending unmatched bytes are flushed first, so the append unit precedes
						// the use unit in the output.
						if (this.appendLength > 0) {
							flushAppendBlock();
						}

						if (Constant.DEBUG) {
							System.out.println(LogUtil.getLogPrefix()
									+ "[DeltaBuilder.process] Found same block. Offset="
									+ candidate.getPosition() + " Length="
									+ candidate.getFlags());
						}

						DeltaUnit use = new DeltaUseUnit(candidate.getPosition(),
								candidate.getFlags());

						this.writeOperation(use);
						deltaSize += use.size();

						// After a match the next append begins at the current offset, and the
						// window and chunker restart empty, so the next match covers only bytes
						// after this block.
						this.nextAppendStart = fileOffset;

						bufferFilled = 0;
						chunker.reset();
					}
				}
				// With a known size, reading a different number of bytes than fileSize throws.
				if ((fileSize != -1L) && (fileOffset != fileSize)) {
					throw new DeltaSizeMismatchException(this.fileSize, fileOffset);
				}
				progressArgs[0] = new Integer(100);
				this.eventSource.fireProgress(this.progressArgs);
				// Bytes still in the window after the last match are appended in file order,
				// starting from its oldest byte, and then the rest is flushed.
				if (fileOffset > this.nextAppendStart) {
					bufferStart = bufferFilled == windowSize ? (int) (fileOffset & windowMask)
							: (int) (fileOffset - bufferFilled & windowMask);

					for (int i = 0; i < bufferFilled; i++) {
						this.appendBuffer[(this.appendLength++)] = windowBuffer[(int) ((bufferStart + i) & windowMask)];

						if (this.appendLength == windowSize) {
							flushAppendBlock();
						}

					}

					flushAppendBlock();
				}
			} finally {
				// The end unit is written even when the loop throws, and both streams are closed
				// even if writing it fails.
				try {
					DeltaUnit eof = new DeltaEndUnit();
					writeOperation(eof);
				} finally {
					this.sourceReader.close();
					out.close();
				}
			}
		} catch (OutOfMemoryError error) {
			if (this.checksumList != null) {
				this.checksumList.clear();
			}
			eventSource.fireError(error);
			throw new DeltaException(error.getMessage());
		} finally {
			// On every exit the listener is removed and the checksum list is cleared.
			this.eventSource.removeListener(this.listener);
			if (this.checksumList != null)
				this.checksumList.clear();
		}
	}

	/**
	 * Relies on the sort: the first time a bucket appears, its start is recorded and the previous
	 * bucket's range is closed one index earlier. For example, entries whose buckets are 5, 5 and
	 * 9 give start[5]=0, end[5]=1, start[9]=2 and end[9]=2.
	 */
	private void initQuickTable() {
		if (Constant.DEBUG) {
			System.out
					.println(LogUtil.getLogPrefix()
							+ "[DeltaBuilder.initQuickTest] Initializing QuickTest array ... size="
							+ this.checksumList.size());
		}

		int iLastQuickIdx = -1;
		int iIdx = 0;
		for (ChecksumPair pair : (Iterable<ChecksumPair>) this.checksumList) {
			int iQuickChksum = quickIndex(pair.getKey(), this.useSimpleChecksum);
			if (this.quickListStart[iQuickChksum] == -1) {
				this.quickListStart[iQuickChksum] = iIdx;
				if (iLastQuickIdx != -1) {
					this.quickListEnd[iLastQuickIdx] = (iIdx - 1);
				}
				iLastQuickIdx = iQuickChksum;
			}
			iIdx++;
		}

		if (iLastQuickIdx != -1) {
			this.quickListEnd[iLastQuickIdx] = (iIdx - 1);
		}

		if (Constant.DEBUG)
			for (int iIdx2 = 0; iIdx2 < this.quickListStart.length; iIdx2++)
				if (this.quickListStart[iIdx2] != -1)
					System.out.println(LogUtil.getLogPrefix()
							+ "[DeltaBuilder.initQuickTest][PrintTable] iIdx=" + iIdx2
							+ " iStartIdx=" + this.quickListStart[iIdx2]
							+ " iEndIdx=" + this.quickListEnd[iIdx2]);
	}

	/**
	 * Writes the queued bytes as one append unit tagged with nextAppendStart, advances that offset
	 * by their count and empties the queue; it does nothing when the queue is empty.
	 */
	private void flushAppendBlock() throws DeltaException {
		if (Constant.DEBUG) {
			System.out
					.println(LogUtil.getLogPrefix()
							+ "[DeltaBuilder.emitAppendBlock] Emitting append block ... lNextAppendStart="
							+ this.nextAppendStart
							+ ", iEmitLength="
							+ this.appendLength
							+ " abEmitBlock(first 16 bytes only)='"
							+ StringUtil.toDisplayString(new String(this.appendBuffer, 0,
									Math.min(16, this.appendLength))) + "'");
		}

		if (this.appendLength <= 0) {
			return;
		}

		DeltaUnit append = new DeltaAppendUnit(this.nextAppendStart,
				this.appendLength, this.appendBuffer, 0, this.appendLength);

		this.writeOperation(append);
		this.deltaSize += append.size();

		this.nextAppendStart += this.appendLength;
		this.appendLength = 0;
	}

	/**
	 * The probe pair carries the weak key and MIN_CHECKSUM, and it is searched only within its
	 * bucket's range; sameKey then confirms a weak hit at the insertion point. The strong checksum
	 * over the window, with the window length as flags, is found by binary search when at least
	 * eight entries remain, or by a scan that stops at the first larger entry.
	 */
	private final ChecksumPair findMatch(long lWeakChksum, int iRunningBlockSize,
			byte[] abBuffer, int iBufferFillIdx, long lFileOffset) {
		ChecksumPair wrapped;

		if (this.useSimpleChecksum) {
			wrapped = new IntChecksumPair((int) lWeakChksum,
					ChecksumPair.MIN_CHECKSUM, 0L, -2147483648);
		} else {
			wrapped = new LongChecksumPair(lWeakChksum,
					ChecksumPair.MIN_CHECKSUM, 0L, -2147483648);
		}

		int iQuickChksum = quickIndex(lWeakChksum, this.useSimpleChecksum);

		if (Constant.DEBUG) {
			System.out.println(LogUtil.getLogPrefix()
					+ "[DeltaBuilder.getChecksumPair] Checking quick list ... iQuickChksum="
					+ iQuickChksum + " lWeakChksum=" + lWeakChksum
					+ " lFileOffset=" + lFileOffset + " iRunningBlockSize="
					+ iRunningBlockSize);
		}

		int iStartIdx = this.quickListStart[iQuickChksum];
		if (iStartIdx == -1) {
			if (Constant.DEBUG) {
				System.out
						.println(LogUtil.getLogPrefix()
								+ "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from quick list.");
			}

			return null;
		}

		int iEndIdx = this.quickListEnd[iQuickChksum];

		int iInsertIdx = this.checksumList.binarySearch(wrapped, iStartIdx,
				iEndIdx, ChecksumPair.COMPARATOR);

		if (iInsertIdx < 0) {
			// A negative result encodes the insertion point: -3 becomes 2.
			iInsertIdx = -iInsertIdx - 1;
		}
		if (iInsertIdx >= this.checksumList.size()) {
			if (Constant.DEBUG) {
				System.out
						.println(LogUtil.getLogPrefix()
								+ "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from full list.");
			}

			return null;
		}
		this.checksumList.readItem(iInsertIdx, this.candidate);

		if (!this.candidate.sameKey(wrapped)) {
			if (Constant.DEBUG) {
				System.out.println(LogUtil.getLogPrefix()
						+ "[DeltaBuilder.getChecksumPair] No weak checksums matched.");
			}

			return null;
		}

		if (Constant.DEBUG) {
			System.out.println(LogUtil.getLogPrefix()
					+ "[DeltaBuilder.getChecksumPair] Found weak checksum.  iStartIdx="
					+ iStartIdx + " iInsertIdx=" + iInsertIdx + " iEndIdx="
					+ iEndIdx + " Checking for strong checksum ...");
		}

		int iFullListIdx = iInsertIdx;
		wrapped.setChecksum(StringUtil.computeChecksum(abBuffer, iBufferFillIdx, iRunningBlockSize));
		wrapped.setFlags(iRunningBlockSize);

		if (iFullListIdx + 8 <= iEndIdx) {
			int iResult = this.checksumList.binarySearch(wrapped,
					iFullListIdx, iEndIdx, ChecksumPair.COMPARATOR);
			if (iResult >= 0) {
				this.checksumList.readItem(iResult, this.candidate);
				if (Constant.DEBUG) {
					System.out
							.println(LogUtil.getLogPrefix()
									+ "[DeltaBuilder.getChecksumPair] Found strong checksum using binary search,  iFullListIdx="
									+ iResult
									+ " FileOffset="
									+ this.candidate.getPosition() + " Length="
									+ this.candidate.getFlags());
				}

				return this.candidate;
			}

		} else {
			for (int iIdx = iFullListIdx; iIdx <= iEndIdx; iIdx++) {
				this.checksumList.readItem(iIdx, this.candidate);

				int iCompareResult = ChecksumPair.COMPARATOR.compare(
						this.candidate, wrapped);
				if (iCompareResult > 0)
					break;
				if (iCompareResult == 0) {
					if (Constant.DEBUG) {
						System.out
								.println(LogUtil.getLogPrefix()
										+ "[DeltaBuilder.getChecksumPair] Found strong checksum using iteration,  iFullListIdx="
										+ iIdx
										+ " FileOffset="
										+ this.candidate.getPosition()
										+ " Length="
										+ this.candidate.getFlags());
					}

					return this.candidate;
				}
			}
		}

		if (Constant.DEBUG) {
			this.noMatchCount += 1;
			System.out.println(LogUtil.getLogPrefix()
					+ "[DeltaBuilder.getChecksumPair] No weak and strong checksums both matched.");
		}

		return null;
	}

	/**
	 * Takes the top 16 bits of the key as a signed value, from -32768 to 32767, and adds 32768 to
	 * get a bucket from 0 to 65535. An int key of -1 shifts to -1 and maps to 32767, and 65536
	 * maps to 32769.
	 */
	private static final int quickIndex(long weakChecksum, boolean useSimple) {
		int iValue;

		if (useSimple) {
			iValue = (int) weakChecksum;
			iValue >>= 16;
		} else {
			iValue = (int) (weakChecksum >> 48);
		}

		return iValue + 32768;
	}
}
