/*
 * A thread that signals "job running" through marker files in an IPC folder. On start it clears
 * old running and stop markers and writes its status. Every two seconds it then checks the stop
 * marker and rewrites the running file when that file is missing or 60 s old. A stop marker
 * triggers onInterrupted and ends the loop; stopRunning2 ends it from inside the process. The
 * finally block deletes both markers. Status lines hold bracketed fields such as BSTATUS=, which
 * other callers read through getRunningStatus and describeRunningStatus. Subclasses change the
 * file names and the two hooks.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// keeps a running marker file up to date and polls a stop file
public class IpcThread extends Thread
{
	/**
	 * Static, so the 30 s garbage-collection throttle is shared by every IpcThread in the process.
	 */
	private static long lastGcMillis = 0;

	private File fIpcHome;
	private File fRunning;
	/**
	 * This marker and the one below are created lazily, and each getter caches its result.
	 */
	private FileStatusMarker fsRunning;
	private File fStop;
	private FileStatusMarker fsStop;
	private String sRunningStatus;
	/**
	 * Set by stopRunning2 and read only after each wait.
	 */
	private boolean bStop = false;
	/**
	 * Lets stopRunning2 wake the two-second wait early.
	 */
	private SignalGate oSignal = new SignalGate();
	/**
	 * Read once when the class loads. When true, progress goes to logInfo and stack traces are
	 * printed.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.ipc.IpcThread.debug"));
	protected BackupSetEvent backupSetEvent;

	public IpcThread(String name, File fIpcHome, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		super(name);
		this.backupSetEvent = backupSetEvent;
		
		String sFunc = "init(File, String)";
		if(DEBUG)
		{
			logInfo(DebugLog.formatDebug("IpcThread", sFunc,
										 new StringBuffer().append(getName())
													   	   .append(" Start initialization. fIpcHome:")
													   	   .append(fIpcHome.getAbsolutePath())
													   	   .append(", sRunningStatus:")
													   	   .append(sRunningStatus).toString()));
		}
			
		if(fIpcHome == null)
		{
			fIpcHome = new File("");
		}
		this.fIpcHome = fIpcHome;
		
		if(!fIpcHome.exists())
		{
			FileUtil.makeDirectories(fIpcHome, true);
		}
		// On non-Windows systems, both the folder and its parent get recursive 777 permissions, so
		// any account can create and delete the markers.
		makeWorldWritable(fIpcHome);
		makeWorldWritable(fIpcHome.getParentFile());
		
		this.sRunningStatus = sRunningStatus;
		
		if(DEBUG)
		{
			logInfo(DebugLog.formatDebug("IpcThread", sFunc,
									 	 new StringBuffer().append(getName())
									 	 				   .append(" Finished initialization.").toString()));
		}	
	}

	public void run()
	{
		String sFunc = "run()";
		
		try
		{
			String sRunningStatus = this.sRunningStatus;

			// make sure there are no pre-existing running or stop markers
			getRunningLock().removeStatus2();
			// Removing the stop marker here means a stop written before the thread started is
			// ignored.
			getStopLock().removeStatus2();

			// setup running status - assume self is the owner
			writeRunningStatus(sRunningStatus);

			// Each pass checks for stop, refreshes the running file, and may collect garbage.
			// Exceptions inside a pass are swallowed, so one failed pass does not end the thread.
			while(true)
			{
				try
				{
					// if stop is issued, end loop and quit
					boolean isStopped = getStopLock().isSet();
					
					if(DEBUG)
					{
						logInfo(DebugLog.formatDebug("IpcThread", "isStopped()",
											 	 	 new StringBuffer().append(getName())
																 	   .append(" bIsStopped:")
																 	   .append(isStopped).toString()));
					}
					
					// onInterrupted runs before the break, and the finally block then removes the
					// stop file, so each stop request is used only once.
					if(isStopped)
					{
						onInterrupted();
						break;
					}
					// One timestamp serves both the staleness check and the GC throttle.
					long lCurrentMillis = System.currentTimeMillis();
					// if running file is deleted for whatever reason
					// must write status back in, so that time-out
					// or get clean-up may work
					if(!getRunningFile().exists()
						|| ((lCurrentMillis - getRunningFile().lastModified()) >= 60000L))
					{
						// The 60 000 ms refresh age is just below the 61 000 ms given to the
						// running marker in getRunningLock.
						writeRunningStatus(this.sRunningStatus);
					}

					// try memory clean-up
					if ((lCurrentMillis - lastGcMillis) >= 30000)
					{
						// This runs at most once every 30 s across all instances, because
						// lastGcMillis is static.
						System.gc();
						System.runFinalization();
						lastGcMillis = lCurrentMillis;
					}
				}
				catch(Exception e)
				{
				}

				// loop every 2 seconds
				oSignal.await(2000);

				// A stopRunning2 call ends the loop as soon as the wait returns, while a stop file
				// is seen only at the top of the next pass.
				if(bStop)
				{
					break;
				}
			}
		}
		catch(Throwable t)
		{
			// Errors from the first marker operations or from the wait land here, end the thread,
			// and go to the onError hook.
			if (DEBUG)
			{
				logInfo(DebugLog.formatDebug("IpcThread", sFunc,
										 	 new StringBuffer().append(getName())
														   .append(" Error:")
														   .append(t.getMessage()).toString()));
				t.printStackTrace();
			}
			
			onError(t);
		}
		finally
		{
			// Both markers are deleted however run ends, and IOExceptions are ignored, so a
			// finished thread leaves no running file behind.
			releaseRunningLock();
			releaseStopLock();
		}
	}

	/**
	 * These two hooks do nothing by default; subclasses use them to report a stop or a failure.
	 */
	protected void onInterrupted(){}

	protected void onError(Throwable t){}
	
	private void logInfo(String message)
	{
		// Messages go to the event listener when there is one, otherwise to standard output.
		if(backupSetEvent != null)
		{
			backupSetEvent.fireLogInfoEvent(message);
		}
		else
		{
			System.out.println(message);
		}
	}

	/**
	 * Subclasses override this name to keep separate running markers in the same folder.
	 */
	protected String getRunningFileName()
	{
		return "running";
	}

	/**
	 * Returns "" when the first line has no BSTATUS field. A missing running file raises
	 * FileNotFoundException from readFirstLine.
	 */
	public final String getRunningStatus() throws IOException
	{
		String content = getRunningContent();
		return parseField(content, "BSTATUS=");
	}

	public final String getRunningContent() throws IOException
	{
		return readFirstLine(getRunningFile());
	}

	/**
	 * Only the first match counts. Example: in "[BNAME=A][BTYPE=B][BSTATUS=]", field "BTYPE="
	 * gives "B" and "BSTATUS=" gives "". A null content, a missing field or no closing "]" also
	 * gives "".
	 */
	private static String parseField(String content, String field_name)
	{
		String results = "";
		int field_pos;
		if(content != null && (field_pos = content.indexOf(field_name)) != -1)
		{
			String str = content.substring(field_pos + field_name.length());
			int end_pos;
			if((end_pos = str.indexOf("]")) != -1)
			{
				results = str.substring(0, end_pos);
			}
		}
		return results;
	}

	/**
	 * This thread's own type and set name come from its status string, so a null status compares
	 * as "" against the file. Read errors are returned as message text, not thrown.
	 */
	public final String getRunningErrorMessage()
	{
		try
		{
			String sInstanceBackupType = parseField(sRunningStatus, "BTYPE=");
			String sInstanceBackupSetName = parseField(sRunningStatus, "BNAME=");
			return describeRunningStatus(getRunningContent(), sInstanceBackupType, sInstanceBackupSetName);
		}
		catch (IOException e)
		{
			return new StringBuffer().append("[IpcThread.getRunningErrorMessage] error. Reason=").append(e.getMessage()).toString();
		}
	}

	/**
	 * Turns the first line of a running file into a localized explanation of why a new job cannot
	 * start.
	 */
	public static String describeRunningStatus(String sIpcContent, String sInstanceBackupType, String sInstanceBackupSetName)
	{
		ObcRes res = ProjectInfo.getResource();
		String sRunningErrorMsg = "";
		
		// Empty or null content returns fixed text, not a resource message.
		if(sIpcContent == null || "".equals(sIpcContent))
		{
			return "sIpcContent == NULL";
		}
		else
		{					
			String sBackupSetName = parseField(sIpcContent, "BNAME=");
			String sBackupType = parseField(sIpcContent, "BTYPE=");
			String sStatus = parseField(sIpcContent, "BSTATUS=");
			
			// Without a status, the message depends on a match. With the same type and set name it
			// is BACKUP_JOB_RUNNING_STATUS, with the same type only it is
			// BACKUP_SET_RUNNING_STATUS, and otherwise OTHER_BACKUP_TYPE_RUNNING_STATUS.
			if("".equals(sStatus))
			{
				if(sBackupType.equals(sInstanceBackupType))
				{
					if(sBackupSetName.equals(sInstanceBackupSetName))
					{
						sRunningErrorMsg = res.getMessage("BACKUP_JOB_RUNNING_STATUS", sBackupSetName);
					}
					else
					{
						sRunningErrorMsg = res.getMessage("BACKUP_SET_RUNNING_STATUS", sBackupSetName);
					}
				}
				else
				{
					sRunningErrorMsg = res.getMessage("OTHER_BACKUP_TYPE_RUNNING_STATUS", sBackupSetName);
				}
			}
			else 
			{			
				// Most known statuses use the resource key of the same name, with the file's set
				// name as the argument.
				if(sStatus.equals("SCHEDULER"))
				{
					sRunningErrorMsg = res.getMessage("RUN_BY_SCHEDULER_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("BACKUP_CDP_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("BACKUP_CDP_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("BACKUP_JOB_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("BACKUP_JOB_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("BACKUP_SET_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("BACKUP_SET_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("OTHER_BACKUP_TYPE_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("OTHER_BACKUP_TYPE_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("DATA_INTEGRITY_CHECK_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("DATA_INTEGRITY_CHECK_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("SPACE_FREE_UP_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("SPACE_FREE_UP_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("DELETE_FILE_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("DELETE_FILE_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("RESTORE_JOB_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("RESTORE_JOB_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("BACKUP_EXCHANGE_RUNNING_STATUS"))
				{
				    // The Exchange status reuses the backup-set message.
				    sRunningErrorMsg = res.getMessage("BACKUP_SET_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("DELETE_BSET_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("DELETE_BSET_RUNNING_STATUS", sBackupSetName);
				}
				else if(sStatus.equals("DELETE_DEST_RUNNING_STATUS"))
				{
					sRunningErrorMsg = res.getMessage("DELETE_DEST_RUNNING_STATUS", sBackupSetName);
				}
				else if (sStatus.equals("IMPORT_SETTINGS_RUNNING_STATUS"))
				{
					// This message takes no set name.
					sRunningErrorMsg = res.getMessage("IMPORT_SETTINGS_RUNNING_STATUS");
				}
				else
				{
					// An unrecognized status is returned as raw text with an "UNKNOWN IPC="
					// prefix.
					sRunningErrorMsg = new StringBuffer("UNKNOWN IPC=").append(sStatus).toString();
				}
			}
		}
		return sRunningErrorMsg;
	}

	protected String getStopFileName()
	{
		return "stop";
	}

	public final String getStopContent() throws IOException
	{
		return readFirstLine(getStopFile());
	}

	/**
	 * Returns null for an empty file. Closing the BufferedReader also closes the FileReader
	 * underneath.
	 */
	private static String readFirstLine(File f) throws IOException
	{
		FileReader fr = new FileReader(f);
		BufferedReader r = new BufferedReader( fr );
		try
		{
			return r.readLine();
		}
		finally
		{
			r.close();
		}
	}

	/**
	 * The name is read once and then cached, so an override must already return its final value at
	 * first use.
	 */
	public final File getRunningFile()
	{
		if (fRunning != null) return fRunning;
		return fRunning = new File(fIpcHome, getRunningFileName());
	}

	private FileStatusMarker getRunningLock()
	{
		if (fsRunning != null) return fsRunning;
		// The running marker gets a 61 000 ms argument, while the stop marker below uses the
		// one-argument constructor.
		return fsRunning = new FileStatusMarker(getRunningFile(), 61000L); 
	}

	private File getStopFile()
	{
		if (fStop != null) return fStop;
		return fStop = new File(fIpcHome, getStopFileName());
	}

	private FileStatusMarker getStopLock()
	{
		if (fsStop != null) return fsStop;
		return fsStop = new FileStatusMarker(getStopFile()); 
	}

	/**
	 * Setting the flag and then signalling ends the loop without waiting out the rest of the two
	 * seconds.
	 */
	public final void stopRunning2()
	{
		String sFunc = "stopRunning()";		
		if(DEBUG)
		{					
			logInfo(DebugLog.formatDebug("IpcThread", sFunc,
								 	 	 new StringBuffer().append(getName())
								 	 					   .append(" Stop Running").toString()));
		}
		
		this.bStop = true;
		oSignal.signal();
	}

	/**
	 * Checks only the running marker through FileStatusMarker.isSet; it does not ask whether this
	 * Thread is alive.
	 */
	public final boolean isRunning2()
	{
		String sFunc = "isRunning()";
		boolean res = getRunningLock().isSet();
		
		if(DEBUG)
		{					
			logInfo(DebugLog.formatDebug("IpcThread", sFunc,
								 	 	 new StringBuffer().append(getName())
								 	 					   .append(" bIsRunning:")
								 	 					   .append(res).toString()));
		}			
		
		return res;
	}

	/**
	 * Both release methods ignore IOExceptions, so the second one always runs.
	 */
	private void releaseRunningLock()
	{
		try
		{
			getRunningLock().removeStatus2();
		}
		catch (IOException e)
		{
			// do nothing
		}
	}

	private void releaseStopLock()
	{
		try
		{
			getStopLock().removeStatus2();
		}
		catch (IOException e)
		{
			// do nothing
		}
	}

	/**
	 * A null or empty status only touches the file, so it stays fresh but holds no fields;
	 * otherwise the status text is written.
	 */
	private void writeRunningStatus(String content) throws IOException
	{
		if(content == null || "".equals(content))
		{
			getRunningLock().touchStatus();
		} 
		else
		{
			getRunningLock().writeStatus(content);	
		}	
	}

	/**
	 * Skipped for null or on Windows. It waits for chmod to finish and ignores every failure.
	 */
	private static void makeWorldWritable(File f)
	{
		if (f == null || PlatformFlags.IS_WINDOWS) return;

		try
		{
			// recursively grant full permissions on the given path
			String[] asCmd = { "/bin/chmod", "-R", "777", f.getCanonicalPath() };
			Process p = Runtime.getRuntime().exec(asCmd);
			p.waitFor();
		}
		catch (Throwable t)
		{
			// do nothing
		}
	}

	/**
	 * Writing this marker makes the loop of a thread using the same folder and stop name call
	 * onInterrupted and exit on its next pass. Null or empty text only touches the file.
	 */
	public final void writeStopStatus(String sStatus) throws IOException
	{
		if(sStatus == null || "".equals(sStatus))
		{
			getStopLock().touchStatus();
		} 
		else
		{
			getStopLock().writeStatus(sStatus);
		}	
	}
}
