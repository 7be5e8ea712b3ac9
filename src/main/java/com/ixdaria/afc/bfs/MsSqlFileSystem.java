package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;

/**
 * Marks a database path as failed when no completed full database file was seen while iterating
 * it.
 */
public final class MsSqlFileSystem
extends BackupFileIterator2
{

    private boolean dbFileFound; //set once a completed full database file is found

	public MsSqlFileSystem(BackupSetContext cxt){
		super(cxt);
	}

	@Override
	public final boolean hasNext(){
		// The result of super.hasNext() is returned unchanged; the block below only records
		// whether a full database file was seen.
		boolean flag = super.hasNext();

	    String msg = getMessage();
	    if (MSSQLBackupManager.isDataBasePath(msg))
	    {
        ArrayList files = getFiles();
        if(files != null && !files.isEmpty())
        {
            BackupFile backup;
            // Only the last entry of the file list is checked, and only when it is a completed
            // file rather than a directory.
            if(!(backup = (BackupFile)files.get(files.size() - 1)).isDir() && backup.isCompleted())
            {
                String fullPath = backup.getFullPath();
                String name = FileUtil.getFileName(fullPath);
                // Check name to see if it is Full Database File
                if (MSSQLBackupManager.isFullDataBaseFile(name))
                {
                    if (debugEnabled)
                    {
                        System.out.println ("[MSSQLBSetValidator][hasNext] DB File Found");
                    }
                    dbFileFound = true;
                }
            }
        }
    }

	    return flag;
	}

	@Override
	protected final void onFinished()
	{
	    // No check runs unless the iteration has failed.
	    if (!hasFailed())
		{
			return;
		}

	    String msg = getMessage();

	    // dbFileFound is only ever set to true in this class, so once any full database file is
	    // seen, later paths pass this test.
	    if (MSSQLBackupManager.isDataBasePath(msg) && !dbFileFound)
	    {
	        close(true);
	        Object[] args = new Object[]{getMessage()};
	        FormattedMessage error = new FormattedMessage("NO_DB_FILE_TPLATE", args);
	        if (!getErrors().contains(error)) //only add when not already added
	        {
	            addError(error);
	        }
	    }
	}
}
