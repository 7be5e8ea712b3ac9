package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Insertion-ordered queues. A path's list position is its stored add number minus removeCount.
 */
final class RecordFileSet
{
	private final ObjectList queues;
  private final HashMap<String, Integer> indexByPath;
  private volatile int addCount;
  private volatile int removeCount;

  private AbstractRecordFile parent;
 
  public RecordFileSet(AbstractRecordFile parent, int initialSize)
  {
    this.parent = parent;
    addCount = 0;
    removeCount = 0;
    queues = new ObjectList();
    indexByPath = new HashMap<String, Integer>(initialSize);
  }

  public final synchronized void replaceQueue(RecordFileQueue queue)
  	throws InterruptedException
  {
    // Get the log path
    String sLogPath = queue.getFile().getAbsolutePath();
    // Check to see if that path has been seen before
    Integer iIndex = indexByPath.get(sLogPath);
    if (iIndex != null)
    {
    	// Converts the stored add number into the current list position.
    	int iAdjustedIndex = iIndex - removeCount;

    	if(AbstractRecordFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{4}[AbstractRecordFile.LogFileSet.preQueue] old LogFileQueue, sLogPath={0} iIndex={1} iQueueRemoved={2} iAdjustedIndex={3}");
				String sMsg = mf.format(
						new Object[]
						{
								sLogPath, iIndex, new Integer(removeCount), new Integer(iAdjustedIndex), LogUtil.getLogPrefix()
						});

				System.out.println(sMsg);
			}
      
			// Move the entries queued meanwhile into the restored queue
			RecordFileQueue existing = (RecordFileQueue) queues.get(iAdjustedIndex);

      for(RecordEntry entry; (entry=existing.poll()) != null;)
      {
      	queue.add(entry);
      }

      // Add the entire thing back
      queues.set(iAdjustedIndex, queue);
    }
    else
    {
    	addQueue(queue, sLogPath);
    }
  }
	
  public final synchronized void add(RecordEntry logEntry)
  	throws InterruptedException
  {
    // Get the log path
    String sLogPath = logEntry.getFile().getAbsolutePath();
    // Check to see if that path has been seen before
    Integer iIndex = indexByPath.get(sLogPath);
    if (iIndex != null)
    {
    	int iAdjustedIndex = iIndex - removeCount;

    	if(AbstractRecordFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{4}[AbstractRecordFile.LogFileSet.add] Found old LogFileQueue, sLogPath={0} iIndex={1} iQueueRemoved={2} iAdjustedIndex={3}");
				String sMsg = mf.format(
						new Object[]
						{
								sLogPath, iIndex, new Integer(removeCount), new Integer(iAdjustedIndex), LogUtil.getLogPrefix()
						});

				System.out.println(sMsg);
			}

      // Get the queue of the path
      RecordFileQueue logFileQueue = (RecordFileQueue) queues.get(iAdjustedIndex);
      // Add this message to it
      logFileQueue.add(logEntry);
    }
    else
    {
    	addQueue(new RecordFileQueue(parent, logEntry), sLogPath);
    }
  }

  public final synchronized RecordFileQueue removeFirst()
  {
		// Returns null when nothing is pending, which ends the flush loop.
		if (queues.size() == 0)
		{
			return null;
		}
		else
		{
			RecordFileQueue logFileQueue = (RecordFileQueue) queues.remove(0);
			removeCount++;

			String sLogPath = logFileQueue.getFile().getAbsolutePath();
			indexByPath.remove(sLogPath);

			if (AbstractRecordFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{2}[AbstractRecordFile.LogFileSet.getAny] Removed the first item from LogFileQueue sLogPath={0} iQueueRemoved={1}");
				String sMsg = mf.format(
						new Object[]
						{
								sLogPath, new Integer(removeCount), LogUtil.getLogPrefix()
						});

				System.out.println(sMsg);
			}
			return logFileQueue;
		}
  }

	private void addQueue(RecordFileQueue queue, String sLogPath)
	{
		if (AbstractRecordFile.debugEnabled)
		{
			MessageFormat mf = new MessageFormat("{3}[AbstractRecordFile.LogFileSet.addLogFileQueue] sLogPath={0} iQueueAdded={1} iQueueRemoved={2}");
			String sMsg = mf.format(
					new Object[]
					{
							sLogPath, new Integer(addCount), new Integer(removeCount), LogUtil.getLogPrefix()
					});

			System.out.println(sMsg);
		}

		// Add the entire thing to ObjectList
		queues.add(queue);
		// Associate the path name to an index into the main array
		indexByPath.put(sLogPath, new Integer(addCount++));

		// Detect possible integer overflow.
		if (Integer.MAX_VALUE == addCount)
		{
			// Rebase the add counter by the number of removed queues.
			addCount -= removeCount;

			// Traverse thru the paths and shift each index accordingly.
			for (Iterator it = indexByPath.keySet().iterator(); it.hasNext(); )
			{
				String szPath = (String)it.next();

				// Decrement the index by the number of removed queue.
				int iIndex = ((Integer) indexByPath.get(szPath)).intValue() - removeCount;

				// Updated with the deducted index.
				indexByPath.put(szPath, new Integer(iIndex));
			}

			removeCount = 0;
		}

	}
}
