package com.ixdaria.afc.io;

import com.ixdaria.afc.util.LogUtil;

import java.io.IOException;

/**
 * Background task that fills the ring of blocks of a ReadAheadInputStream; whatever ends it, it
 * records the first error on the stream, clears the control blocks and wakes every waiter.
 */
final class ReadAheadReader implements Runnable
{
	private ReadAheadInputStream ias;

	ReadAheadReader(ReadAheadInputStream ias) {
		this.ias = ias;
	}

	final public void run()
	{
		try {
			if (!ias.prefetching) {
				// Reset per wait so the timeout counts from when this wait began; a slot that
				// frees up restarts nothing because the loop ends.
				long mTimeout = 0L; // define mTimeout here else the mTimeout is calculated from the very first time we start waiting
				// A slot length of -2 marks a free slot; the loop waits until the writer slot is
				// free or the stream is closed.
				while (!ias.closed && ias.blockLengths[ias.writeIndex] != -2) {
					// stop blocking the mReader thread when read can throw an exception
					if (ias.ioError != null) {
						// An error already set by another thread ends the wait at once instead of
						// running out the timeout.
						throw ias.ioError;
					} else if (mTimeout > 0L && mTimeout < System.currentTimeMillis()) {
						String msg = "[ReadAheadInputStream.Reader.preReadStream]@" + ias.hashCode() + " READ_TIMEOUT=" + ReadAheadInputStream.readTimeout + " exceeded";
						ias.ioError = new ReadAheadException(msg);
						throw ias.ioError;
					} else {
						if (mTimeout == 0L) {
							mTimeout = System.currentTimeMillis() + ReadAheadInputStream.readTimeout;
						}

						synchronized (ias) {
							if (ReadAheadInputStream.DEBUG) {
								final long iTs = System.currentTimeMillis();
								// Waits at most 5 seconds per round so the error, close and
								// timeout checks are rechecked even without a notify.
								ias.wait(5000L); // 5 seconds
								System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.preReadStream]@" + ias.hashCode() +
										" iEmptyIdx=" + ias.writeIndex +
										" Slept for " + (System.currentTimeMillis() - iTs) + "ms");
							} else {
								ias.wait(5000L);
							}
						}
						continue;
					}
				}
				if (!ias.closed) {
					// Called on the class, not on this stream instance.
					ReadAheadInputStream.preRead();
					if (ReadAheadInputStream.DEBUG) {
						System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.preReadStream]@" + ias.hashCode() + " iEmptyIdx=" + ias.writeIndex + " iRead=-1");
					}
				}
			}

			if (!ias.unbuffered) {
				readStream();
			}

			// Waits until no block loader still has a result pending, so clearing the control
			// blocks in finally cannot race a loader.
			for (int i = 0; i < ias.windowSize; i++) {
				if (ias.blockLoaders[i] != null) {
					long mTimeout = 0L;
					while (ias.blockLoaders[i].resultPending) {
						// wait for the pending block loaders to finish
						if (mTimeout > 0L && mTimeout < System.currentTimeMillis()) {
							String msg = "[ReadAheadInputStream.Reader.run]@" + ias.hashCode() + " READ_TIMEOUT=" + ReadAheadInputStream.readTimeout + " exceeded";
							ias.ioError = new ReadAheadException(msg);
							throw ias.ioError;
						} else {
							if (mTimeout == 0L) {
								mTimeout = System.currentTimeMillis() + ReadAheadInputStream.readTimeout;
							}

							synchronized (ias) {
								if (ReadAheadInputStream.DEBUG) {
									System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.run]@" + ias.hashCode() + " Waiting for index=" + i + " to finish. ");
								}
								ias.wait(5000L);  // 5 seconds
							}
						}
					}
				}
			}

			if (!ias.finished) {
				postReadStream();
			}
		} catch (final Throwable t)  {
			// Only the first error is kept, and none is recorded after close, so a reader sees the
			// failure that came first.
			if (!ias.closed && ias.ioError == null) {
				if (t instanceof ReadAheadException) {
					ias.ioError = (ReadAheadException)t;
				} else {
					// Any other throwable, including runtime errors, is wrapped as an IOException
					// with the original as its cause.
					ias.ioError = new IOException("[ReadAheadInputStream.Reader.run]@" + ias.hashCode() + " Throwable=" + t.getMessage());
					ias.ioError.initCause(t);
				}
			}
		} finally {
			// Runs on every exit path, including timeout and close, followed by a notifyAll so no
			// reader stays blocked on a slot this thread will never fill.
			ias.clearControlBlocks(true);

			synchronized (ias) {
				ias.notifyAll();  // signal that we are no longer waiting for mReader buffer
			}
		}
	}

	/**
	 * Function to read all the data from given InputStream and writes it to the BlockBuffers
	 *
	 * @throws IOException, InterruptedException
	 */
	private void readStream() throws IOException, InterruptedException
	{
		// Each round claims one free slot, has its BlockLoader read raw data into it, then moves
		// to the next slot; it returns on close or end of stream.
		while (true) {
			long mTimeout = 0L; // define mTimeout here else the mTimeout is calculated from the very first time we start waiting
			while (!ias.closed && ias.blockLengths[ias.writeIndex] != -2) {
				if (ias.ioError != null) {
					// stop blocking the mReader thread when read can throw an exception
					if (ReadAheadInputStream.DEBUG) {
						System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.readStream]@" + ias.hashCode() + " eThrown !=null" + ias.ioError.getMessage());
					}
					throw ias.ioError;
				} else if (mTimeout > 0L && mTimeout < System.currentTimeMillis()) {
					String msg = "[ReadAheadInputStream.Reader.readStream]@" + ias.hashCode() + " READ_TIMEOUT=" + ReadAheadInputStream.readTimeout + " exceeded";
					ias.ioError = new ReadAheadException(msg);
					throw ias.ioError;
				} else {
					if (mTimeout == 0L) {
						mTimeout = System.currentTimeMillis() + ReadAheadInputStream.readTimeout;
					}

					synchronized (ias) {
						if (ReadAheadInputStream.DEBUG) {
							final long iTs = System.currentTimeMillis();
							ias.wait(5000L); // 5 seconds
							System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.readStream]@" + ias.hashCode() +
									" iEmptyIdx=" + ias.writeIndex +
									" Slept for " + (System.currentTimeMillis() - iTs) + "ms");
						} else {
							ias.wait(5000L);
						}
					}
					continue;
				}
			}
			if (ias.closed) {
				return;
			}
			if (ReadAheadInputStream.DEBUG) {
				String tsMsg = LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.readStream]@" + ias.hashCode() + " setting aiBufferLength[" + ias.writeIndex + "] to -3";
				System.out.println(tsMsg);
			}
			// -3 marks the slot as being filled, so it is no longer seen as free while the loader
			// works on it.
			ias.blockLengths[ias.writeIndex] = -3;
			// Self-assignment of the array field, meant to publish the element change to other
			// threads.
			ias.blockLengths = ias.blockLengths;    // reassign to publish the change
			// create the BlockLoader for this slot on first use
			if (ias.blockLoaders[ias.writeIndex] == null) {
				ias.blockLoaders[ias.writeIndex] = new BlockLoader(ias, ias.writeIndex, false);
				// The loader thread is only started when post-load processing is needed; otherwise
				// it is only used through readRawData.
				if (ias.needsPostLoad()) {
					ias.blockLoaders[ias.writeIndex].start();
				}
			}

			// Read incoming stream data to the raw data buffer of the current BlockLoader.
			final int iRead = ias.blockLoaders[ias.writeIndex].readRawData(ias.blockNumber, ias.totalRead);
			if (iRead > 0) {
				// Only positive counts are added, so the -1 end marker never lowers totalRead.
				ias.totalRead += iRead;
			}
			if (ReadAheadInputStream.DEBUG) {
				System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.readStream]@" + ias.hashCode() + " iEmptyIdx=" + ias.writeIndex + " iRead=" + iRead);
			}

			if (iRead == -1) {
				// the stream has been detected as reaching the end
				ias.blockLengths[ias.writeIndex] = -2;
				ias.blockLengths = ias.blockLengths;
				return;
			}

			// advance to the next block, wrapping around
			ias.writeIndex = (ias.writeIndex + 1) & ias.windowMask;
			ias.blockNumber++;
		}
	}


	/**
	 * Function to read all the data from given InputStream and writes it to the BlockBuffers
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void postReadStream() throws IOException, InterruptedException
	{
		while (true) {
			long mTimeout = 0L; // define mTimeout here else the mTimeout is calculated from the very first time we start waiting
			while (!ias.closed && ias.blockLengths[ias.writeIndex] != -2) {
				// stop blocking the mReader thread when read can throw an exception
				if (ias.ioError != null) {
					throw ias.ioError;
				} else if (mTimeout > 0L && mTimeout < System.currentTimeMillis()) {
					String msg = "[ReadAheadInputStream.Reader.postReadStream]@" + ias.hashCode() + " READ_TIMEOUT=" + ReadAheadInputStream.readTimeout + " exceeded";
					ias.ioError = new ReadAheadException(msg);
					throw ias.ioError;
				} else {
					if (mTimeout == 0L) {
						mTimeout = System.currentTimeMillis() + ReadAheadInputStream.readTimeout;
					}

					synchronized (ias) {
						if (ReadAheadInputStream.DEBUG) {
							final long iTs = System.currentTimeMillis();
							ias.wait(5000L); // 5 seconds
							System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.postReadStream]@" + ias.hashCode() +
									" iEmptyIdx=" + ias.writeIndex +
									" Slept for " + (System.currentTimeMillis() - iTs) + "ms");
						} else {
							ias.wait(5000L);
						}
					}
					continue;
				}
			}
			if (ias.closed) {
				return;
			}

			final byte[] buf = ias.blocks[ias.writeIndex];
			final int iRead = ias.readBuffer(buf, 0);
			if (ReadAheadInputStream.DEBUG) {
				System.out.println(LogUtil.getLogPrefix() + "[ReadAheadInputStream.Reader.postReadStream]@" + ias.hashCode() + " iEmptyIdx=" + ias.writeIndex + " iRead=" + iRead);
			}

			// check for eof
			if (iRead == -1) {
				// On end of stream the slot stays marked free and writeIndex does not move.
				break;
			} else {
				synchronized (ias) {
					// signal mReader that we are done with buffer, and data has changed
					ias.blockOffsets[ias.writeIndex] = 0;
					ias.blockOffsets = ias.blockOffsets;  // reassign to publish the change
					ias.blockLengths[ias.writeIndex] = iRead;
					ias.blockLengths = ias.blockLengths;  // reassign to publish the change
					ias.notifyAll(); // signal to worker threads
				}
			}
			// advance to the next block, wrapping around
			ias.writeIndex = (ias.writeIndex + 1) & ias.windowMask;
			ias.blockNumber++;
		} // end of main loop
	}
}
