/*
 * Reads a series of files as one continuous stream, opening the next queued name once the current
 * file has been read to its recorded size. Names and sizes come from fileNameList and fileSizeList
 * under lock, and the reader waits while no name is queued. Each finished file is added to the
 * shared doneFiles queue. startRunner and stopRunner manage the single DeleteDoneFilesTask thread
 * that deletes those files.
 */
package com.ixdaria.afc.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

final public class FileChainInputStream extends FilterInputStream
{	
	/**
	 * 4194304 bytes (4 MiB) is both the per-file read buffer and the skip chunk size.
	 */
	private static final int BUFFER_SIZE = 4194304;

	private Object lock;
	private Object closeLock;

    private InputStream currentStream = null;
    private int currentCount;
    private int currentLength; 
    private String currentFile;

    private List fileNameList;
    private int[] fileSizeList;
    private int fileSizeListSize;
    private long fileNameListTotalSize;
    private StreamFileCloser streamFileCloser;
    
    static final Object QUEUE_LOCK = new Object();
    /**
     * Names of fully read files, guarded by QUEUE_LOCK; a null entry tells the delete thread to
     * stop.
     */
    static List<String> doneFiles = new LinkedList<String>();
	private static DeleteDoneFilesTask deleteTask = null;
	
    private static final Object RUNNER_LOCK = new Object();
    private static Thread runnerThread = null;

    private FileChainInputStream(InputStream in)
    {
        super(in);
    }
	
    public static void startRunner()
    {
    	synchronized(RUNNER_LOCK)
    	{
			if(runnerThread == null)
			{
				deleteTask = new DeleteDoneFilesTask();
				runnerThread = new Thread(deleteTask, "RUNNER:delete_done_files");
				runnerThread.start();
			}
		}
    }
    
    public static void stopRunner()
    {
		// OK to invoke stopRunner() even if startRunner() has never been invoked
		
		// put a NULL to the queue, so that deleteTask run will quit
    	synchronized(QUEUE_LOCK)
    	{
    		doneFiles.add(null);
    	}
		
		synchronized(RUNNER_LOCK)
		{
			runnerThread = null;
		}
    }
    
	private volatile long bytesRead;

	public final int read() throws IOException
	{
		byte[] b = new byte[1];
		if(read(b, 0, 1) == -1)
		{
			return -1;
		}
		// Masks the byte to 0..255, so a byte of -1 reads as 255 and -1 stays free to mean end of
		// stream.
		return b[0] & 0xFF;
	}

    public final int read(byte b[]) throws IOException
    {
        return read(b, 0, b.length);
    }

    public final int read(byte b[], int off, int len) throws IOException
    {
    	if(currentStream == null)
    	{
    		while (true)
    		{
	    		synchronized(lock)
	    		{
	    			if(fileNameList.size() > 0)
					{
						currentFile = (String)fileNameList.remove(0);
						// Sizes sit in an array parallel to the name list; dropping the head
						// shifts the rest left, so [100, 200, 300] with size 3 becomes [200, 300]
						// with size 2.
						int length = fileSizeList[0];
						for(int i = 1 ; i < fileSizeListSize ; i++)
						{
							fileSizeList[i - 1] = fileSizeList[i];
						}
						fileSizeListSize--;
						currentLength = length;
						break;
					}
					else
					{
		    			try
		    			{
		    				// Checks again every 3.25 seconds; the loop only exits after taking a
		    				// name.
		    				lock.wait(3250);
		    			}
		    			catch(InterruptedException ie)
		    			{
		    			}
					}
	    		}
    		}
    		
    		// A null name taken from the list ends the stream.
    		if(currentFile == null)
    		{
    			return -1;
    		}
    		
       		currentStream = new BufferedInputStream(new FileInputStream(currentFile), BUFFER_SIZE);
       		currentCount = 0;
    	}

    	int bytesReadThisTime = currentStream.read(b, off, len);
    	
    	bytesRead += bytesReadThisTime;
    	currentCount += bytesReadThisTime;
    	
    	// full block is read, can close currentStream and delete the block file 
    	if(currentCount == currentLength)
    	{
    		try
    		{
    			currentStream.close();
    		}
    		catch(IOException ioe)
    		{
    		}
    		currentStream = null;
    		
    		if(currentFile != null)
    		{
    			synchronized(QUEUE_LOCK)
    			{
    				doneFiles.add(currentFile);
    				QUEUE_LOCK.notify();
    			}
    		}
    	}
        return bytesReadThisTime;
    }

    public final long skip(long n) throws IOException
    {
        long total = 0L;
        int count = 0;

        byte tempBuffer[] = new byte[BUFFER_SIZE];
        // Reads in chunks of at most 4 MiB; if each read fills its chunk, skipping 10000000 bytes
        // takes 4194304, 4194304, then 1611392.
        while(n > 0L && (count = read(tempBuffer, 0, (int)Math.min(n, BUFFER_SIZE))) != -1)
        {
            n -= count;
            total += count;
        }

        return total;
    }

    public final int available()
    {
        // Expected total minus bytes read so far, narrowed to int.
        return (int)(fileNameListTotalSize - bytesRead);
    }

    public final void close() throws IOException
    {		
        super.close();
		synchronized(closeLock)
		{
			streamFileCloser.active = false;
		}
    }
    
    public final void mark(int i)
    {
        throw new RuntimeException("[FileChainBufferedInputStream.mark] Not supported");
    }

    public final void reset()
    {
        throw new RuntimeException("[FileChainBufferedInputStream.reset] Not supported");
    }

    public final boolean markSupported()
    {
        return false;
    }
}
