/*
 * Restores one symbolic link from backup data onto the filesystem. The constructor works out the
 * link target once. A relative target is kept as stored, while an absolute one is remapped through
 * RestoreFileSet.resolveFile when the restore option's canRestore is set, or otherwise used
 * unchanged. run() checks what already sits at the link path, asks for overwrite confirmation or
 * takes the job-specific file name in show-all mode, reports status, then creates the link through
 * FileUtil. conflictsWith keeps two tasks for the same link path apart whenever this task's backup
 * job does not sort before the other's.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.ani.util.FileEntry;
import com.alrero.backup.Environment;
import com.alrero.backup.RestoreException;

import java.io.File;

public final class RestoreSymlinkTask implements ConflictAwareTask
{
	/**
	 * Read once when the class loads, from a system property; it only switches the stdout tracing
	 * in run() on or off.
	 */
	private static boolean debug =
			"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.RestoreSymlinkOnFilesystemTask.debug"));

    private RestoreOption context;

    private DownloadFileSet fileSet;

    private RestoreFileSet restoreFile;

    /**
     * Copied from the file set's object type; it is passed to FileUtil.createLink and compared
     * with the link type of any entry already on disk.
     */
    private byte linkType;
    /**
     * The path the new link will point to; for an absolute target with canRestore set it is the
     * resolved absolute path, not the stored one.
     */
    private String target;
    private String permission;
    private File file;

    /**
     * For a relative target this is the target joined to the link's parent without normalising,
     * e.g. link /r/a/l with target ../t gives /r/a/../t.
     */
    private String absoluteTargetPath;

    public RestoreSymlinkTask(RestoreOption context, File file, DownloadFileSet fileSet, RestoreFileSet restoreFile)
    {
    	this.linkType = fileSet.fileSystemObjectType;
    	this.file = file;
    	target = fileSet.getFileSystemObjectTargetPath();
    	this.restoreFile = restoreFile;
    	
    	String targetPath = null;
    	// The stored target is fetched inside the condition so all three branches below share it.
    	if (FileUtil.isRelativePath(targetPath = fileSet.getFileSystemObjectTargetPath()))
    	{
    	    target = targetPath;
    	    absoluteTargetPath = new File(file.getParentFile(), targetPath).getAbsolutePath();
    	}
    	else if (context.canRestore == true)
    	{
        	File resolvedFile = RestoreFileSet.resolveFile(targetPath, context.statusText, context.getRestoreLocation().getName());
            absoluteTargetPath = resolvedFile.getAbsolutePath();
            target = absoluteTargetPath;
    	}
    	else
    	{
    	    target = targetPath;
    	    absoluteTargetPath = targetPath;
    	}
    	this.context = context;
        this.fileSet = fileSet;
    	this.permission = fileSet.getFilePermission();
    }
    /**
     * 	Verify whether the 2 tasks can be run simultaneously of not.<br>
     * 	The newer task cannot be started of the old one is still being executed. 
     */
    public final boolean conflictsWith(JobDescriptor other)
    {
        if (!(other instanceof RestoreSymlinkTask))
            return false;
        
        RestoreSymlinkTask otherTask = (RestoreSymlinkTask)other;
        // Tasks for different link paths never conflict, whatever their jobs.
        boolean sameTarget = this.file.equals(otherTask.file);
        
        if (!sameTarget)
        	return false;
        
        // A task whose backup job compares lower than the other's never waits on it; an equal or
        // later job does.
        if (this.fileSet.getBackupJob().compareTo(otherTask.fileSet.getBackupJob()) < 0)
            return false;
        
        return true;
    }

    /**
     * Retrieves the second key to use when comparing resources
     */
    public final String getKey2()
    {
        // The link's absolute path serves as the second key, matching the File equality used in
        // conflictsWith.
        return this.file.getAbsolutePath();
    }
    /**
     * Does nothing.
     */
    public final void cancel()
    {
    }
    /**
     * @see java.lang.Runnable#run()
     */
	public final void run()
	{
    	boolean sameTarget = false;
    	boolean exist = FileUtil.exists(this.file);
    	if (exist)
    	{
    	    // When no stat is returned, the existing entry is treated as type 1 for the comparison
    	    // below.
    	    FileEntry fileEntry = FileUtil.getFileStat(this.file.getAbsolutePath(),  false);
    	    byte type = fileEntry != null ? fileEntry.getLinkType(): (byte) 1;
    	    
        	// An existing entry of another type is never replaced: the task reports an error and a
        	// failed status, then returns.
        	if (type != fileSet.getFileSystemObjectType())
        	{
        		String message = this.context.resource.getMessage("FILE_EXIST_WITH_DIFF_TYPE", this.file.getAbsolutePath());
                this.context.statusListener.reportError(message);
                this.context.statusListener.reportStatus(message, this.file.getAbsolutePath(), -1);
                return;
        	}
        	else if (fileEntry != null && fileEntry.FileSystemObjectTargetPath() != null)
        	{
            	String fileTarget = fileEntry.FileSystemObjectTargetPath();
                
                if (fileTarget != null)
                {
                    String targetPath = null;
                    // The stored target is remapped the same way as in the constructor so that it
                    // compares in the same form as the on-disk target; a relative target is
                    // compared as stored.
                    if (FileUtil.isRelativePath(targetPath = fileSet.getFileSystemObjectTargetPath()) == false && this.context.canRestore == true)
                    {
                        File resolvedFile = RestoreFileSet.resolveFile(targetPath, this.context.statusText, this.context.getRestoreLocation().getName());
                        targetPath = resolvedFile.getAbsolutePath();
                    }
                    sameTarget = fileTarget.equals(targetPath);
                }
                else 
                {
                	sameTarget = false;
                }
        	}
        	
        	if (!sameTarget)
        	{
        		// Outside show-all mode the user must confirm; a refusal or a RestoreException
        		// ends the task, and consent deletes the existing entry so the link can be
        		// recreated.
        		if (!this.context.isShowAll())
        		{
                	try
                	{
                		// lets the handler below compile
                		if (false) throw (RestoreException) null;
                		// need user confirmation
                		if (!this.restoreFile.confirmOverwrite(this.file.getAbsolutePath()))
                		{
                			return;
                		}
                		else
                		{
                			this.file.delete();
                			sameTarget = false;
                		}
                	}
                	catch (RestoreException e)
                	{
                		return;
                	}
        		}
        		else
        		{
		        	// True-up of filename if it's Show-All-Versions Mode
		            this.file = this.fileSet.appendByJob2File(this.file);
        		}
        	}
    	}
        
        // Creation is announced whenever the existing link points elsewhere or nothing exists at
        // the path now.
        if (!sameTarget || !FileUtil.exists(this.file))
        {
    		String mkdir = this.context.resource.getMessage("RESTORE_MGR_CREATE_LINK", this.file.getAbsolutePath());
	        this.context.statusListener.reportWarning(mkdir);
			String symbol = this.context.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", mkdir);
			this.context.statusListener.reportStatus(symbol, this.file.getAbsolutePath(), 0);
        }
		else
		{
			// With an identical link, a non-empty permission and either flag set, only the
			// modification time is refreshed from the backup copy.
			if (permission != null && !"".equals(permission) && (MacDiskUtil.debug || this.context.skipExisting))
			{
			    long time = this.fileSet.getLastModified().getTime();
				FileUtil.setLastModified(this.file, time);
				return;
			}
			// Otherwise an identical link is reported as the same file and progress is advanced
			// without touching the disk.
			String symbol = this.context.resource.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", this.file.getAbsolutePath());
			this.context.statusListener.reportWarning(symbol);
			this.context.statusListener.reportStatus(symbol, "", -1);
			this.context.statusListener.updateProgress(new Long(-1), new Long(-1), new Long(-1));
			return;
		}

        String toPath = this.file.getAbsolutePath();
        
        try 
        {
        	this.file.getParentFile();
        	
        	// The path can exist here even after the checks above, because several tasks may
        	// restore links at the same moment; the comments below give the details.
        	if (this.file.exists())
        	{
        	    //it's possible the restore will restore
        	    //more than 1 symlink which links to 1 target.
        	    //Only 1 will success, and the rest will get exception.
        	    //On linux it's operation not permitted
        	    //On windows it's Invalid function if the target didn't created.
        	    //One risk is that the first target restored the file completed integrity.
        	    //And the other tasks finds it exists
        	    
                // Check if the link already restored
                FileEntry fileEntry = FileUtil.getFileStat(toPath, false);
                
                // A link of another type or with another target makes the task fail; the
                // RuntimeException is caught below and reported as an error.
                if (fileEntry.getLinkType() != this.linkType ||
                    !this.target.equals(fileEntry.getCanonicalPath()))
                {
                	throw new RuntimeException(
                	    this.context.resource.getMessage(
                            "RESTORE_SYMLINKPATH_ERROR",
                            toPath,
                            this.target));
                }
                
                if (debug)
                {
                    String asyncThreadId = new StringBuffer().append("#").append(Thread.currentThread().getId()).append(":").append(Thread.currentThread().getName()).toString();
                    System.out.println(new StringBuffer("\n").append(asyncThreadId).append(" [RestoreSymlinkOnFilesystemTask.run] SKIP link: ").append(toPath).append(" --> ").append(this.target).append(" is already existing an identical entry on filesystem").toString());
                }
        	}
        	
            if (debug)
            {
            	String asyncThreadId = new StringBuffer().append("#").append(Thread.currentThread().getId()).append(":").append(Thread.currentThread().getName()).toString();
            	System.out.println(new StringBuffer("\n").append(asyncThreadId).append(" [RestoreSymlinkOnFilesystemTask.run] create link: ").append(toPath).append(" --> ").append(this.target).toString());
            }
            
        	FileUtil.createLink(linkType, this.file.getAbsolutePath(), this.target);
        	
	        // The link's modification time is set from the backup only on Windows and macOS.
	        if (Environment.isWindows || Environment.isMac)
	        {
			    long time = this.fileSet.getLastModified().getTime();
	            FileUtil.setLastModified(this.file, time);
        	}
            // Each progress value is -1, the same values used for the same-file case above.
            this.context.statusListener.updateProgress(new Long(-1), new Long(-1), new Long(-1));
        }
        catch (Exception ex)
        {
            String msg = new StringBuffer().append("[RestoreSymlinkOnFilesystemTask.run] Path=").append(toPath).append(" target:").append(this.target)
            		.append(" Throwable= ").append(ex.getMessage()).toString();

            if (debug)
            {
            	String asyncThreadId = new StringBuffer().append("#").append(Thread.currentThread().getId()).append(":").append(Thread.currentThread().getName()).toString();
            	System.out.println(new StringBuffer("\n").append(asyncThreadId).append(" [RestoreSymlinkOnFilesystemTask.run] create link failure: ").append(toPath).append(" --> ").append(this.target).append(
            	    "\n--failure caues-->").append(msg).toString());
            }
            // Any failure, including the mismatch above, ends as a reported error carrying the
            // path, target and exception message rather than being rethrown.
            this.context.statusListener.reportError(msg);
        }
    }
}
