/*
 * Base for tasks that upload one local file's data to cloud storage through CloudBackupFileOps.
 * localFile opens a checked input stream over the source, after exporting a mail message first for
 * MAPI sets and optionally copying delta data to a file. It then builds a record for the upload
 * and passes both to uploadFileData. uploadFile and uploadDelta do the same for a file that
 * already exists on disk. uploadFileData writes under the "Current" job and updates upload
 * statistics, directly for small files or through a background CloudBackupStatUpdater for large
 * ones. cancel forwards to the superclass and, when one is set, to the cloud operations object.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.io.CheckedCompressionInputStream;
import com.ixdaria.afc.io.CheckedReader;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.DeltaSettings;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CloudBackupFileTask extends BackupFileTask
{
	/**
	 * Only cancel checks this for null; the upload methods call it directly, so it must be set
	 * before any of them runs.
	 */
	protected CloudBackupFileOps cloudFileOps = null;
	/**
	 * Passed as the transfer options argument of every writeBackupData call here and of the
	 * updatePermission call in UpdatePermissionTask.
	 */
	protected FileSummaryCalculator cloudTransferOptions = new FileSummaryCalculator();

	public CloudBackupFileTask(final RequestGenerator requestGenerator, final BackupFileLocal localFile, 
							   final CloudBackupFileOps cloudFileOps, final SequenceCounter sequenceCounter)
	{
		// Short form with no MAPI manager and no VM host.
		this(requestGenerator, localFile, cloudFileOps, null, sequenceCounter, null);
	}

	public CloudBackupFileTask(final RequestGenerator requestGenerator, final BackupFileLocal localFile,
			final CloudBackupFileOps cloudFileOps, final MAPIExMessageBackupManager mapiManager, final SequenceCounter sequenceCounter, VMHostBase vmHost)
	{
		super(requestGenerator, localFile, null, sequenceCounter, null, mapiManager, vmHost);
		this.cloudFileOps = cloudFileOps;
	}

	public void cancel()
	{
		super.cancel();
		if(cloudFileOps != null){
		    this.cloudFileOps.cancel();
		}
	}

	protected final void localFile(File deltaFile, ErrorDetail error, boolean isProgressCalculationEnabled) throws QuotaException, IOException, InterruptedException
	{
		// Read once and passed to whichever getUserInputStream overload is chosen below.
		boolean blockCipher = backupSet.useEncryptedRAF();
		CheckedReader in = null;
		DataOutputStream deltaOut = null;
		File tmpFile = null;
		try
		{
			String filePath = localFile.getFilePath();
			long fileSize = localFile.getFileSize();
			// Stays -1 when no delta file is requested, and that value is stored on the upload
			// record by setDeltaBlockSize.
			int blockSize = -1;

			// trigger mail export
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				// Messages are exported into a folder named by the set's ID inside its working
				// directory.
				File dir = new File(backupSet.getWorkingDir() + File.separator + backupSet.getID());
				if (!dir.exists())
				{
					FileUtil.makeDirectories(dir, true);
				}

				// Checked after the folder is created, so the folder can exist even when this
				// throws.
				if (mapiManager == null)
				{
					throw new QuotaException("MAPIExMessageBackupManager is not created");
				}

				String folderPath = new File(localFile.getFullPath()).getParent();
				String destPath = dir.getAbsolutePath();
				// Prefix for the exported message, made distinct per call by the sequence number
				String saveToMessageExMailIdPrefix = sessionId + Integer.toHexString(sequenceCounter.next()) + "_upload";
				// initThreadCOM is paired with termThreadCOM in the finally block, so COM is
				// released on this thread even when the export throws.
				mapiManager.initThreadCOM();
				try
				{
					filePath = mapiManager.saveToMessage(folderPath, localFile.getExMailId(), destPath, saveToMessageExMailIdPrefix);
				}
				catch (MSExMessageExpt e)
				{
					// An export failure is logged as a warning and the method returns, so the mail
					// is skipped without an upload; tmpFile is still null, so the outer finally
					// deletes nothing.
					String s = e.getMessage();
					s = "[BackupRequestTask.backupFile] " + resource.getMessage("UNEXPECTED_EXCEPTION") + ": " + s + ", "
							                                + resource.getMessage("MAIL") + " = \"" + getDisplayPath(localFile) + "\", "
							                                + resource.getMessage("DESTINATION") + " = \"" + destPath + "\"";
					event.fireLogWarnEvent(s);
					return; // Skip
				}
				finally
				{
					mapiManager.termThreadCOM();
				}

				// The file is counted once with its original size and once more after its size is
				// replaced by the length of the exported message.
				stats.countFile(localFile, false);
				// Keeping the exported message here lets the outer finally delete it after the
				// upload, whether or not the upload succeeds.
				tmpFile = new File(filePath);
				fileSize = tmpFile.length();
				localFile.setFileSize(fileSize);
				stats.countFile(localFile, true);
			}
			if (deltaFile != null) // Also write delta data to deltaFile
			{
				// The block size depends on the file size through blockSizeFor, using the set's
				// configured delta block size option.
				int opt = backupSet.getInFileDeltaSettings().getDeltaBlockSize();
				DeltaSettings settings = new DeltaSettings(opt);
				blockSize = settings.blockSizeFor(localFile.getFileSize());

				File fileDir = deltaFile.getParentFile();
				if (fileDir != null && !fileDir.exists())
				{
					FileUtil.makeDirectories(fileDir, true);
				}
				// Buffered with 65536 bytes; the stream is handed to getUserInputStream, which
				// gets the delta output along with the block size.
				deltaOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(deltaFile), 65536));

				in = backupSet.getUserInputStream(filePath, fileSize, deltaOut, blockSize, blockCipher, isProgressCalculationEnabled, vmHost, null, localFile.getRanges());
			}
			else
			{
				in = backupSet.getUserInputStream(filePath, fileSize, blockCipher, isProgressCalculationEnabled, vmHost, null, localFile.getRanges());
			}
			// A missing stream becomes an IOException carrying the resource message, so the caller
			// sees a failure rather than an empty upload.
			if (in == null)
			{
				String s = resource.getMessage("FAILED_TO_GET_INPUTSTREAM", filePath);
				throw new IOException(s);
			}
			String crypto = backupSet.getCrypto().getName();
			// The record built from localFile carries the job, crypto name and delta block size
			// used for this upload.
			BackupFileLocal loc = new BackupFileLocal(localFile);
			loc.setBackupJob(sourcePath);
			loc.setCrypto(crypto);
			loc.setInBackupJob("Current");
			loc.setDeltaBlockSize(blockSize);
			if (DebugLog.debugEnabled)
			{
				event.fireInfoEvent("[BackupRequestTask.Cloud.backupFile] Crypto for " + loc.getFullPath() + " is " + crypto);
			}
			loc.setFullBackupJob(sourcePath);

			uploadFileData(loc.getFullPath(), loc, in, error);
			if (cancelled)
			{
				return;
			}
		}
		finally
		{
			// The input is closed before the delta output it was given, and the exported mail file
			// is deleted last.
			if (in != null)
			{
				in.close();
			}
			if (deltaOut != null)
			{
				deltaOut.close();
			}
			if (tmpFile != null)
			{
				if (FileUtil.exists(tmpFile))
				{
					FileUtil.delete(tmpFile);
				}
			}
		}
	}

	protected final void uploadFile(final String path, File file, String type, ErrorDetail error, String action, String parentJob) throws IOException
	{
		// Only the actions "new" and "upd" add uploaded bytes; this happens before the cancel
		// check, so a cancelled task still counts them.
		if ("new".equals(action))
		{
			stats.addUploadedBytes(FileUploadType.NEW_FILE, file.length());
		}
		else if("upd".equals(action))
		{
			stats.addUploadedBytes(FileUploadType.UPDATE_FILE, file.length());
		}
		if (cancelled)
		{
			return;
		}
		String backupId = "Current";
		// Opened before the try, so if construction fails there is nothing for the finally block
		// to close.
		CheckedReader inSrc = new CheckedCompressionInputStream(file.getAbsolutePath(), file.length(), false);
		try
		{

			long fileSize = file.length();
			String sSize = Long.toString(fileSize);
			String tmpPermission = "8193";

			// A parentJob of "-1" means the current source path is used as the parent job.
			if ("-1".equals(parentJob))
			{
				parentJob = sourcePath;
			}
			String modTime = Long.toString(file.lastModified());
			BackupFileLocal loc = new BackupFileLocal(type, sourcePath, path, modTime, 0L, tmpPermission, false, "400", file.length(), fileSize, backupId, -1, -1, parentJob, "", "", "", "", "", "", "", "", sSize, "", "", file.getAbsolutePath(), "");
			loc.setType(type);
			// Uses the same Integer.MAX_VALUE block sequence that uploadDelta gives block data.
			loc.setBlockSeq(Integer.MAX_VALUE);
			uploadFileData(path, loc, inSrc, error);
			// Type "C" resets the delta count for the path and any other type increments it; this
			// runs even when uploadFileData returned early on cancellation.
			if ("C".equals(type))
			{
				cloudFileOps.resetNumDeltaMade(backupId, path);
			}
			else
			{
				cloudFileOps.incNumDeltaMade(backupId, path);
			}
		}
		finally
		{
			inSrc.close();
		}
	}

	protected final void uploadDelta(File src, String lastKey, File deltaFile) throws IOException, InterruptedException
	{
		if (cancelled)
		{
			return;
		}
		CheckedReader inSrc = null;

		long fileSize = src.length();
		int opt = backupSet.getInFileDeltaSettings().getDeltaBlockSize();
		boolean usePasswordEncryptedRAF = backupSet.useEncryptedRAF();

		String fileName = getDisplayPath(localFile);
		String msg = resource.getMessage("DELTA");
		ErrorDetail error = new ErrorDetail("upd", "[" + msg + "]", fileName, "", 0);

		DeltaSettings settings = new DeltaSettings(opt);
		// Analysis runs on the source file before the stream is opened.
		settings.analyze(src);

		// Only the parent folder of deltaFile is created here; the file itself is not written by
		// this method.
		File fileDir = deltaFile.getParentFile();
		if (fileDir != null && !fileDir.exists())
		{
			FileUtil.makeDirectories(fileDir, true);
		}

		String targetPath = src.getAbsolutePath();
		String path = localFile.getFullPath();
		String backupId = "Current";
		String fullJob = localFile.getFullBackupJob();

		// File backup sets on this platform read the source through a plain FileInputStream
		if (MacDiskUtil.isMac && "FILE".equals(backupSet.getType()))
		{
			FileInputStream fileIn = new FileInputStream(targetPath);
			// On that path the stream is built from the open FileInputStream with a null output
			// and a block size of 0.
			inSrc = backupSet.getUserInputStream(fileIn, src.length(), null, 0, usePasswordEncryptedRAF);
		}
		else
		{
			inSrc = backupSet.getUserInputStream(targetPath, fileSize, usePasswordEncryptedRAF, false, vmHost, null, "");
		}
		try
		{
			String crypto = backupSet.getCrypto().getName();
			// lastKey takes the first constructor slot, the one uploadFile fills with the type,
			// and the checksum is taken from the stream before any data is read.
			BackupFileLocal loc = new BackupFileLocal(lastKey, sourcePath, path, localFile.getLastModified(), inSrc.checksum(), crypto, false, "400", fileSize, fileSize, backupId, -1, -1, fullJob, localFile.getExMailId(), localFile.getExMailFrom(), localFile.getExMailTo(), localFile.getExMailSubject(), localFile.getExMailRecievedDate(), localFile.getExMailSentDate(), localFile.getFilePermission(), localFile.getExtType(), localFile.getActualOrgFileSize(), localFile.getEncryptKey(), localFile.getDisplayName(), path, localFile.getFileSystemObjectType(), localFile.getFileSystemObjectTargetPath(), localFile.getFileSystemObjectTargetCanonicalPath(), localFile.getFileSystemObjectTargetType(), localFile.getRanges());

			// Block data gets Integer.MAX_VALUE as its block sequence; all other data gets -1.
			if (localFile.isBlockData())
			{
				loc.setBlockSeq(Integer.MAX_VALUE);
			}
			else
			{
				loc.setBlockSeq(-1);
			}

			uploadFileData(path, loc, inSrc, error);
		}
		finally
		{
			inSrc.close();
		}
	}

	protected final void backupFileSystemObject(ErrorDetail error, String fileTag) throws IOException
	{
		if (cancelled)
		{
			return;
		}
		// Only metadata is written: writeBackupData gets a null stream, and the record is marked
		// completed with no delta count or block size.
		BackupFileLocal loc = new BackupFileLocal(localFile);
		loc.setBackupJob(sourcePath);
		loc.setInBackupJob("Current");
		loc.setNumOfDeltaMade(-1);
		loc.setDeltaBlockSize(-1);
		loc.setFullBackupJob(sourcePath);

		loc.setCompleted(true);

		if (loc.isFileSystemObject())
		{
			String fsoType = BackupFileTask.getEventName(loc.getFileSystemObjectType());
			resource.getMessage("BS_GENERAL_MSG", fileTag, "[" + fsoType + "]");
			// A target type of 0 gives type "T"; any other target type gives "F".
			loc.setType(loc.getFileSystemObjectTargetType() == 0 ? "T" : "F");
		}

		String path = loc.getFullPath();
		error.message = getDisplayPath(loc);
		cloudFileOps.writeBackupData("Current", path, loc, null, sourcePath, loc.getType(), error, cloudTransferOptions);
		stats.countProcessed(loc);
	}

	private void uploadFileData(String path, BackupFileLocal source, CheckedReader in, ErrorDetail error) throws IOException
	{
		if (cancelled)
		{
			return;
		}
		// Each upload gets a fresh key built from the source path and this record, and its row ID
		// is cleared.
		source.setKey(new BackupFileKey<>(sourcePath, source));
		source.setRowID(null);

		// The threshold is 5,242,880 bytes. A 4,000,000-byte file updates statistics once, after
		// the write; a 6,000,000-byte file is tracked while it uploads.
		if (source.getFileSize() < 5 * 1024 * 1024L) // small file
		{
			cloudFileOps.writeBackupData("Current", path, source, in, sourcePath, source.getType(), error, cloudTransferOptions);
			stats.addSourceTargetBytes(source, in.compressedBytes(), in.bytesRead());
			stats.countProcessed(source);
		}
		else
		{
			// The updater runs in BackupFileTask's thread group, on a thread named
			// "[CloudBackupStatUpdater]" followed by the path.
			CloudBackupStatUpdater m = new CloudBackupStatUpdater(in, stats, localFile);
			Thread t = new Thread(BackupFileTask.getThreadGroup(), m, new StringBuffer("[CloudBackupStatUpdater]").append(path).toString());
			t.start();
			try
			{	
				cloudFileOps.writeBackupData("Current", path, source, in, sourcePath, source.getType(), error, cloudTransferOptions);
			}
			finally
			{
				// Stopping in finally ends the updater thread even when writeBackupData throws.
				m.stop();
			}
		}
	}

	public final void setOverwrite()
	{
		// The flag is always set; the OVERWRITE entry is added only when a backup block already
		// exists.
		overwrite = true;
		if (backupBlock != null)
		{
			backupBlock.set("OVERWRITE", "Y");
		}
	}
}
