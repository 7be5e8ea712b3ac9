/*
 * Uploads one backup item to the server as a series of file blocks, retrying single blocks and
 * whole files. A subclass builds the task from a RequestGenerator, which supplies the backup set,
 * event sink, statistics and transfer size. It then calls uploadFile, uploadDelta or
 * uploadChecksum, and may call genChecksumFile first to write a delta checksum file. Every upload
 * goes through uploadFileWithRetry, which repeats uploadFileOnce. uploadFileOnce packs reader
 * output into FieldLengthParamList entries and hands each to flushBlock, which posts it through
 * sendBackupBlock; parseReply reads the server's answer. The volatile cancelled flag, retrySleeper
 * and the last read counters tie these steps together.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.TaggedMessage;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.io.CheckedCompressionInputStream;
import com.ixdaria.afc.io.ChecksumInputStream;
import com.ixdaria.afc.io.ReadAheadException;
import com.ixdaria.afc.io.CheckedReader;
import com.ixdaria.afc.microsoft.MAPIConstants;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.CleanableConflictTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.BackupBlock;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.bset.rpc.TimeWindowTracker;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.ixdaria.obc.core.profile.StagingSpooler;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.ChunkedFile;
import com.alrero.backup.DeltaSettings;
import com.alrero.backup.Environment;
import com.alrero.backup.RetryingRequestSender;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * conflictsWith always answers false and cleanup does nothing, so these tasks never hold each
 * other back through those hooks.
 */
public abstract class BackupFileTask implements BfsConfig, CleanableConflictTask
{
	/**
	 * Read once when the class loads; only "true", in any letter case, turns on the stdout traces
	 * in uploadFileOnce, sendBackupBlock and parseReply.
	 */
	private static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.file.BackupRequestTask.debug"));

	/**
	 * Raw text of the forced re-upload count; the static block below parses it into
	 * maxRetrySendFile.
	 */
	private static String retrySendFileProperty = System.getProperty("com.ixdaria.obc.core.bset.file.BackupRequestTask.RetrySendFile");
	/**
	 * When true, uploadFileOnce posts the final block a second time after its normal flush; any
	 * other value leaves this off.
	 */
	private static boolean retrySendLastBlock = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.file.BackupRequestTask.RetrySendLastBlock"));

	/**
	 * Budget of slept time for one block in sendBackupBlock. Once the waits add up to it, the
	 * block gives up with ReUploadFileExpt, and the file-level loop starts the file again.
	 */
	private static final long maxBlockRetryMillis;
	private static String maxBlockReuploadRetryMins = System.getProperty("com.ixdaria.obc.core.bset.file.BackupRequestTask.MaxBlockReuploadRetryMins");

	/**
	 * Only handed out through getThreadGroup.
	 */
	private static final ThreadGroup requestThreadGroup = new ThreadGroup("BackupRequestTask");
	/**
	 * Number of times each task throws ReUploadFileExpt on purpose after reading the whole source;
	 * 0 turns this off.
	 */
	private static final int maxRetrySendFile;

	static
	{
		// -1 stands for unset or unreadable. A parse failure is swallowed and leaves -1, so a
		// non-numeric value acts like no value.
		int maxRetryMins = -1;
		if (maxBlockReuploadRetryMins != null && !"".equals(maxBlockReuploadRetryMins.trim()))
		{
			try
			{
				maxRetryMins = Integer.parseInt(maxBlockReuploadRetryMins.trim());
			}
			catch (Throwable t)
			{
			}
		}
		// Example: "5" gives 5 * 60 * 1000 = 300000 ms. Unset, blank, non-numeric or negative
		// values give the default of 1800000 ms, which is 30 minutes.
		maxBlockRetryMillis = ( maxRetryMins >= 0 ? maxRetryMins * 60 * 1000 : 1800000L);

		int retrySendTime = -1;
		if (retrySendFileProperty != null && !"".equals(retrySendFileProperty.trim()))
		{
			try
			{
				retrySendTime = Integer.parseInt(retrySendFileProperty.trim());
			}
			catch (Throwable t)
			{
			}
		}
		// Example: "2" makes the first two full read passes of a task throw ReUploadFileExpt, and
		// the third pass sends normally. A value of 4 or more uses up all four attempts that
		// uploadFileWithRetry allows, so the upload ends with FileUploadFailedException.
		maxRetrySendFile = (retrySendTime >= 0 ? retrySendTime:0);
	}

	/**
	 * Source of the job context that the main constructor reads once.
	 */
	protected RequestGenerator requestGenerator;
	/**
	 * Holds what localfile.clone() returned. uploadChecksum, the mail path and the chunked path
	 * change its type and size during an upload.
	 */
	protected BackupFileLocal localFile;
	/**
	 * The request that sendBackupBlock posts. In the upload paths, file blocks are added just
	 * before each send and removed just after it, so each post carries one FieldLengthParamList.
	 * It also carries the PATH, SEQ and OVERWRITE fields.
	 */
	protected BackupBlock backupBlock;
	protected BackupSetEvent event;
	protected BackupSet backupSet;
	/**
	 * Used for both waits: the file-level backoff in uploadFileWithRetry and the block-level
	 * backoff in sendBackupBlock.
	 */
	private SignalGate retrySleeper = new SignalGate();
	/**
	 * Takes the byte counts of each flushed block; they are taken off again when a pass is
	 * abandoned for a retry.
	 */
	protected UploadStatistics stats;
	/**
	 * Only used by cancel, which forwards the cancel to it when it is set.
	 */
	private BackupSrcFile srcFile;
	/**
	 * Needed only for the MAPI mail set type; both mail paths throw QuotaException when it is
	 * null.
	 */
	protected MAPIExMessageBackupManager mapiManager;
	/**
	 * These two fields hold the reader byte counts already added to stats in the current pass.
	 * flushBlock adds only the growth since the previous flush, and the retry loop subtracts these
	 * totals when it abandons a pass. uploadFileOnce sets both back to zero at its start.
	 */
	private long lastRawReadSize = 0L;
	private long lastTotalReadSize = 0L;
	/**
	 * Captured at construction from the caller's entry, so getKey2 does not follow later changes
	 * made to localFile.
	 */
	private String fullPath;
	private String applicationVersion;

	/**
	 * Set only by setOverwrite.
	 */
	protected boolean overwrite = false;

	/**
	 * A cancel on a task built this way only sets the flag, because srcFile is null.
	 */
	protected BackupFileTask(RequestGenerator rg, BackupFileLocal localfile, BackupBlock backupblock, SequenceCounter sc)
	{
		// backupblock and sc are passed on; a task built this way has no source file, MAPI
		// manager or VM host.
		this(rg,localfile,backupblock,sc, (BackupSrcFile) null,(MAPIExMessageBackupManager) null,null);
	}

	/**
	 * Takes its job context from rg once: the set, event sink, statistics and transfer size are
	 * stored here and used by every later upload. The final fields sourcePath and projectInfo must
	 * be assigned in this body.
	 */
	protected BackupFileTask(RequestGenerator rg, BackupFileLocal localfile, BackupBlock backupblock, SequenceCounter sc, BackupSrcFile srcFile, MAPIExMessageBackupManager mapiManager, VMHostBase vmHost)
	{
		super();
		requestGenerator = rg;
		localFile = (BackupFileLocal)localfile.clone();
		rg.getProfileOwner();
		rg.getProfileToken();
		rg.getBackupSetId();
		sourcePath = rg.getSourcePath();
		projectInfo = rg.getProjectInfo();
		event = rg.getEvent();
		backupSet = rg.getBackupSet();
		// The target request size. uploadFileOnce measures it against backupBlock.size() to decide
		// when the current block is full enough to send.
		transferSize = backupSet.getTransferSize();
		stats = rg.getStatistics();

		backupBlock = backupblock;
		// PATH is set only when a block is given; with a null block, setOverwrite changes only the
		// flag.
		if (backupblock!=null)
			backupBlock.set("PATH",localfile.getFullPath());
		sequenceCounter = sc;
		this.srcFile = srcFile;
		this.mapiManager = mapiManager;
		this.vmHost = vmHost;
		fullPath = localfile.getFullPath();
		applicationVersion = rg.getBackupSet().getApplicationVersion();
	}

	/**
	 * Sets the volatile flag that the loops check between reads and before each attempt or wait. A
	 * send already in progress is not interrupted; the task stops at its next check.
	 */
	public void cancel()
	{
		cancelled = true;
		if (srcFile != null)
			srcFile.cancel();
	}

	public boolean conflictsWith(JobDescriptor job)
	{
		return false;
	}

	public void cleanup()
	{
	}

	@SneakyThrows
	protected static final BackupBlock newBlock(RequestGenerator rg, Class block)
	{
		String backupSetOwner = rg.getProfileOwner();
		String profileToken = rg.getProfileToken();
		String backupSetID = rg.getBackupSetId();
		String sourcePath = rg.getSourcePath();

		try
		{
			Object[] newBlockObjects = { backupSetOwner, profileToken, backupSetID, sourcePath, new Integer(0), rg.getProjectInfo() };
			// constructorParamTypes was filled by the static block at the end of the class, so
			// this lookup needs the class to have a public constructor with exactly those six
			// types.
			Constructor block_constructor = block.getConstructor( BackupFileTask.constructorParamTypes);
			// The lock is static, so only one block is built through newBlock at a time across all
			// tasks and threads. newBlockWithEmptyArg does not take it.
			synchronized(constructorLock)
			{
				return (BackupBlock)block_constructor.newInstance( newBlockObjects);
			}
		}
		catch (NoSuchMethodException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected NoSuchMethodException", e);
		}
		catch (InstantiationException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected InstantiationException", e);
		}
		catch (IllegalAccessException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected IllegalAccessException", e);
		}
		catch (InvocationTargetException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected InvocationTargetException", e);
		}
	}

	/**
	 * Seven-argument version of newBlock: the same four strings and 0, then an empty string, then
	 * the ProjectInfo. It needs a public constructor with that exact signature.
	 */
	protected static final BackupBlock newBlockWithEmptyArg(RequestGenerator rg, Class block) throws QuotaException
	{
		Constructor block_constructor;
		String backupSetOwner = rg.getProfileOwner();
		String profileToken= rg.getProfileToken();
		String backupSetID = rg.getBackupSetId();
		String sourcePath = rg.getSourcePath();

		try
		{
			// The ternaries fill the static class caches if they are still empty. After class
			// initialisation the last static block has already filled them, so these calls reuse
			// the cached classes.
			Class[] newBlockParamTypes = {(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
			                              (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
			                              (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
			                              (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
			                              Integer.TYPE,
			                              (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
			                              (projectInfoClass == null) ? (projectInfoClass = classForName("com.ixdaria.obc.core.ProjectInfo")) : projectInfoClass
			                             };

			Object[] newBlockObjects = { backupSetOwner, profileToken, backupSetID, sourcePath, new Integer(0), "", rg.getProjectInfo() };
			block_constructor = block.getConstructor(newBlockParamTypes);
			return (BackupBlock)block_constructor.newInstance(newBlockObjects);
		}
		catch (NoSuchMethodException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected NoSuchMethodException", e);
		}
		catch (InstantiationException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected InstantiationException", e);
		}
		catch (IllegalAccessException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected IllegalAccessException", e);
		}
		catch (InvocationTargetException e)
		{
			throw new QuotaException("[BackupRequestTask.init] Unexpected InvocationTargetException", e);
		}
	}

	/**
	 * Same result as getToDisplayPath: the full path, changed by the set type.
	 */
	protected final String getDisplayPath(BackupFileLocal f)
	{
		return getDisplayPath(f, PathType.TO_PATH);
	}

	/**
	 * Picks the base path from PathType: FROM_PATH uses getFilePath and TO_PATH uses getFullPath.
	 * The backup set type then decides the result. For the MAPI mail type, MAPINodes turns the
	 * path into a display path; mails also use their subject. For the SQL database type, a
	 * non-empty display name replaces the path. Every other type returns the path unchanged.
	 */
	private String getDisplayPath(BackupFileLocal f, PathType t)
	{
		String path = (t == PathType.FROM_PATH ? f.getFilePath() : f.getFullPath());

		/**
		 * If the file comes from an Exchange Mailbox
		 **/
		if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
		{
			if (f.isDir())
			{
				/**
				 * If the target item is a folder / folder item
				 **/
				return MAPINodes.getDisplayPath(path, applicationVersion, mapiManager);
			}
			else
			{
				/**
				 * If the target item is a e-mail
				 **/
				return MAPINodes.getDisplayPath(path, f.getExMailSubject(), applicationVersion, mapiManager);
			}
		}

		/**
		 * Check if the file is MS SQL DB
		 */
		else if ("Microsoft SQL Server".equals(backupSet.getType()))
		{
			// An empty display name falls back to the path; a null name does not equal "" and is
			// returned as is.
			if ("".equals(f.getDisplayName()))
			{
				return path;
			}
			else
			{
				return f.getDisplayName();
			}
		}

		/**
		 * If the file is a normal file
		 **/
		else
		{
			return path;
		}
	}

	protected final String getFromDisplayPath(BackupFileLocal f)
	{
		return getDisplayPath(f, PathType.FROM_PATH);
	}

	protected final String getToDisplayPath(BackupFileLocal f)
	{
		return getDisplayPath(f, PathType.TO_PATH);
	}

	/**
	 * Looks up a name by index. Even codes 0 to 32 are the PROCESS keys, and each odd code after
	 * one is the matching ERROR key; for example, 3 gives BS_PROCESS_UPDATED_FILE_ERROR. Codes
	 * outside 0 to 33 throw ArrayIndexOutOfBoundsException.
	 */
	public static String getEventName(int eventCode)
	{
		return eventNames[eventCode];
	}

	public final BackupFileLocal getLocalFile()
	{
		return localFile;
	}

	/**
	 * Writes delta checksums for the source into checksumFile and uploads nothing. It reads the
	 * whole source through the reader from getUserInputStream, which is given dos to write into,
	 * and discards the bytes it reads. Progress and completion are reported as backup log events
	 * and tagged info messages. For the MAPI mail type, the mail is first saved to a temporary
	 * file, which is checksummed and then deleted.
	 */
	protected final void genChecksumFile(String sFilename, String sUploadPath, long lFileSize, String sMailName, File checksumFile, String sLogTag, String sIxdariaFilename, boolean bOverwritePermission, String sIxdariaTempOld)
	throws QuotaException, IOException, InterruptedException
	{
		boolean bCreated;
		String sTmp = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("GENERATE_CHECKSUM"));
		String sGenChecksumMsg = resource.getMessage("BS_GENERAL_MSG", sTmp, sIxdariaFilename);

		BackupLogEvent rbEvent = new BackupLogEvent();
		rbEvent.message = sTmp;
		rbEvent.path = sIxdariaFilename;
		rbEvent.percent = -1;

		event.fireLogBackupEvent(rbEvent);
		event.fireLogInfoEvent(new TaggedMessage(sLogTag, sGenChecksumMsg));
		event.fireLogServerInfoEvent(sGenChecksumMsg);

		boolean encrypted = backupSet.useEncryptedRAF();
		CheckedReader in = null;

		// The configured delta block size goes through DeltaSettings.blockSizeFor, so the block
		// size used depends on lFileSize.
		int iOverwriteSize = backupSet.getInFileDeltaSettings().getDeltaBlockSize();

		DeltaSettings deltaSetting = new DeltaSettings(iOverwriteSize);
		int iBlockSize = deltaSetting.blockSizeFor(lFileSize);

		File checksumFolder;
		// makeDirectories can return false when the folder appears by other means, so existence is
		// checked again before this is treated as an error.
		if ((checksumFolder = checksumFile.getParentFile()) != null && !checksumFolder.exists() )
		{
			bCreated = FileUtil.makeDirectories(checksumFolder, true);
			if (bCreated == false && FileUtil.exists(checksumFolder) == false )
			{
				String msg = resource.getMessage("DELTA_CHK_ERROR", checksumFolder);
				event.fireLogErrorEvent(msg);
				throw new IOException(msg);
			}
		}

		File fSrc = null;
		byte[] bbuf = new byte[65536];
		// Opening the stream creates or truncates checksumFile at once. If saving the mail fails
		// below, the method returns and leaves the file empty.
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checksumFile),65536));

		try
		{
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				File tmpdir = new File(backupSet.getWorkingDir()+File.separator+backupSet.getID());
				if (!tmpdir.exists())
				{
					FileUtil.makeDirectories(tmpdir, true);
				}

				if (mapiManager == null)
				{
					throw new QuotaException("MAPIExMessageBackupManager is not created");
				}

				String userdata = new File(sUploadPath).getParent();
				String destPath = tmpdir.getAbsolutePath();
				// Temporary name built from sessionId and the next sequence value in hex. For
				// example, sessionId "123" and sequence value 26 give "123_1a_upload".
				String userFilename = sessionId + "_" + Integer.toHexString(sequenceCounter.next()) + "_upload";
				// COM is set up for this thread around the save, and the finally block ends it on
				// every path, including a failed save.
				mapiManager.initThreadCOM();
				try
				{
					sFilename = mapiManager.saveToMessage(userdata, sMailName, destPath, userFilename);
				}
				catch (MSExMessageExpt ex)
				{
					String msg = "[BackupRequestTask.genChecksumFile] "+resource.getMessage("UNEXPECTED_EXCEPTION")+": "+ex.getMessage()+", "+resource.getMessage("MAIL")+" = \""+ getDisplayPath(localFile) + "\", "+resource.getMessage("DESTINATION")+" = \""+ destPath + File.separator + userFilename+"\"";

					// The warning drops to info level only when the suppression constant is on and
					// the error is the already-exists case. Every other save error is logged as a
					// warning.
					if (!MAPIConstants.SUPPRESS_STG_FILE_ALREADY_EXISTS ||
					    !(ex instanceof MSExMessageExpt.StgFileAlreadyExistsExpt))
					{
						event.fireLogWarnEvent(msg);
					}
					else // Suppress log
					{
						event.fireLogInfoEvent(msg);
					}

					// No checksum due to failure to save eml file, return for skipping the checksum generation process
					return;
				}
				finally
				{
					mapiManager.termThreadCOM();
				}
				fSrc = new File(sFilename);
				// From here on the checksum is sized on the saved message file, not on the size
				// passed in.
				lFileSize = fSrc.length();
			}

			in = backupSet.getUserInputStream(sFilename, lFileSize, dos, iBlockSize, encrypted, false, vmHost, null, sIxdariaTempOld);
			if (in == null)
			{
				String msg = resource.getMessage("FAILED_TO_GET_INPUTSTREAM", sFilename);
				throw new IOException(msg);
			}

			try
			{
				// Each readAll fills bbuf; its contents are only needed to move the reader
				// forward. On -1, completion events are fired. On cancel, the method returns
				// without them and the checksum file stays partly written.
				while (true)
				{
					int iRead = in.readAll(bbuf);
					if (iRead == -1)
					{
						String sLogGenChecksumMsg = resource.getMessage("BS_GENERAL_MSG", sGenChecksumMsg, resource.getMessage("BS_COMPLETE"));
						String sGenChecksumMsgComplete = resource.getMessage("BS_GENERAL_MSG", sTmp, resource.getMessage("BS_COMPLETE"));

						rbEvent = new BackupLogEvent();
						rbEvent.message = sGenChecksumMsgComplete;
						rbEvent.path = sIxdariaFilename;
						rbEvent.percent = -1;
						event.fireLogBackupEvent(rbEvent);
						event.fireLogInfoEvent(new TaggedMessage(sLogTag, sLogGenChecksumMsg));
						event.fireLogServerInfoEvent(sLogGenChecksumMsg);
						return;
					}

					// Capped at 100 because the reader can report more than that.
					int per = in.percentDone();
					if (per > 100)
					{
						per = 100;
					}

					BackupLogEvent rbEvent1 = new BackupLogEvent();
					rbEvent1.message = sTmp;
					rbEvent1.path = sIxdariaFilename;
					rbEvent1.percent = per;
					event.fireLogBackupEvent(rbEvent1);

					if (cancelled)
					{
						return;
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			dos.close();
			if (fSrc != null && FileUtil.exists(fSrc))
			{
				FileUtil.delete(fSrc);
			}
		}
	}

	/**
	 * Counts the checksum file's length as new-file bytes for task type "new" and as update bytes
	 * for "upd"; other task types are not counted. A "DeltaChk" file is sent as type CD, anything
	 * else as C. Both go compressed, with 2 in the link-type and permission slots and empty
	 * strings in the mail fields.
	 */
	protected final void uploadChecksum(String sFilename, String sUploadPath, long lFileSize, long lFileOffset, String sFileType, ProgressLogInfo iBackupEvent, String sIxdariaFilename, String sTaskType, String sCrypto, String sIxdariaTempOld)
	{
		if ("new".equals(sTaskType))
			stats.addUploadedBytes(FileUploadType.NEW_FILE,(new File(sFilename)).length());
		else if ("upd".equals(sTaskType))
			stats.addUploadedBytes(FileUploadType.UPDATE_FILE,(new File(sFilename)).length());
		if ("DeltaChk".equals(sFileType))
		{
			localFile.setType("CD");
			uploadFileWithRetry(sFilename, sUploadPath, "BS_CHECKSUM_FILE_PROCESS", false, null, "CD", false, true, lFileSize, lFileOffset,
			                    "", "", "", "",
			                    "", "", "", "",
			                    "", lFileSize, (byte) 2,
			                    "", "", (byte) 2,
			                    iBackupEvent, sIxdariaFilename, sTaskType, false, sCrypto, sIxdariaTempOld);
		}
		else
		{
			localFile.setType("C");
			uploadFileWithRetry(sFilename, sUploadPath, "BS_CHECKSUM_FILE_PROCESS", false, null, "C", false, true, lFileSize, lFileOffset,
			                    "", "", "", "",
			                    "", "", "", "",
			                    "", lFileSize, (byte) 2,
			                    "", "", (byte) 2,
			                    iBackupEvent, sIxdariaFilename, sTaskType, false, sCrypto, sIxdariaTempOld) ;
		}
	}

	/**
	 * Sends a delta file uncompressed, with no in-file checksum file. It uses the
	 * BS_DELTA_FILE_PROCESS message and task type "upd", and labels progress with the localised
	 * DELTA text in brackets.
	 */
	protected final void uploadDelta(String sFilename, String sUploadPath, long lFileSize,
	                                 long lFileOffset, String sFileType, String sMailName,
	                                 String uidl, String subject, String sDate, String serverGroup,
	                                 String serverName, String sender, String receiver, String sSize,
	                                 long lCTime, byte bLinkType, String ascType, String sLinkValue,
	                                 byte bPermission, String sIxdariaFilename, String sCrypto,
	                                 String sIxdariaTempOld)
	{
		String sDelta = resource.getMessage("DELTA");
		uploadFileWithRetry(sFilename, sUploadPath, "BS_DELTA_FILE_PROCESS", false, null, sFileType,
		                    false,
		                    false, lFileSize, lFileOffset, sMailName, uidl, subject, sDate, serverGroup,
		                    serverName, sender,
		                    receiver, sSize, lCTime, bLinkType, ascType, sLinkValue, bPermission,
		                    new ProgressLogInfo("upd", new StringBuffer("[").append(sDelta).append("]").toString(), sUploadPath, ""), sIxdariaFilename,
		                    "upd", false, sCrypto, sIxdariaTempOld) ;
	}

	/**
	 * Passes everything to uploadFileWithRetry unchanged, with compression off.
	 */
	protected final void uploadFile(String sFilename, String sUploadPath, String bsEvent,
	                                boolean bInFileDelta, File checksumFile, String sFileType,
	                                long lFileSize, long lFileOffset, String sMailName, String uidl,
	                                String subject, String sDate, String serverGroup, String serverName,
	                                String sender, String receiver, String sSize, long lCTime,
	                                byte bLinkType, String ascType, String sLinkValue,
	                                byte bPermission, ProgressLogInfo iBackupEvent, String sIxdariaFilename,
	                                String sTaskType, boolean bHasInputStream, String sCrypto,
	                                String sIxdariaTempOld)
	{
		uploadFileWithRetry(sFilename, sUploadPath, bsEvent, bInFileDelta, checksumFile, sFileType,
		                    false,
		                    false, lFileSize, lFileOffset, sMailName, uidl, subject, sDate, serverGroup,
		                    serverName, sender,
		                    receiver, sSize, lCTime, bLinkType, ascType, sLinkValue, bPermission,
		                    iBackupEvent, sIxdariaFilename, sTaskType, bHasInputStream, sCrypto, sIxdariaTempOld) ;
	}

	/**
	 * Turns a link-type code into a localised name. Four codes give the symbolic-link text, one
	 * gives the junction-point text and two give the named-pipe text. Any other code gives "".
	 */
	public static String getLinkTypeName(byte linkType)
	{
		ObcRes resource = ProjectInfo.getResource();
		String linkTypeName = "";

		if (linkType == 17 ||
		    linkType == 18 ||
		    linkType == 50 ||
		    linkType == 33)
		{
			linkTypeName = resource.getMessage("SYMBOLIC_LINK");
		}
		else if (linkType == 16)
		{
			linkTypeName = resource.getMessage("JUNCTION_POINT");
		}
		else if (linkType == 49 ||
		         linkType == 34)
		{
			linkTypeName = resource.getMessage("NAMED_PIPE");
		}
		return linkTypeName;
	}

	@SneakyThrows
	private void uploadFileWithRetry(String sFilename, String sUploadPath, String bsEvent,
	                                 boolean bInFileDelta, File checksumFile, String sFileType,
	                                 boolean calculateChecksum, boolean bCompressed, long lFileSize,
	                                 long lFileOffset, String sMailName, String uidl, String subject,
	                                 String sDate, String serverGroup, String serverName,
	                                 String sender, String receiver, String sSize, long lCTime,
	                                 byte bLinkType, String ascType, String sLinkValue,
	                                 byte bPermission, ProgressLogInfo iBackupEvent, String sIxdariaFilename,
	                                 String sTaskType, boolean bHasInputStream, String sCrypto,
	                                 String sIxdariaTempOld)
	{
		int retry = 0;
		long sleep = 60 * 1000;

		while (true)
		{
			if (cancelled)
			{
				throw new InterruptedExpt();
			}
			if (retry > 3)
			{
				String msg =
				  resource.getMessage("BS_RETRY_REUPLOAD_FILE_FAILED", new Integer(retry),
				                      sFilename,
				                      sUploadPath, sFileType);

				throw new FileUploadFailedException(msg);
			}

			if (retry != 0)
			{
				// The wait comes before the attempt it delays, and sleep doubles afterwards, so
				// the retry message always shows the next wait.
				retrySleeper.await(sleep);
				sleep <<= 1;
			}

			try
			{
				uploadFileOnce(sFilename, sUploadPath, bsEvent, bInFileDelta, checksumFile, sFileType,
				               false, bCompressed, lFileSize, lFileOffset, sMailName, uidl,
				               subject, sDate, serverGroup, serverName, sender, receiver, sSize, lCTime,
				               bLinkType, ascType, sLinkValue, bPermission, iBackupEvent, sIxdariaFilename,
				               sTaskType, bHasInputStream ,sCrypto, sIxdariaTempOld);
				return; // successful
			}
			catch (FileNotFoundException e)
			{
				// Rethrown without rolling back stats.
				throw e;
			}
			catch (DefaultExpt e)
			{
				// DefaultExpt ends the upload as if it had succeeded, with no log entry.
				return;
			}
			catch (ChecksumIncorrectException e)
			{
				event.fireLogInfoEvent(resource.getMessage("BS_CHECKSUM_INCORRECT",
				                       localFile.getFilePath()));
				String msg;
				msg = resource.getMessage("BS_RETRY_SENDING_FILE",
				                          new Long(sleep / 1000));

				msg += " (" + localFile.getFilePath() + ")";
				// retry automatically 3 times without logging message until
				// all the retries fail
				if (retry != 3)
				{
					event.fireLogInfoEvent(msg);
				}
				// Takes back the bytes that flushBlock added during the failed pass, so the next
				// pass starts counting from zero again.
				stats.removeSourceTargetBytes(localFile, lastRawReadSize, lastTotalReadSize);
			}
			catch (ReUploadFileExpt e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);

				String msg;
				msg = resource.getMessage("BS_RETRY_SENDING_FILE",
				                          new Long(sleep / 1000));

				msg += " (" + localFile.getFilePath() + ")";
				// retry automatically 3 times without logging message until
				// all the retries fail
				if (retry != 3)
				{
					event.fireLogInfoEvent(msg);
				}

				stats.removeSourceTargetBytes(localFile, lastRawReadSize, lastTotalReadSize);
			}
			catch (FileException e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);
				stats.removeSourceTargetBytes(localFile, lastRawReadSize, lastTotalReadSize);
				// Logged and rolled back like the retried cases, but rethrown to end the upload.
				throw e;
			}
			catch (ReadAheadException e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);

				String msg;
				msg = resource.getMessage("BS_RETRY_SENDING_FILE",
				                          new Long(sleep / 1000));

				msg += " (" + localFile.getFilePath() + ")";
				// retry for 3 times without logging message until all the retries fail
				if (retry != 3)
				{
					event.fireLogInfoEvent(msg);
				}

				stats.removeSourceTargetBytes(localFile, lastRawReadSize, lastTotalReadSize);
			}
			catch (Throwable t)
			{
				String strMsg = FileException.getTraceString(t);
				event.fireLogInfoEvent(strMsg);
				stats.removeSourceTargetBytes(localFile, lastRawReadSize, lastTotalReadSize);

				String errorMessage;
				// The upload path is left out of the message when it is the same as the local file
				// name.
				if (sFilename.equals(sUploadPath))
				{
					errorMessage = new StringBuffer("[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=").append(sFilename).append(" sFileType=").append(sFileType).toString();
				}
				else
				{
					errorMessage = new StringBuffer("[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=").append(sFilename).append(" sUploadPath=").append(sUploadPath).append(" sFileType=").append(sFileType).toString();
				}

				FileUploadFailedException obcFileUploadFailedException = new FileUploadFailedException(errorMessage);
				obcFileUploadFailedException.initCause(t);
				throw obcFileUploadFailedException;
			}

			retry++;
		}
	}

	/**
	 * One full pass over the source. Link entries ("L") and "T" entries send a single metadata
	 * block with no file data. Other types choose a reader, pack its output into
	 * FieldLengthParamList blocks of about transferSize and send each one. The checksum goes on
	 * the last block only. The finally block closes the streams and removes temporary files. A
	 * cancel makes this return without an error, and uploadFileWithRetry then treats the pass as
	 * finished.
	 */
	private void uploadFileOnce(String sFilename, String sUploadPath, String bsEvent,
	                            boolean bInFileDelta, File checksumFile, String sFileType,
	                            boolean calculateChecksum, boolean bCompressed, long lFileSize,
	                            long lFileOffset, String sMailName, String uidl, String subject,
	                            String sDate, String serverGroup, String serverName,
	                            String sender, String receiver, String sSize, long lCTime,
	                            byte bLinkType, String ascType, String sLinkValue,
	                            byte bPermission, ProgressLogInfo iBackupEvent, String sIxdariaFilename,
	                            String sTaskType, boolean bHasInputStream, String sCrypto,
	                            String sIxdariaTempOld)
	throws ReUploadFileExpt, ChecksumIncorrectException, QuotaException, IOException, InterruptedException
	{
		// Resets the flush counters so that stats growth is measured from this pass only.
		lastRawReadSize = 0L;
		lastTotalReadSize = 0L;
		if (cancelled)
		{
			return;
		}
		long seq = 1;

		backupBlock.removeFileBlocks();
		long lTransferSize = transferSize;
		backupBlock.size();

		// For types "D" and "I", the upload size is the length of the local file on disk, not
		// lFileSize. For example, a 4096-byte file passed with lFileSize 10000 announces 4096.
		long lUploadSize = ("D".equals(sFileType) || "I".equals(sFileType)
		                    ?(new File(sFilename)).length():lFileSize);

		byte[] bbuf = new byte[65536];
		int iOverwriteSize = -1;

		if ("L".equals(sFileType))
		{
			new RpcHelper();

			String overwrite;
			// For link entries, the slot that other calls fill with the file type gets "T" when
			// bPermission is 0 and "F" otherwise.
			if (bPermission == 0)
			{
				overwrite = "T";
			}
			else
				overwrite = "F";
			FieldLengthParamList fieldlengthparamlist = new FieldLengthParamList(sUploadPath, sourcePath, lFileOffset, "0", "400", 1L, 0L,
			                                                overwrite, iOverwriteSize, sender, sMailName,
			                                                uidl, subject, sDate, serverGroup, serverName, receiver, sSize, 0L, sFilename,
			                                                bLinkType, ascType, sLinkValue, bPermission, stats.getItemCount(),stats.getItemCountAll(),stats.getTotalBytes(false),stats.getTotalSize(), sCrypto);
			String ascTypeDsp = getLinkTypeName(bLinkType);
			String uploadStart = resource.getMessage(bsEvent);
			String progressMsg = resource.getMessage("BS_GENERAL_MSG", uploadStart,
			                                         new StringBuffer("[").append(ascTypeDsp).append("]").toString());
			String msg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", progressMsg);

			msg = resource.getMessage("BS_GENERAL_MSG", msg, sIxdariaFilename);

			new RpcOptions("info", msg, sTaskType, false);

			event.fireLogInfoEvent(msg);
			event.fireLogUploadEvent(iBackupEvent);
			// The percent is set after the event has already been fired with its old value.
			iBackupEvent.percent = 100;

			// The single metadata block is added, sent and removed, so the shared backupBlock is
			// empty again afterwards.
			backupBlock.addFileBlock(fieldlengthparamlist);
			sendBackupBlock();
			backupBlock.removeFileBlocks();
			stats.countProcessed(localFile);
			return;
		}

		else if ("T".equals(sFileType))
		{
			new RpcHelper();
			// Like the link case, but with offset 0 and the real file type in its slot.
			FieldLengthParamList fieldlengthparamlist = new FieldLengthParamList(sUploadPath, sourcePath, 0L, "0", "400", 1L, 0L,
			                                                sFileType, iOverwriteSize, sender, sMailName,
			                                                uidl, subject, sDate, serverGroup, serverName, receiver, sSize, 0L, sFilename,
			                                                bLinkType, ascType, sLinkValue, bPermission, stats.getItemCount(),stats.getItemCountAll(),stats.getTotalBytes(false),stats.getTotalSize(), sCrypto);

			String ms = resource.getMessage(bsEvent);
			ms = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ms);
			ms = resource.getMessage("BS_GENERAL_MSG", ms, sIxdariaFilename);

			iBackupEvent.percent = 100;

			new RpcOptions("info", ms, sTaskType, false);

			event.fireLogInfoEvent(ms);
			event.fireLogUploadEvent(iBackupEvent);
			backupBlock.addFileBlock(fieldlengthparamlist);
			fieldlengthparamlist.size();

			sendBackupBlock();
			stats.countProcessed(localFile);

			return;
		}

		String filename = sFilename;
		File tmp = null;

		// A mail item is first saved to a temporary message file, which is then uploaded and
		// deleted. Its length replaces both lFileSize and lUploadSize. countFile is called with
		// false before the size change and with true after it, so the statistics follow the new
		// size.
		if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()) && "F".equals(sFileType))
		{
			File tmpdir = new File(backupSet.getWorkingDir()+File.separator+backupSet.getID());
			if (!tmpdir.exists())
			{
				FileUtil.makeDirectories(tmpdir, true);
			}

			if (mapiManager == null)
			{
				throw new QuotaException("MAPIExMessageBackupManager is not created");
			}

			String userdata = new File(sUploadPath).getParent();
			String destPath = tmpdir.getAbsolutePath();
			String userFilename = sessionId + "_" + Integer.toHexString(sequenceCounter.next()) + "_upload";
			mapiManager.initThreadCOM();
			try
			{
				filename = mapiManager.saveToMessage(userdata, sMailName, destPath, userFilename);
			}
			catch (MSExMessageExpt ex)
			{
				String msg = "[BackupRequestTask._uploadFiles] "+resource.getMessage("UNEXPECTED_EXCEPTION")+": "+ex.getMessage()+", "+resource.getMessage("MAIL")+" = \""+ getDisplayPath(localFile) + "\", "+resource.getMessage("DESTINATION")+" = \""+ destPath + File.separator + userFilename+"\"";

				if (!MAPIConstants.SUPPRESS_STG_FILE_ALREADY_EXISTS ||
				    !(ex instanceof MSExMessageExpt.StgFileAlreadyExistsExpt))
				{
					event.fireLogWarnEvent(msg);
				}
				else // Suppress log
				{
					event.fireLogInfoEvent(msg);
				}

				// Skip this email, since no eml file is generated due to failure to save eml file
				return;
			}
			finally
			{
				mapiManager.termThreadCOM();
			}
			tmp = new File(filename);
			lFileSize = tmp.length();
			lUploadSize = lFileSize;
			stats.countFile(localFile, false);
			localFile.setFileSize(lFileSize);
			stats.countFile(localFile, true);
		}

		DataOutputStream dos = null;
		StagingSpooler spooler = StagingSpooler.create(backupSet);
		CheckedReader in;
		String sBlockCrypto;

		// The three readers go with three block crypto codes. The checksum reader uses "0", the
		// compression reader uses "8193", and the set's own stream uses the algorithm of the set's
		// crypto.
		if (calculateChecksum)
		{
			in = new ChecksumInputStream(filename, lFileSize, projectInfo.isForceImpersonation());
			sBlockCrypto = "0";
		}
		else if (bCompressed)
		{
			in = new CheckedCompressionInputStream(filename, lFileSize, projectInfo.isForceImpersonation());
			sBlockCrypto = "8193";
		}
		else
		{
			// Checksum files (C and CD) are never read through the encrypted reader, even when the
			// set uses encryption.
			boolean isEncrypted = backupSet.useEncryptedRAF() && !"C".equals(sFileType) && !"CD".equals(sFileType);

			// With in-file delta and a checksum file, the reader also writes checksums into dos
			// while it feeds the upload, so one read pass both sends the data and makes the
			// checksum file.
			if (bInFileDelta && checksumFile != null)
			{
				iOverwriteSize = backupSet.getInFileDeltaSettings().getDeltaBlockSize();

				DeltaSettings deltaSetting = new DeltaSettings(iOverwriteSize);
				iOverwriteSize = deltaSetting.blockSizeFor(lFileSize);

				File checksumFolder;
				if ((checksumFolder = checksumFile.getParentFile()) != null && !FileUtil.exists(checksumFolder))
				{
					boolean bCreated = FileUtil.makeDirectories(checksumFolder, true);
					if (bCreated == false && FileUtil.exists(checksumFolder) == false )
					{
						String msg = resource.getMessage("DELTA_CHK_ERROR", checksumFolder);
						event.fireLogErrorEvent(msg);
						throw new IOException(msg);
					}
				}

				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checksumFile),65536));
				in = backupSet.getUserInputStream(filename, lFileSize, dos, iOverwriteSize,
				                                  isEncrypted, bHasInputStream,
				                                  vmHost, spooler, sIxdariaTempOld);
			}
			else
			{
				in = backupSet.getUserInputStream(filename, lFileSize,
				                                  isEncrypted, bHasInputStream,
				                                  vmHost, spooler, sIxdariaTempOld);
			}

			if (in == null)
			{
				String msg = resource.getMessage("FAILED_TO_GET_INPUTSTREAM", filename);
				throw new IOException(msg);
			}

			// A non-empty sIxdariaTempOld means the source is chunked, so the total size of the
			// chunks replaces the given size and the statistics are updated with it.
			if (!"".equals(sIxdariaTempOld))
			{
				ChunkedFile chunkedFile = new ChunkedFile(filename, sIxdariaTempOld);
				lFileSize = chunkedFile.getTotalSize();
				lUploadSize = lFileSize;
				stats.countFile(localFile, false);
				localFile.setFileSize(lFileSize);
				stats.countFile(localFile, true);
			}

			if (DebugLog.debugEnabled)
			{
				DebugLog.debug("RequestGenerator","getUserInputStream FileSize "+lFileSize);
			}
			sBlockCrypto = backupSet.getCrypto().getAlgorithm();
			if (DebugLog.debugEnabled)
			{
				event.fireInfoEvent(new StringBuffer("[RequestGenerator] Crypto for ").append(sUploadPath).append(" is ").append(sBlockCrypto).toString());
			}
		}

		try
		{
			FieldLengthParamList fieldlengthparamlist = new FieldLengthParamList(sUploadPath, sourcePath, lFileOffset, sBlockCrypto,
			                                                "400", 1L,
			                                                lUploadSize,
			                                                sFileType, iOverwriteSize, sender, sMailName,
			                                                uidl, subject, sDate, serverGroup, serverName, receiver, sSize, lCTime, sFilename,
			                                                bLinkType, ascType, sLinkValue,   bPermission,
			                                                stats.getItemCount(),
			                                                stats.getItemCountAll(),
			                                                stats.getTotalBytes(false),
			                                                stats.getTotalSize(), sCrypto);
			// counter is the room left in the current request: transferSize minus the size
			// backupBlock reports while it holds no file block.
			long counter = lTransferSize - backupBlock.size();
			int fileBlockSize = 0;
			int availableReadBytes = 65536;
			int percentageDone = 0;

			if (debugEnabled)
			{
				System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][_uploadFiles] sFileType: "+sFileType+", sUploadPath: "+sUploadPath+", lFileSize: "+ lFileSize);
			}

			boolean firstSend = true;

			int iRead;
			// readBlock fills bbuf from offset fileBlockSize, with up to availableReadBytes bytes.
			// A short read therefore adds to the bytes already in the buffer instead of
			// overwriting them.
			while ((iRead = in.readBlock(bbuf, fileBlockSize, availableReadBytes)) != -1)
			{
				if (debugEnabled)
				{
					System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][_uploadFiles] iRead: "+iRead);
				}
				if (cancelled)
				{
					return;
				}
				// A zero-byte read leaves the buffer state as it is and reads again.
				if (iRead == 0)
				{
					continue;
				}

				fileBlockSize += iRead;
				// Example: with counter 200000 and full 65536-byte buffers, the first three
				// buffers are appended and counter drops to 134464, 68928 and 3392. The fourth
				// buffer is not below 3392, so the current list is flushed, and that buffer starts
				// a new list with seq 2.
				if (fileBlockSize < counter)
				{
					if (iRead < availableReadBytes)
					{
						/**
						 * Buffer not yet full, keep reading into the remaining space.
						 */
						availableReadBytes -= iRead;
						continue;
					}

					// Only a full buffer, or one that reaches counter, gets past this point, so
					// chunks are appended in whole 64 KiB pieces except at the limit and at the
					// end.
					fieldlengthparamlist.appendChunk(bbuf, 0 ,  fileBlockSize);
					fieldlengthparamlist.setCompressedSize(in.bytesRead());
					counter -= fileBlockSize;
				}
				else
				{
					// Sends the filled list. The buffered bytes that did not fit go into a fresh
					// list with the next sequence number, and counter is measured again from the
					// now empty backupBlock.
					percentageDone = flushBlock(fieldlengthparamlist, in, iBackupEvent, bsEvent, sUploadPath, sIxdariaFilename, percentageDone, bHasInputStream, firstSend);
					firstSend = false;
					seq++;

					fieldlengthparamlist = new FieldLengthParamList(sUploadPath, sourcePath, lFileOffset, sBlockCrypto,
					                                                "400", seq,
					                                                lUploadSize, sFileType, iOverwriteSize, sender, sMailName,
					                                                uidl, subject, sDate, serverGroup, serverName, receiver, sSize, lCTime, sFilename,
					                                                bLinkType, ascType, sLinkValue,   bPermission,
					                                                stats.getItemCount(),
					                                                stats.getItemCountAll(),
					                                                stats.getTotalBytes(false),
					                                                stats.getTotalSize(), sCrypto);
					fieldlengthparamlist.appendChunk(bbuf, 0 ,  fileBlockSize);
					fieldlengthparamlist.setCompressedSize(in.bytesRead());

					counter = lTransferSize - backupBlock.size();
				}
				// The buffer has been handed on, so the next read starts again at offset 0 with
				// the whole 64 KiB free.
				availableReadBytes = 65536;
				fileBlockSize = 0;
				if (debugEnabled)
				{
					System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][_uploadFiles] RawReadSize="+in.compressedBytes()+", TotalReadSize="+in.bytesRead());
				}
			}

			/** Forced re-upload, as configured by the RetrySendFile property **/
			if (retryCount < maxRetrySendFile)
			{
				retryCount++;
				throw new ReUploadFileExpt();
			}

			long readBytes = in.compressedBytes();

			/** Check for file size consistency for VMware **/
			if ("VMware Virtualization".equals(backupSet.getType()) &&  lFileSize != readBytes)
			{
				String msg = resource.getMessage("BS_UPLOADED_FILE_SIZE_INCORRECT", sUploadPath, new Long(lFileSize), new Long(readBytes));
				event.fireLogErrorEvent(msg);
				String msgUploadSize = resource.getMessage("EXPECTED_SIZE_NOT_EQUAL_UPLOAD_SIZE");
				throw new ReUploadFileExpt(msgUploadSize);
			}

			// Whatever is left in the buffer after the last read is appended here; after a
			// full-buffer append, fileBlockSize is 0 and nothing is added.
			fieldlengthparamlist.appendChunk(bbuf, 0 ,  fileBlockSize);

			fieldlengthparamlist.setCompressedSize(in.bytesRead());

			// The reader's checksum covers the whole pass and is set only on this last list.
			fieldlengthparamlist.setChecksum(in.checksum());

			// firstSend is true only when no block was flushed inside the loop, so a file small
			// enough for one block sends it here with firstSend true.
			flushBlock(fieldlengthparamlist, in, iBackupEvent, bsEvent, sUploadPath, sIxdariaFilename, percentageDone, bHasInputStream, firstSend);

			if (retrySendLastBlock)
			{
				event.fireLogInfoEvent(new StringBuffer("[Debug] retry sending the last block of file \"").append(sIxdariaFilename).append("\"").toString());
				iBackupEvent.message = "[Debug] retry sending the last block";
				event.fireLogUploadEvent(iBackupEvent);
				backupBlock.addFileBlock(fieldlengthparamlist);
				sendBackupBlock();
				backupBlock.removeFileBlocks();
			}

			stats.countProcessed(localFile);
		}
		finally
		{
			// in is closed before dos, the stream it was given to write checksums into.
			if (in != null)
				in.close();

			// The staging file made for this source is removed whether the pass succeeded or not.
			if (spooler != null)
				spooler.removeStagingFile(filename);

			if (dos != null)
				dos.close();

			if (tmp != null && FileUtil.exists(tmp))
			{
				FileUtil.delete(tmp);
			}
		}
	}

	/**
	 * Posts one list and reports progress. The percent is capped at 100 only for input-stream
	 * sources. A progress line and an upload event are fired only when the percent differs from
	 * percentageDone, and the new value is returned for the next call. After the send, stats get
	 * the growth in compressed and total bytes since the last flush. For example, 230000 read with
	 * 100000 already counted adds 130000.
	 */
	private int flushBlock(FieldLengthParamList fieldlengthparamlist,
	                       CheckedReader in,
	                       ProgressLogInfo iBackupEvent,
	                       String bsEvent,
	                       String sUploadPath,
	                       String sIxdariaFilename,
	                       int percentageDone,
	                       boolean bHasInputStream,
	                       boolean firstSend) throws QuotaException
	{
		int tmpPercent = in.percentDone();
		if (bHasInputStream && tmpPercent > 100)
		{
			tmpPercent = 100;
		}

		if (DebugLog.debugEnabled)
		{
			DebugLog.debugFiltered("RequestGenerator", "uploading " + sUploadPath, Integer.toString(tmpPercent));
		}
		if (percentageDone != tmpPercent)
		{
			String upload = resource.getMessage(bsEvent);

			upload = resource.getMessage("BS_GENERAL_PROCESS_SMSG", upload, new Integer(tmpPercent), sIxdariaFilename);
			event.fireLogInfoEvent(upload, firstSend);
		}
		// Add, send and remove keep backupBlock empty between sends. The list is cleared so the
		// caller can reuse the object.
		backupBlock.addFileBlock(fieldlengthparamlist);
		sendBackupBlock();
		backupBlock.removeFileBlocks();
		fieldlengthparamlist.clear();

		long rawRead = in.compressedBytes();
		long totalRead = in.bytesRead();
		long rawReadSize = rawRead - lastRawReadSize;
		long totalReadSize = totalRead - lastTotalReadSize;
		stats.addSourceTargetBytes(localFile, rawReadSize, totalReadSize);
		lastRawReadSize = rawRead;
		lastTotalReadSize = totalRead;

		if (percentageDone != tmpPercent)
		{
			iBackupEvent.percent = tmpPercent;
			event.fireLogUploadEvent(iBackupEvent);
		}

		return (tmpPercent);
	}

	@SneakyThrows
	protected final void sendBackupBlock() throws QuotaException
	{
		// When sending is switched off, the block is treated as sent without any request.
		if (UploadControl.skipSending)
		{
			return;
		}
		// Retries the same block until the waits add up to maxBlockRetryMillis. Waits grow by 60
		// seconds per retry up to 300 seconds: 60, 120, 180, 240, 300, 300 and so on. With the
		// default budget of 1800000 ms, eight waits fill it, so the ninth attempt is the last one.
		long msleep = 60 * 1000;
		long total = 0;

		/**
		 * Use the sequence number of the first file block if there is one
		 **/
		backupBlock.set("SEQ", sequenceCounter.next());
		FieldLengthParamList firstFileBlock;
		if ((firstFileBlock = backupBlock.getFirstFileBlock()) != null)
			backupBlock.set("SEQ", firstFileBlock.getSeq());

		for (int retry = 0; ; retry++)
		{
			// The cancel and budget checks run before every attempt. The budget ReUploadFileExpt
			// is thrown outside the try, so it goes straight to the file-level loop.
			if (cancelled)
			{
				throw new InterruptedExpt();
			}
			else if (total >= maxBlockRetryMillis)
			{
				throw new ReUploadFileExpt();
			}

			if (retry != 0)
			{
				String tryAgainStr = resource.getMessage("BS_RETRY_SENDING_BLOCK", new Long(msleep / 1000));
				tryAgainStr += " (" + localFile.getFullPath() + ")";
				event.fireRetryLogInfoEvent(tryAgainStr);
				BackupLogEvent rbEvent = new BackupLogEvent();
				rbEvent.message = tryAgainStr;
				rbEvent.path = localFile.getFilePath();
				rbEvent.percent = -1;
				event.fireLogBackupEvent(rbEvent);
				retrySleeper.await(msleep);
				total += msleep;
				if (msleep < 300000)
				{
					msleep += 60 * 1000;
				}
			}

			try
			{
				TimeWindowTracker tt = TimeWindowTracker.getInstance();
				long start = System.currentTimeMillis();
				RetryingRequestSender rrs = new RetryingRequestSender(backupBlock);

				InputStream in = rrs.sendRequest();

				// A null reply stream counts as sent, and no reply is parsed.
				if (in == null)
				{
					return;
				}

				try
				{
					long end = System.currentTimeMillis();
					// Records the block size with the send's start and end times.
					tt.record(backupBlock.size(), start, end);

					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					try
					{
						parseReply(br);
					}
					finally
					{
						br.close();
					}
				}
				finally
				{
					if (in != null)
					{
						in.close();
					}
				}
				return;
			}
			catch (IOException e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);
			}
			catch (ReUploadBlockExpt e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);
			}
			catch (FileException e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);

				if (debugEnabled)
					System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][sendBackupBlock]Fail to upload (" + localFile.getFullPath() + ") caused by FileBackupException, reason=" + e.getMessage());

				// A FileException ends the block and goes to the caller unchanged.
				throw e;
			}
			catch (Throwable e)
			{
				String strMsg = FileException.getTraceString(e);
				event.fireLogInfoEvent(strMsg);

				if (debugEnabled)
					System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][sendBackupBlock]Fail to upload (" + localFile.getFullPath() + ") caused by Throwable, reason=" + e.getMessage());

				// Any other failure becomes ReUploadFileExpt with the original as its cause, so
				// the whole file is sent again rather than just this block.
				ReUploadFileExpt rufExp = new ReUploadFileExpt("[BackupRequestTask.sendBackupBlock] Unexpected throwable");
				rufExp.initCause(e);
				throw rufExp;
			}
		}
	}

	/**
	 * Only the first line of the reply decides the outcome, and it must match one of the known
	 * strings exactly. OK and SKIP_OVERWRITE count as success. RETRY asks for the block again, and
	 * CHECKSUM_INCORRECT asks for the file again. The quota, job and user replies fire their stop
	 * or quota events before throwing. Any other line leads to a file re-upload.
	 */
	private void parseReply(BufferedReader in)
	throws JobInterruptedExpt, QuotaExceededExpt, ReUploadBlockExpt, ReUploadFileExpt, ServerStoppedExpt, UserLockedExpt, UserNotExistExpt, UserSuspendedExpt, ChecksumIncorrectException, GroupQuotaExceededException, GroupTotalQuotaExceededException, IOException
	{

		String line = in.readLine();

		/** Analyzing the reply from server **/
		if ("<Reply><OK/></Reply>".equals(line))
		{
			return;
		}

		if (debugEnabled)
			System.out.println(LogUtil.getPrefix()+"[BackupRequestTask][parseReply]" + line);

		if ("<Reply><RETRY/></Reply>".equals(line))
		{
			throw new ReUploadBlockExpt();
		}
		else if ("<Reply><CHECKSUM_INCORRECT/></Reply>".equals(line))
		{
			throw new ChecksumIncorrectException();
		}
		else if ("<Reply><SKIP_OVERWRITE/></Reply>".equals(line))
		{
			// A skipped overwrite counts as success, with only an info message.
			String msg = resource.getMessage("SKIP_OVERWRITE", localFile.getFilePath());
			event.fireLogInfoEvent(msg);
			return;
		}
		else if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String interruptedByQuota = resource.getMessage("BS_QUOTA_EXCEEDED");
			event.fireInterruptedByQuotaEvent(interruptedByQuota);
			event.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");

			throw new QuotaExceededExpt();
		}
		else if ("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String interruptedByQuota = resource.getMessage("BS_GROUP_QUOTA_EXCEEDED");
			event.fireInterruptedByQuotaEvent(interruptedByQuota);
			event.fireQuotaExceededEvent("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>");

			throw new GroupQuotaExceededException();
		}
		else if ("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String interruptedByQuota = resource.getMessage("GROUP_TOTAL_QUOTA_EXCEEDED");
			event.fireInterruptedByQuotaEvent(interruptedByQuota);
			event.fireQuotaExceededEvent("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>");

			throw new GroupTotalQuotaExceededException();
		}
		/* For the case of forced stop */
		else if ("<Reply><JOB_INTERRUPTED/></Reply>".equals(line))
		{
			String msg = resource.getMessage("JOB_INTERRUPTED");
			event.fireStopByJobInterruptedEvent(msg);
			throw new JobInterruptedExpt();
		}
		else if ("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>".equals(line))
		{
			String msg = resource.getMessage("SERVER_STOPPED");
			event.fireStopByServerStoppedEvent(msg);
			throw new ServerStoppedExpt();
		}
		else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
		{
			String msg = resource.getMessage("USER_NOT_EXIST");
			event.fireStopByDeleteUserEvent(msg);
			throw new UserNotExistExpt();
		}
		else if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(line))
		{
			String msg = resource.getMessage("USER_LOCKED");
			event.fireStopByLockUserEvent(msg);
			throw new UserLockedExpt();
		}
		else if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(line))
		{
			String msg = resource.getMessage("USER_SUSPENDED");
			event.fireStopByUserSuspendedEvent(msg);
			throw new UserSuspendedExpt();
		}
		else if (!line.startsWith("<Reply>") && line.indexOf("<ROOT>") < 0)
		{
			while (line != null)
			{
				event.fireLogLocalErrorEvent(line);
				line = in.readLine();
			}
			throw new ReUploadFileExpt();
		}
		else
		{
			// The reason taken from the reply is used; if it is empty, the raw line is logged and
			// carried in the exception instead.
			String sError = BackupSetHandler.getErrorReason(line);
			if ("".equals(sError))
			{
				sError = line;
			}
			event.fireLogLocalInfoEvent(sError);
			throw new ReUploadFileExpt(sError);
		}
	}


	/**
	 * Throws InterruptedExpt once cancel has run; ensureHome calls it before touching the disk.
	 */
	protected final void checkInterrupted() throws QuotaException
	{
		if (cancelled)
			throw new InterruptedExpt();
	}

	public void setOverwrite()
	{
		// The flag is always set; the OVERWRITE field is added only when the task has a block.
		overwrite = true;

		if (backupBlock != null)
		{
			backupBlock.set("OVERWRITE", "Y");
		}
	}

	public String getKey2()
	{
		return fullPath;
	}

	protected final void logError(Object msg)
	{
		event.fireLogErrorEvent(msg);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause, so
	 * callers and static initialisers need no checked handling.
	 */
	private static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe)
		{
			NoClassDefFoundError ncdfe = new NoClassDefFoundError();
			ncdfe.initCause(cnfe);
			throw ncdfe;
		}
	}

	static ThreadGroup getThreadGroup()
	{
		return ( requestThreadGroup);
	}

	/**
	 * Loads this class at the start of a job, so the retry settings are read from the system
	 * properties before the first task runs.
	 */
	public static void init()
	{
	}

	/**
	 * With no registry utility, the privilege counts as enabled; otherwise the utility's result is
	 * returned.
	 */
	public static boolean isBackupPrivilegeEnabled()
	{
		WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();
		if (windowsUtil != null)
		{
			return windowsUtil.enableBackupPrivilege();
		}
		else
		{
			return true;
		}
	}

	/**
	 * Always true off Windows, where nothing is done. On Windows it is false when there is no
	 * registry utility or the set has an empty or null LAN user name or password. The domain is
	 * passed as is, even when empty. A failed impersonation fires a warning, if an event sink was
	 * given, and returns false.
	 */
	public static boolean enableImpersonateUser(BackupSet backupset, BackupSetEvent rbevent)
	{
		if (!Environment.isWindows)
		{
			return true;
		}

		WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();

		if (windowsUtil == null)
		{
			return false;
		}

		String sLanLoginName = backupset.getLanUsername();
		if (sLanLoginName == null || "".equals(sLanLoginName))
		{
			return false;
		}

		String sLanPassword = backupset.getLanPassword();
		if (sLanPassword == null || "".equals(sLanPassword))
		{
			return false;
		}

		String sLanDomain = backupset.getLanDomain();

		try
		{
			windowsUtil.impersonateUser(sLanDomain, sLanLoginName, sLanPassword);
			return true;
		}
		catch (Throwable t)
		{
			if (rbevent != null)
				rbevent.fireWarnEvent(new StringBuffer("[BackupRequestTask.enableImpersonateUser] sLanDomain:").append(sLanDomain).append(" sLanLoginName=").append(sLanLoginName).append(" Error: ").append(t.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Millisecond time when the task was created. Together with the sequence counter, it makes the
	 * names of the temporary mail files.
	 */
	protected String sessionId = Long.toString(System.currentTimeMillis());

	protected final String sourcePath;

	/**
	 * Instance initialisers run before the rest of the constructor body, so resource is ready for
	 * every method.
	 */
	protected final ObcRes resource = ProjectInfo.getResource();
	protected final ProjectInfo projectInfo;
	/**
	 * Volatile so that a cancel from another thread is seen by the read and retry loops.
	 */
	protected volatile boolean cancelled = false;

	/**
	 * Set once in the constructor from the backup set.
	 */
	private long transferSize;
	protected SequenceCounter sequenceCounter;

	protected VMHostBase vmHost = null;
	/**
	 * Counts forced re-uploads over the whole life of the task. It is never reset, so a checksum
	 * upload followed by a file upload share one allowance.
	 */
	private int retryCount = 0;
	/**
	 * Static, so the lock in newBlock is shared by every task.
	 */
	private static final Object constructorLock = new Object();

	/**
	 * These two cache the class objects; the last static block fills them when the class is
	 * initialised.
	 */
	private static Class stringClass;
	private static Class projectInfoClass;
	private static Class[] constructorParamTypes;

	static {
		// Runs after the first static block because static code runs in textual order. It builds
		// the six parameter types for newBlock: four String, int and ProjectInfo.
		Class[] paramTypes = new Class[6];
		paramTypes[0]= (stringClass == null) ? ((stringClass = classForName("java.lang.String"))):stringClass;
		paramTypes[1]= (stringClass == null) ? ((stringClass = classForName("java.lang.String"))):stringClass;
		paramTypes[2]= (stringClass == null) ? ((stringClass = classForName("java.lang.String"))):stringClass;
		paramTypes[3]= (stringClass == null) ? ((stringClass = classForName("java.lang.String"))):stringClass;
		paramTypes[4]= Integer.TYPE;
		paramTypes[5]= (projectInfoClass == null) ? ((projectInfoClass = classForName("com.ixdaria.obc.core.ProjectInfo"))):projectInfoClass;
		constructorParamTypes = paramTypes;
	}

	/**
	 * Indexed by getEventName: a PROCESS key at each even index, followed by its ERROR key.
	 */
	private final static String[] eventNames = {  "BS_NEW_FILE_PROCESS",
	                                              "BS_PROCESS_NEW_FILE_ERROR",
	                                              "BS_UPDATED_FILE_PROCESS",
	                                              "BS_PROCESS_UPDATED_FILE_ERROR",
	                                              "BS_DELETED_FILE_PROCESS",
	                                              "BS_PROCESS_DELETED_FILE_ERROR",
	                                              "BS_COPY_EXIST_FILE_PROCESS",
	                                              "BS_PROCESS_COPY_EXIST_FILE_ERROR",
	                                              "BS_MOVED_FILE_PROCESS",
	                                              "BS_PROCESS_MOVED_FILE_ERROR",
	                                              "BS_NEW_DIR_PROCESS",
	                                              "BS_PROCESS_NEW_DIR_ERROR",
	                                              "BS_DELETED_DIRECTORY_PROCESS",
	                                              "BS_PROCESS_DELETED_DIR_ERROR",
	                                              "BS_UPDATED_PERMISSION_PROCESS",
	                                              "BS_PROCESS_UPDATED_PERMISSION_ERROR",
	                                              "BS_UPDATED_RESOURCE_PROCESS",
	                                              "BS_PROCESS_UPDATED_RESOURCE_ERROR",
	                                              "BS_NEW_LINK_FILE_PROCESS",
	                                              "BS_PROCESS_NEW_LINK_FILE_ERROR",
	                                              "BS_UPDATE_LINK_FILE_PROCESS",
	                                              "BS_PROCESS_UPDATE_LINK_FILE_ERROR",
	                                              "BS_DELETE_LINK_FILE_PROCESS",
	                                              "BS_PROCESS_DELETE_LINK_FILE_ERROR",
	                                              "BS_NEW_MAIL_PROCESS",
	                                              "BS_PROCESS_NEW_MAIL_ERROR",
	                                              "BS_UPDATE_MAIL_PROCESS",
	                                              "BS_PROCESS_UPDATED_MAIL_ERROR",
	                                              "BS_DELETED_MAIL_PROCESS",
	                                              "BS_PROCESS_DELETED_MAIL_ERROR",
	                                              "BS_UPDATED_MAIL_PROPERTY_PROCESS",
	                                              "BS_PROCESS_UPDATED_MAIL_PROPERTY_ERROR",
	                                              "BS_PROPERTIES_UPDATED_ITEM_PROCESS",
	                                              "BS_PROCESS_PROPERTIES_UPDATED_ITEM_ERROR"
	                                            };

	/**
	 * Makes sure the backup set's working folder, which holds the temporary delta, checksum and
	 * mail files, is there before an upload; a cancelled task stops here.
	 */
	protected final void ensureHome() throws QuotaException, FileNotFoundException
	{
		// A cancelled task stops here. A folder that is missing and cannot be created gives
		// FileNotFoundException with its path.
		checkInterrupted();
		File home = new File(backupSet.getWorkingDir()+File.separator+backupSet.getID());
		if (!home.isDirectory() && !home.mkdirs())
			throw new FileNotFoundException(home.getPath());
	}
}
