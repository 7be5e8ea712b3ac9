package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hands out the backup files of a backup set folder by folder. The files of the current folder
 * are collected as they come, and onFinished is called each time a folder has no more files, so
 * subclasses can check what a folder must hold. Errors found are fired to the backup set's event
 * listener on close.
 */
public class BackupFileIterator2 implements ClosableIterator
{
	protected static final boolean debugEnabled = BfsConfig.bfsDebug;

	/**
	 * The files being iterated.
	 */
	protected final BackupSetContext iteratorState;

	/**
	 * Files of the current folder handed out so far, in order.
	 */
	private ArrayList files = new ArrayList();

	private ArrayList errors = new ArrayList();

	/**
	 * Path of the current folder.
	 */
	private String message = "";

	private BackupFile nextFile;

	/**
	 * True while onFinished runs, that is when the current folder has no more files.
	 */
	private boolean folderEnded;

	private boolean stopped;

	public BackupFileIterator2(BackupSetContext context)
	{
		this.iteratorState = context;
	}

	public boolean hasNext()
	{
		if (nextFile == null && !stopped)
		{
			if (iteratorState.hasNext())
			{
				BackupFile bf = (BackupFile)iteratorState.next();
				String sPath = bf.getFullPath();
				String sFolder = FileUtil.getParentPath(sPath);
				if (sFolder == null)
				{
					sFolder = "";
				}
				if (!sFolder.equals(message))
				{
					if (!files.isEmpty())
					{
						endFolder();
					}
					message = sFolder;
					files.clear();
				}
				if (!stopped)
				{
					files.add(bf);
					nextFile = bf;
				}
			}
			else
			{
				stopped = true;
				if (!files.isEmpty())
				{
					endFolder();
				}
			}
		}
		return nextFile != null;
	}

	private void endFolder()
	{
		folderEnded = true;
		try
		{
			onFinished();
		}
		finally
		{
			folderEnded = false;
		}
	}

	public Object next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("[BackupFileIterator2.next] No more files");
		}
		BackupFile bf = nextFile;
		nextFile = null;
		return bf;
	}

	public void remove()
	{
		throw new UnsupportedOperationException("[BackupFileIterator2.remove] Files cannot be removed");
	}

	/**
	 * Called when the current folder has no more files; getMessage and getFiles still give that
	 * folder.
	 */
	protected void onFinished()
	{
	}

	/**
	 * True while the folder being checked has ended.
	 */
	public final boolean hasFailed()
	{
		return folderEnded;
	}

	/**
	 * Stops the iteration after the current file when bStop is set, e.g. once a check failed.
	 */
	public final void close(boolean bStop)
	{
		if (bStop)
		{
			stopped = true;
		}
	}

	/**
	 * Fires the errors found to the event listener of the backup set.
	 */
	public void close()
	{
		for (Iterator it = errors.iterator(); it.hasNext();)
		{
			getEvent().fireErrorEvent(it.next());
		}
		iteratorState.close();
	}

	/**
	 * Path of the current folder.
	 */
	public final String getMessage()
	{
		return message;
	}

	public final ArrayList getFiles()
	{
		return files;
	}

	public final ArrayList getErrors()
	{
		return errors;
	}

	public final void addError(FormattedMessage error)
	{
		errors.add(error);
	}

	public final com.ixdaria.afc.event.GeneralEvent getEvent()
	{
		return iteratorState.getEvent();
	}
}
