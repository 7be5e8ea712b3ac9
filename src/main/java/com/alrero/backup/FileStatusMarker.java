package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A flag kept on disk: it is set while the file exists and was touched within the timeout.
 */
public final class FileStatusMarker {

	private File file;
	private long timeoutMillis;
	private boolean deleteOnExit = true;

	private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.ipc.FileIpc.debug"));


	/** By default a file is considerd set if it is less than 5 minute old */
	public FileStatusMarker(final File argFileLocation)
	{
		this(argFileLocation, 5 * 60 * 1000); // 5 minutes
	}


	/** Create a FileIpc with specified timeout in millisecond */
	public FileStatusMarker(final File argFileLocation, long argTimeoutMillis)
	{
		this(argFileLocation, argTimeoutMillis, true);
	}


	private FileStatusMarker(File argFileLocation, long argTimeoutMillis, boolean argDeleteOnExit)
	{
		file = argFileLocation;
		timeoutMillis = argTimeoutMillis;
		// The delete-on-exit argument is not used; the field is always true.
		deleteOnExit = true;
	}


	public final void writeStatus(String argContent) throws IOException
	{
		if(file == null) return;
		if(DEBUG) System.out.println("[FileIpc] SetStatus("+argContent+")");
		if(DEBUG) System.out.println("[FileIpc] SetStatus File f="+file.getAbsolutePath()+" Check f exist");

		// When the file already exists its content is kept and only the timestamp changes.
		if(!file.exists()) // if f exist, no need to write because "As long as this file exist it is set." and the written content is not effective
		{
			if(DEBUG) System.out.println("[FileIpc] SetStatus File f="+file.getAbsolutePath()+" does not exist");
			// Throws NullPointerException for a path without a parent, since getParent() returns
			// null.
			File parentDir = new File(file.getParent());
			if (DEBUG) System.out.println("[FileIpc] SetStatus mkdirs parent directory: " + parentDir.getAbsolutePath());
			FileUtil.makeDirectories(parentDir, true);
			if (DEBUG) System.out.println("[FileIpc] SetStatus create FileOutputStream: " + file.getAbsolutePath());
			OutputStream os = new FileOutputStream(file);
			try
			{
				if (DEBUG) System.out.println("[FileIpc] SetStatus write status: " + argContent);
				os.write(argContent.getBytes("UTF8"));
			}
			finally
			{
				if (DEBUG) System.out.println("[FileIpc] SetStatus os.close ");
				os.close();
			}
			if(deleteOnExit)
				file.deleteOnExit();
		}
		if(DEBUG) System.out.println("[FileIpc] SetStatus setLastModified: "+file.getAbsolutePath());
		file.setLastModified(System.currentTimeMillis());
	}


	/**
	 * Creates the file if it does not exist and sets its last modified time to the current time.
	 */
	public final void touchStatus() throws IOException
	{
		if(file == null) return;
		if(DEBUG) System.out.println("[FileIpc] SetStatus()");
		if(DEBUG) System.out.println("[FileIpc] SetStatus File f="+file.getAbsolutePath()+" Check f exist");

		if(!file.exists()) // if f exist, no need to write because "As long as this file exist it is set." and the written content is not effective
		{
			if(DEBUG) System.out.println("[FileIpc] SetStatus File f="+file.getAbsolutePath()+" does not exist");
			File parentDir = new File(file.getParent());
			if (DEBUG) System.out.println("[FileIpc] SetStatus mkdirs parent directory: " + parentDir.getAbsolutePath());
			FileUtil.makeDirectories(parentDir, true);
			if (DEBUG) System.out.println("[FileIpc] SetStatus createNewFile: " + file.getAbsolutePath());
			file.createNewFile();
			if(deleteOnExit) file.deleteOnExit();
		}
		if(DEBUG) System.out.println("[FileIpc] SetStatus setLastModified: "+file.getAbsolutePath());
		file.setLastModified(System.currentTimeMillis());
	}


	/** Removes the marker; IpcThread calls it where a failed removal may be ignored. */
	public final void removeStatus2() throws IOException
	{
		removeStatus();
	}

	public final void removeStatus()
	{
		if(DEBUG) System.out.println("[FileIpc] removeStatus()");
		if (file != null && file.exists())
		{
			if (DEBUG) System.out.println("[FileIpc] delete file: " + file.getAbsolutePath());
			file.delete();
		}
	}


	/**
	 * @return true if the file exists and was modified within the timeout;
	 *         a file older than the timeout is deleted.
	 */
	public final boolean isSet()
	{

		if(file == null){
			if(DEBUG) System.out.println("[FileIpc] isSet=false reason: f=null");
			return false;
		}

		if(!file.exists()){
			if(DEBUG) System.out.println("[FileIpc] isSet=false reason: f does not exist: "+file.getAbsolutePath());
			return false;
		}

		// A stale marker is deleted, so later calls see it as not set.
		if((System.currentTimeMillis() - file.lastModified()) > timeoutMillis)
		{
			if(DEBUG) System.out.println("[FileIpc] isSet=false reason: f does not modified more than : "+timeoutMillis+" f = "+file.getAbsolutePath()+" f LastModifed "+file.lastModified());
			file.delete();
			return false;
		}

		if(DEBUG) System.out.println("[FileIpc] isSet=true");
		return true;
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		// Throws NullPointerException when the marker was created with a null file.
		return "FileIpc: " + file.getPath();
	}

}
