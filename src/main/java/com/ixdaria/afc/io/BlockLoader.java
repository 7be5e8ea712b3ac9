package com.ixdaria.afc.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.util.NativeUtil;

/**
 * Loads blocks into the buffers of a {@link ReadAheadInputStream},
 * optionally passing them through its postLoadBlock on this thread.
 */
final class BlockLoader extends Thread {

    /** set to <code>true</code> when the underlying {@link Thread Thread}
     * has been {@link #start() start}ed and has not completed */
    private volatile boolean started = false;

    /** set when readRawData() has loaded data that run() still
        has to post-load */
    volatile boolean resultPending = false;
    
    /** set when post-loading is done by the caller of readRawData()
        instead of by run() */
    private boolean synchronous;

    /** the index of the buffer in the owner's blocks that
        this loader is responsible for */
    int bufferIdx;
    
    /** the number of the block being loaded */
    private int blockIndex;
    
    /** the stream position of the block being loaded */
    private long readPos;
    
    /** holds loaded data until it is post-loaded */
    byte[] heapBuffer;
    
    /** the direct buffer to use for reads */
    ByteBuffer directBuffer;

    /** the offset into the direct buffer at which reads are
        aligned to the disk sector size */
    private int alignOffset;
    
    /** the stream whose buffers this loader fills */
    private ReadAheadInputStream owner;

    /**
     * Bytes read by the last readRawData, with -1 at end of stream; run() exits once it sees -1.
     */
    private int bytesRead;
	
	public BlockLoader(
            ReadAheadInputStream owner,
            int bufferIdx,
            boolean synchronous
    ) {
		super(ReadAheadInputStream.blockLoaderGroup,
                "ReadAheadInputStream@"
				+ owner.hashCode()
				+ " aBlockLoaders["
				+ bufferIdx
				+ "]");

        this.owner = owner;
        
        this.bufferIdx = bufferIdx;
        
        this.synchronous = synchronous;

		// The heap buffer is needed only when blocks are post-loaded; otherwise data is loaded
		// straight into the owner's block.
		if (owner.needsPostLoad()) {
            heapBuffer = new byte[owner.blockSize];
		}

		if (owner.direct) {
            BackupInputStream
            in = (BackupInputStream) owner.getSource();
                            
			int
            iDiskSectorSize = in.getSectorSize();

            // Allocates one extra sector so an aligned window of bufferSize bytes always fits
            // inside the buffer.
            directBuffer = ByteBuffer.allocateDirect(
									owner.bufferSize
									+ iDiskSectorSize);

            long
            dAddress = NativeUtil.GetDirectBufferAddress(directBuffer),
                  dOffsetAddress = dAddress & ~((long) iDiskSectorSize - 1);
				
            // Because of operator precedence the mask applies to the whole difference. With a
            // 512-byte sector and an address 100 past a boundary, the offset is (512-100)&511 =
            // 412; an address already on a boundary gives 512&511 = 0.
            alignOffset = iDiskSectorSize
					- (int) (dAddress - dOffsetAddress) 
					& (iDiskSectorSize - 1);
		}
	}

	/**
	 * @see ReadAheadInputStream#loadBlock(byte[], int, int, int)
	 */
	public final int readRawData(
			int blockNumber,
			long readPos)
		throws IOException, InterruptedException
	{
		// The buffers are nulled when the loader finishes, so a missing buffer means the loader
		// has shut down.
		boolean
        tmpNeedsPostLoad = owner.needsPostLoad() && heapBuffer == null;

		boolean
        tmpUseDirect = owner.direct && directBuffer == null;

		if (tmpNeedsPostLoad || tmpUseDirect) {
            throw new IOException(
                            "[ReadAheadInputStream.BlockLoader.readRawData]@"
                        + owner.hashCode()
                        + " BlockLoader has been closed already. (iBufferIdx="
                        + bufferIdx
                        + ")");
        }

		this.blockIndex = blockNumber;
		this.readPos = readPos;
        
        if (owner.direct) {
            bytesRead = ((BackupInputStream) owner.getSource()).readInto(directBuffer, alignOffset, owner.bufferSize);

            if (ReadAheadInputStream.DEBUG) {
                String
                debugInfo = LogUtil.getLogPrefix()
                        + "[ReadAheadInputStream.BlockLoader.readRawData]@"
                        + owner.hashCode()
                        + " iRead value= " + bytesRead ;
    
                System.out.println(debugInfo);
            }

            if (bytesRead != -1) {
                directBuffer.position(alignOffset);
        
                if (owner.needsPostLoad()) {
                    // A new heap buffer is allocated for every direct read that needs
                    // post-loading.
                    heapBuffer = new byte[owner.blockSize];
                    directBuffer.get(heapBuffer, 0, bytesRead);
                }
                else {
                    directBuffer.get(owner.blocks[bufferIdx], 0, bytesRead);
                }
            }
        }
        else {
            if (owner.needsPostLoad()) {
                bytesRead = owner.loadBlock(heapBuffer, 0, owner.bufferSize, blockNumber);
            }
            else {
                bytesRead = owner.loadBlock(owner.blocks[bufferIdx], 0, owner.bufferSize, blockNumber);
            }
        }
		
	    if (bytesRead == -1) {
            return bytesRead;
	    }
        else if (owner.needsPostLoad()) {
	    	if (synchronous) {
                return bytesRead; //we're doing the postLoad in client thread
	        }
	    }
		else {//blocks[bufferIdx] should be ready for use, no need to postLoad
		    // Without post-loading, the data is already in the owner's block, so the length is
		    // published at once and readers are woken.
		    synchronized (owner) {
                owner.blockOffsets[bufferIdx] = 0;
				// Assigning the array field to itself is a volatile write, which makes the element
				// change visible to reader threads.
				owner.blockOffsets = owner.blockOffsets;  // fake VM sync
	    
                owner.blockLengths[bufferIdx] = bytesRead;
                owner.blockLengths = owner.blockLengths;  // fake VM sync
		
		        owner.notifyAll();
		    }
            return bytesRead;
		}

		// wait for run() to start, then hand the loaded data over to it
        synchronized (this) {
            long
            terminate = 0;
            
			while (!started) {
                if ((terminate > 0)
                        && (terminate < System.currentTimeMillis())) {
                        
                    owner.ioError =
                            new ReadAheadException(
                                    "[ReadAheadInputStream.BlockLoader.readRawData]@"
                                    + owner.hashCode()
                                    + " READ_TIMEOUT="
                                    + ReadAheadInputStream.readTimeout
                                    + " exceeded");
                                    
                    throw owner.ioError;
                }
                else if (terminate == 0) {
                    terminate = System.currentTimeMillis() +
                            ReadAheadInputStream.readTimeout;
                }
                
			    wait(5000);
			}

			// No result is queued after close, so run() does not post-load into blocks that have
			// been released.
			if (!owner.closed) {
              
                //the flag to run() that there's stuff to do in heapBuffer
                resultPending = true;
			}

			notify(); // wake run() to post-load the data
		}

		return bytesRead;
    }

	/**
	 * wakes a blocked BlockLoader thread, e.g. when the
	 * stream is closed.
	 */
	public final synchronized void signal()
	{
    		notifyAll();
    }

	/**
	 * if synchronous is <code>false</code>, then this method will invoke
	 * {@link ReadAheadInputStream#postLoadBlock postLoadBlock} on behalf of
	 * owner to make the results available for reading.
	 */
	public final synchronized void run()
	{
		started = true;

		try {
			// Wakes a readRawData that is already waiting on started; run holds this monitor
			// except while it waits.
			notify(); // wake up readRawData() waiting for this thread to start
			
            long
            terminate = 0;
                	  
			// wait for loaded data that needs a postLoadBlock operation
            forever: while (true) {
				int
				result = -2;

				try {
                    if ((terminate > 0)
                            && (terminate < System.currentTimeMillis())) {
                                
                        owner.ioError =
                            new ReadAheadException(
                                "[ReadAheadInputStream.BlockLoader.run]@"
                                    + owner.hashCode()
                                    + " READ_TIMEOUT="
                                    + ReadAheadInputStream.readTimeout
                                    + " exceeded");
            
                            terminate = 0;
                            throw owner.ioError;
                    }
                    else if (terminate == 0) {
                        terminate = 
                            System.currentTimeMillis()
                                + ReadAheadInputStream.readTimeout;
                    }
                
                    wait(5000);
					
                    // The loader stops for good once the owner is closed or its last read reached
                    // the end of the stream.
                    if (owner.closed || bytesRead == -1) {
                     break forever;
                    }
                    else if (resultPending) {
						try {
                        result =
                            owner.postLoadBlock(
                                        heapBuffer,
                                        0,
                                        bytesRead,
                                        owner.blocks[bufferIdx],
                                        0,
                                        owner.blockSize,
                                        blockIndex,
                                        readPos);
                        terminate = 0;
						}
						finally {
                        terminate = 0;
					}
				}
				}
				catch (Throwable e) {
					// Only the first error is kept, and none after close, so the reader sees the
					// original cause.
					if (!owner.closed && owner.ioError == null) {
						if (e instanceof ReadAheadException) {
							owner.ioError = (ReadAheadException) e;
						}
						else {
							owner.ioError = new IOException(
									"[ReadAheadInputStream.BlockLoader.run]@"
									+ owner.hashCode()
									+ " Throwable="
									+ e.getMessage());
							owner.ioError.initCause(e);
						}

						if (ReadAheadInputStream.DEBUG) {
							owner.ioError.printStackTrace();
						}
					}
				}
                finally {
					resultPending = false;
					if (owner.closed || bytesRead == -1) {
						return;
					}
					synchronized (owner) {
						// -2 means no post-load result was produced on this pass, so the slot is
						// left as it is and only waiters are woken.
						if (result != -2) {
                            owner.blockOffsets[bufferIdx] = 0;
							owner.blockOffsets = owner.blockOffsets;  // fake VM sync
	    
                            owner.blockLengths[bufferIdx] = result;
							owner.blockLengths = owner.blockLengths;  // fake VM sync
						}
		
						owner.notifyAll();
					}
			}
			}
		}
        finally {
			// started is cleared and the buffers dropped so that any later readRawData fails with
			// "closed already".
			started = false;
            heapBuffer = null;
            directBuffer = null;
		}
	}
}
