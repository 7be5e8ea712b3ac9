package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Queues are kept in insertion order. indexByPath stores each path's absolute add number, and its
 * list position is that number minus removeCount. For example, three queues added as 0, 1 and 2,
 * followed by two removeFirst calls, leave removeCount at 2, so the queue stored as 2 is at
 * position 0.
 */
final class LogFileSet
{
	private final ObjectList queues;
  private final HashMap<String, Integer> indexByPath;
  private volatile int addCount;
  private volatile int removeCount;

  private AbstractLogFile parent;
 
  public LogFileSet(AbstractLogFile parent, int initialSize)
  {
    this.parent = parent;
    addCount = 0;
    removeCount = 0;
    queues = new ObjectList();
    indexByPath = new HashMap<String, Integer>(initialSize);
  }

  public final synchronized void replaceQueue(LogFileQueue queue)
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

    	if(AbstractLogFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{4}[AbstractLogFile.LogFileSet.preQueue] old LogFileQueue, sLogPath={0} iIndex={1} iQueueRemoved={2} iAdjustedIndex={3}");
				String sMsg = mf.format(
						new Object[]
						{
								sLogPath, iIndex, new Integer(removeCount), new Integer(iAdjustedIndex), LogUtil.getLogPrefix()
						});

				System.out.println(sMsg);
			}
      
			// Move the entries queued meanwhile into the restored queue
			LogFileQueue existing = (LogFileQueue) queues.get(iAdjustedIndex);

      for(LogEntry entry; (entry=existing.poll()) != null;)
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
	
  public final synchronized void add(LogEntry logEntry)
  	throws InterruptedException
  {
    // Get the log path
    String sLogPath = logEntry.getFile().getAbsolutePath();
    // Check to see if that path has been seen before
    Integer iIndex = indexByPath.get(sLogPath);
    if (iIndex != null)
    {
    	int iAdjustedIndex = iIndex - removeCount;

    	if(AbstractLogFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{4}[AbstractLogFile.LogFileSet.add] Found old LogFileQueue, sLogPath={0} iIndex={1} iQueueRemoved={2} iAdjustedIndex={3}");
				String sMsg = mf.format(
						new Object[]
						{
								sLogPath, iIndex, new Integer(removeCount), new Integer(iAdjustedIndex), LogUtil.getLogPrefix()
						});

				System.out.println(sMsg);
			}

      // Get the queue of the path
      LogFileQueue logFileQueue = (LogFileQueue) queues.get(iAdjustedIndex);
      // Add this message to it
      logFileQueue.add(logEntry);
    }
    else
    {
    	addQueue(new LogFileQueue(parent, logEntry), sLogPath);
    }
  }

  public final synchronized LogFileQueue removeFirst()
  {
		// Returns null when nothing is pending, which ends the flush loop.
		if (queues.size() == 0)
		{
			return null;
		}
		else
		{
			LogFileQueue logFileQueue = (LogFileQueue) queues.remove(0);
			removeCount++;

			String sLogPath = logFileQueue.getFile().getAbsolutePath();
			// A later entry for this path creates a fresh queue at the end of the list.
			indexByPath.remove(sLogPath);

			if (AbstractLogFile.debugEnabled)
			{
				MessageFormat mf = new MessageFormat("{2}[AbstractLogFile.LogFileSet.getAny] Removed the first item from LogFileQueue sLogPath={0} iQueueRemoved={1}");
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

	private void addQueue(LogFileQueue queue, String sLogPath)
	{
		if (AbstractLogFile.debugEnabled)
		{
			MessageFormat mf = new MessageFormat("{3}[AbstractLogFile.LogFileSet.addLogFileQueue] sLogPath={0} iQueueAdded={1} iQueueRemoved={2}");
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
