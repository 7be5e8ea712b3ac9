/*
 * Background loop that deletes fully read files queued in FileChainInputStream.doneFiles: it takes
 * and clears a snapshot of the queue under QUEUE_LOCK, then deletes each name outside the lock and
 * stops at a null entry.
 */
package com.ixdaria.afc.io;

import java.io.File;

import com.ixdaria.afc.util.FileUtil;

final class DeleteDoneFilesTask implements Runnable
{
	public final void run()
	{
		while(true)
		{
			Object objArray[] = null;
			synchronized(FileChainInputStream.QUEUE_LOCK)
			{
				// Wakes on the notify sent after a file is finished, or after 10 seconds,
				// whichever comes first.
				try{FileChainInputStream.QUEUE_LOCK.wait(10000);}catch(InterruptedException ie){}
				int size = FileChainInputStream.doneFiles.size();
				if(size > 0)
				{
					objArray = FileChainInputStream.doneFiles.toArray();
					FileChainInputStream.doneFiles.clear();
				}
			}
			
			try{Thread.sleep(2000);}catch(InterruptedException ie){}

			if(objArray == null)
			{
				continue;
			}
				
			for(int i = 0 ; i < objArray.length ; i++)
			{
				Object obj = objArray[i];
				if(obj == null)
				{
					// the last NULL object is put there by stopRunner() 
					return;
				}
				String fileName = (String)obj;
				
				FileUtil.delete(new File(fileName));
			}
		}
	}
}
