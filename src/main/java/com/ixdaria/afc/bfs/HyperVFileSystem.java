package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Requires both components.xml and writers.xml in each VSS config XML folder, and records an error
 * for each one missing.
 */
public final class HyperVFileSystem
extends BackupFileIterator2
{

    private boolean componentsXmlFound = false;
    private boolean writersXmlFound = false;

	public HyperVFileSystem(BackupSetContext cxt)
	{
		super(cxt);
	}

	@Override
	public final boolean hasNext()
	{
		boolean flag = super.hasNext();

	    String logMsg = getMessage(); //for logging message
        String msg = logMsg;

        // Once both files are seen, the folder is not scanned further until onFinished clears the
        // flags.
        if (MSVMManager.isVSSConfigXMLDir(msg) && (!componentsXmlFound || !writersXmlFound))
        {
            ArrayList files = getFiles();
            if(files != null && !files.isEmpty())
            {
                BackupFile backup;
                // Only the last entry of the file list is checked, and only when it is a completed
                // file rather than a directory.
                if(!(backup = (BackupFile)files.get(files.size() - 1)).isDir() && backup.isCompleted())
                {
                    // Names are matched exactly and case-sensitively, so "Components.xml" does not
                    // count.
                    String fullPath = backup.getFullPath();
                    String name = FileUtil.getFileName(fullPath);

                    if (debugEnabled)
                    {
                        System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + msg + "\" Check FileName =" + name);
                    }
                    // Check name to see if components.xml is found
                    if ("components.xml".equals(name))
                    {
                        if (debugEnabled)
                        {
                            System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + msg + "\" COMPONENTS_XML found");
                        }
                        componentsXmlFound = true;
                    }
                    // Check name to see if writers.xml is found
                    else if ("writers.xml".equals(name))
                    {
                        if (debugEnabled)
                        {
                            System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + msg + "\" WRITERS_XML found");
                        }
                        writersXmlFound = true;
                    }
                }
            } // end if
        } // end if

		return flag;
	}

	/**
	 * Fires one error event for each collected error, in the order getErrors returns them.
	 */
	@Override
	public final void close()
	{
        Iterator iter = getErrors().iterator();
        while (iter.hasNext())
        {
            getEvent().fireErrorEvent((FormattedMessage) iter.next());
        } // end while
	}

	@Override
	protected final void onFinished()
	{
	    // Both early returns leave the found flags as they are; they are cleared only after a
	    // failed VSS folder has been checked.
	    if (!hasFailed())
		{
			return;
		}

		String logMsg = getMessage(); //for logging message
		String msg = logMsg;

		if (!MSVMManager.isVSSConfigXMLDir(msg)) //not a VSS config XML folder
		{
		    return;
		}

		if (debugEnabled)
		{
			System.out.println("[MSVmBSetValidator][checkError] Validate Path=\"" + msg + "\" FoundComponents Xml=" + componentsXmlFound + " FoundWriters Xml=" + writersXmlFound);
		}

		//check components xml
		if(!componentsXmlFound)
		{
			// A folder missing both files gets two separate errors, one for each file.
			close(true);
			Object[] args = new Object[]{logMsg};
			FormattedMessage error = new FormattedMessage("NO_COMPONENTS_XML_TPLATE", args);
			if (!getErrors().contains(error)) //only add when not already added
			{
				addError(error);
	        }

			if (debugEnabled)
			{
				System.out.println("[MSVmBSetValidator] [checkError] validate Path=\"" + logMsg + "\" no Component xml found");
			}
		}

		//check writers xml
		if(!writersXmlFound)
		{
			close(true);
			Object[] args = new Object[]{logMsg};
			FormattedMessage error = new FormattedMessage("NO_WRITERS_XML_TPLATE", args);
			if (!getErrors().contains(error)) //only add when not already added
			{
				addError(error);
	        }

			if (debugEnabled)
	        {
	            System.out.println("[MSVmBSetValidator] [checkError] validate Path=\"" + logMsg + "\" no writer xml found");
	        }
		}

	    //reset to false for the next folder check
	    componentsXmlFound = false;
	    writersXmlFound = false;
	}
}
