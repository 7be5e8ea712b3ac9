/*
 * Walks a backup set through its parent iterator. For directories that MSExchangeBackupManager
 * classifies, relative to path, as database, log or VSS configuration XML directories, it inspects
 * the file most recently returned. Found flags record which required file kinds were seen, and
 * full-backup log files are checked for an unbroken hexadecimal sequence per three-character
 * prefix, with each gap queued as an error. onFinished queues missing-file errors for database and
 * configuration directories, and close fires every queued error through the event object, so close
 * must run after the walk for these errors to be reported.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.FileValidatorEvent;
import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class ExchangeSetValidator extends BackupFileIterator2
{
	private String path = "" ;
	/**
	 * The found flags are only ever set to true, so each one says whether that file kind was seen
	 * at any point in the walk, not per directory.
	 */
	private boolean guidFound = false ;
	private boolean stmFound = false ;
	private boolean edbFound = false ;
	private boolean chkFound = false ;	
	private boolean componentsXmlFound = false ;	
	private boolean writersXmlFound = false ;	
	/**
	 * -1 means no log with the current prefix has been read yet; logPrefix holds the
	 * three-character prefix now being tracked.
	 */
	private long previousLogSeq = -1 ;
	private String logPrefix = "" ;
	
	public ExchangeSetValidator(BackupSetContext context, String path)
	{
		super(context) ;
		this.path = path ;
	}
	
	/**
	 * Advances through the parent first, then inspects the directory now named by getMessage().
	 * The value returned is always the parent's result, so validation never changes whether
	 * iteration continues.
	 */
	@Override
	public final boolean hasNext()
	{
		if (debugEnabled)
		{
			System.out.println("[MSExchangeBSetValidator][hasNext] Checking Path = " + getMessage()) ;
		}

		boolean result = super.hasNext() ;		
		boolean validateDir = isValidateDir(getMessage(), true) ;
		
		if (validateDir)
		{
			if (debugEnabled)
			{
				System.out.println("[MSExchangeBSetValidator][hasNext] " + getMessage() + " is a validate dir") ;
			}
			
			ArrayList currentFiles = getFiles() ;
			// The last element of getFiles() is taken as the entry just reached; a null or empty
			// list skips inspection.
			if ((currentFiles != null) && (currentFiles.isEmpty() == false))
			{
				// find the file on this level
				BackupFile file = (BackupFile)currentFiles.get(currentFiles.size() - 1) ;
				// Directories and entries not marked completed are ignored.
				if (file.isDir() == false && file.isCompleted())
				{
					String currentPath = file.getFullPath() ;
					String currentFileName = FileUtil.getFileName(currentPath) ;
					file.getBackupJob() ;
					
					if (debugEnabled)
					{
						System.out.println("[MSExchangeBSetValidator][hasNext] Check file =" + currentFileName) ;
					}
					// The name tests are tried in order and the first match wins, so the
					// log-directory branch is reached only when no file-kind test matched.
					if (MSExchangeBackupManager.isGUIDFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] GUID File Found") ;
						}
						guidFound = true ;
					}
					else if (MSExchangeBackupManager.isSTMFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] STM File Found") ;
						}
						stmFound = true ;
						
						if (!(file.isChecksumPairFile() || file.isLinkChecksumFile()))
						{
							Long.parseLong(file.getLastModified()) ;
						}
						
					}
					else if (MSExchangeBackupManager.isEDBFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] EDB File Found") ;
						}
						edbFound = true ;
						
						if (!(file.isChecksumPairFile() || file.isLinkChecksumFile()))
						{
							Long.parseLong(file.getLastModified()) ;
						}
					}
					else if (MSExchangeBackupManager.isCHKFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] Checksum File Found") ;
						}
						chkFound = true ;
					}
					else if (MSExchangeBackupManager.isTmpLogFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] tmp log File Found") ;
						}
					}
					else if (MSExchangeBackupManager.isComponentXMLFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] Component xml File Found") ;
						}
						componentsXmlFound = true ;
					}
					else if (MSExchangeBackupManager.isWriterXMLFile(currentFileName))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] writer xml File Found") ;
						}
						writersXmlFound = true ;
					}
					else if (MSExchangeBackupManager.isLogDir(path, getMessage(), true))
					{
						if (debugEnabled)
						{
							System.out.println("[MSExchangeBSetValidator][hasNext] check Log Sequence") ;
						}
						// Only full backup files, or links to a full backup, take part in the
						// sequence check; other entries are skipped.
						boolean isFullBackupFile = file.isFullBackupFile() || file.isLink2Full();
						
						if (isFullBackupFile)//consider only the full backup file
						{
							String fullPath = file.getFullPath() ;
							String filename = FileUtil.getFileName(fullPath) ;
							
							//check sequence only for log files
							if(MSExchangeBackupManager.isLogFile(filename))
							{
								//find the prefix of the log file
								//get the first 3 char of the file
								String logPrefixFile = filename.substring(0, 3) ;
								
								if (debugEnabled)
								{
									System.out.println("[MSExchangeBSetValidator][checkLogSequence] " + filename + " is log fileLog Prefix" + logPrefixFile) ;
								}
								
								// A new prefix restarts tracking, so the first log of each prefix
								// is accepted without a gap check.
								if (this.logPrefix.equals(logPrefixFile) == false)
								{//prefix change, reset the flag and var
									if (debugEnabled)
									{
										System.out.println("[MSExchangeBSetValidator][checkLogSequence] Log Prefix changed Prev =" + this.logPrefix + " Current Prefix =" + logPrefixFile + "reset seq") ;
									}
									this.previousLogSeq = -1 ;
									this.logPrefix = logPrefixFile ;
								}
								
								long currentLogSeq = -1 ;
								// Example: "xyz0000000A.log" gives the text "0000000A" and
								// sequence 10; the cut assumes the last four characters are the
								// extension.
								try
								{
									// hex sequence between the prefix and the ".log" extension
									String logSeq =  filename.substring(3, filename.length() - 4) ;
									currentLogSeq = Long.parseLong(logSeq, 16) ;
								}
								catch(NumberFormatException nfe)
								{
									// A sequence that is not valid hex is reported at once through
									// the event rather than queued, and the tracked sequence stays
									// unchanged.
									Object[] parm = new Object[]{fullPath, nfe.getMessage()} ;
									FormattedMessage error = new FormattedMessage("NUMBER_FORMAT_LOG_SEQ_TPLATE", parm) ;
									getEvent().fireErrorEvent(error) ;

									return result ;
								}
								
								if (debugEnabled)
								{
									System.out.println("[MSExchangeBSetValidator][checkLogSequence] Prev Seq = " + previousLogSeq + " This Seq " + currentLogSeq) ;
								}
								
								// An equal sequence is skipped without error, so a repeated entry
								// for the same log is tolerated.
								if(this.previousLogSeq != currentLogSeq)//if not the same seq
								{
									if(this.previousLogSeq == -1)
									{//handle the first file
										previousLogSeq = currentLogSeq ;
									}
									else if(currentLogSeq == this.previousLogSeq + 1)
									{//sequential
										previousLogSeq = currentLogSeq ;
									}
									else
									{//log sequence is not in numerical order
										// Example: previous 10 and current 13 queue an error
										// naming the expected "b" (lowercase hex of 11) and this
										// path. Tracking then continues from 13, so one gap yields
										// one error.
										Object[] patterns = {Long.toHexString(this.previousLogSeq + 1), fullPath} ;
										FormattedMessage formattedMessage = new FormattedMessage("UNLINKED_LOG_SEQ_TPLATE", patterns) ;
										this.getErrors().add(formattedMessage) ;

										previousLogSeq = currentLogSeq ;
									}
								}
							}
						}
					}
				}
			}
		}
		return result ;
	}
	
	/**
	 * Fires every queued error in list order. The file-error form, with the iterator state's error
	 * source and target, is used when the event is a FileValidatorEvent.
	 */
	@Override
	public final void close()
	{
		//fire errors
		Iterator e = getErrors().iterator() ;
		while (e.hasNext())
		{
			FormattedMessage message = (FormattedMessage)e.next() ;
	
			if (getEvent() instanceof FileValidatorEvent)
			{
				((FileValidatorEvent)getEvent()).fireFileErrorEvent(message, this.iteratorState.getErrorSource(), this.iteratorState.getErrorTarget()) ;
			}
			else
			{
				getEvent().fireErrorEvent(message) ;	
			}
		}
	}
	
	/**
	 * Runs the missing-file checks only when hasFailed() is true, and only for the directory named
	 * by getMessage().
	 */
	@Override
	public final void onFinished()
	{	
		if (hasFailed() == false) return ;
	
		String dir = getMessage() ;
		boolean validateDir = isValidateDir(dir, true) ;
		
		if (validateDir)
		{
			if (MSExchangeBackupManager.isDatabaseDir(path, dir, true))
			{
				if (debugEnabled)
				{
					System.out.println("[MSExchangeBSetValidator][checkError][Database Dir] Validate Path=\"" + dir + "\" Found EDB=" + edbFound + " Found CHK=" + chkFound + " Found GUID=" + guidFound + " Found STM=" + stmFound) ;
				}
				// The flags cover every file inspected so far in the walk, not just the files in
				// this directory.
				if (edbFound == false)
				{
					// close(true) is the parent's overload, separate from the error-firing close()
					// above.
					close(true) ;

					Object[] pattern = {dir} ;
					FormattedMessage error = new FormattedMessage("NO_EDB_TPLATE", pattern) ;
					//if already in error, not to duplicate in error
					if (this.getErrors().contains(error) == false)
					{
						this.getErrors().add(error) ;
					}
				}
				
				if (chkFound == false)
				{
					close(true) ;
					
					Object[] pattern = {dir} ;
					FormattedMessage error = new FormattedMessage("NO_CHK_TPLATE", pattern) ;
					//if already in error, not to duplicate in error
					if (this.getErrors().contains(error) == false)
					{
						this.getErrors().add(error) ;
					}
				}
			}
			
			//vss config xml
			if (MSExchangeBackupManager.isVSSConfigXMLDir(path, dir, true))
			{
				if (debugEnabled)
				{
					System.out.println("[MSExchangeBSetValidator][checkError][VSS ConfigXML Dir] Validate Path=\"" + dir + "\"" +
							" FoundComponents Xml=" + componentsXmlFound +
							" FoundWriters Xml=" + writersXmlFound) ;
				}
				
				if (componentsXmlFound == false)
				{
					close(true) ;

					Object[] pattern = {dir} ;
					FormattedMessage error = new FormattedMessage("NO_COMPONENTS_XML_TPLATE", pattern) ;
					//if already in error, not to duplicate in error
					if (this.getErrors().contains(error) == false)
					{
						this.getErrors().add(error) ;
					}
				}
				
				if (writersXmlFound == false)
				{
					close(true) ;
					
					Object[] pattern = {dir} ;
					FormattedMessage error = new FormattedMessage("NO_WRITERS_XML_TPLATE", pattern) ;
					//if already in error, not to duplicate in error
					if (this.getErrors().contains(error) == false)
					{
						this.getErrors().add(error) ;
					}
				}
			}
		}
	}
	
	/**
	 * True when dir is a VSS configuration XML, database or log directory relative to path; the
	 * same three tests decide what hasNext inspects and what onFinished checks.
	 */
	private boolean isValidateDir(String dir, boolean checkMissingDir)
	{
		if (MSExchangeBackupManager.isVSSConfigXMLDir(path, dir, true) ||
			MSExchangeBackupManager.isDatabaseDir(path, dir, true) ||
			MSExchangeBackupManager.isLogDir(path, dir, true))
		{
			return true ;
		}
		
		return false ;
	}
}
