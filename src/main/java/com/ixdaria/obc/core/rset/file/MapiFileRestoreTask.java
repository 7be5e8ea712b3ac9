/*
 * Restores one MAPI mail file set by driving the backup manager, computing the target folder path
 * once in the constructor and reusing it everywhere else. For the original location the manager
 * supplies the path. Otherwise the trailing components of the item's display path are appended to
 * the chosen location. The base class's restore steps call these hooks: restoreDirs creates
 * missing folders, restoreFile skips a message already present or downloads its deltas, and
 * postRestore queues follow-up work. Checked MAPI failures leave the unchecked hooks through
 * rethrowUnchecked.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.RestoreException;
import com.alrero.backup.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class MapiFileRestoreTask extends RestoreFileSet
{
	/**
	 * Set once in the constructor; folder checks, folder creation, the message-exists test and the
	 * post-restore task all use it.
	 */
	private String restorePath;
	private MAPIExMessageBackupManager backupManager;

	public MapiFileRestoreTask(RestoreOption paramRestoreOption, DownloadFileSet paramDownloadFileSet, File paramFile, String paramString, MAPIExMessageBackupManager paramMAPIExMessageBackupManager)
	{
		super(paramRestoreOption, paramDownloadFileSet, paramFile, paramString);
		this.backupManager = paramMAPIExMessageBackupManager;

		RestoreLocation localRestoreLocation = this.option.getRestoreLocation();
		if (localRestoreLocation.isOriginal())
		{
			this.restorePath = this.backupManager.getRestorePath(this.fileSet.getName(), this.fileSet.getExtType());
		}
		else
		{

			String str1 = computeDisplayPath(this.fileSet.getName());

			String[] arrayOfString1 = StringUtil.split(str1, "\\");

			String str2 = localRestoreLocation.getName();
			String[] arrayOfString2 = StringUtil.split(str2, "\\");

			// The chosen location replaces as many leading display-path components as it has
			// itself. For example, display path A\B\C\D with location X\Y runs i over 2..3, giving
			// X\Y\C\D. A location with at least as many components as the display path is used
			// unchanged.
			for (int i = arrayOfString2.length; i < arrayOfString1.length; i++)
			{
				str2 = str2 + "\\";
				str2 = str2 + arrayOfString1[i];
			}
			this.restorePath = this.backupManager.getRestorePath(str2, this.fileSet.getExtType());
		}
	}

	protected final void preRestore()
	{
		super.preRestore();
	}

	protected final void createDir(RestoreFile paramRestoreFile)
	{
		try
		{
			// Store, server and user level sets create nothing here.
			if ((this.fileSet.getExtType().equals("PRIVATE_STORE_TYPE")) || (this.fileSet.getExtType().equals("PUBLIC_STORE_TYPE")) || (this.fileSet.getExtType().equals("SERVER_TYPE")) || (this.fileSet.getExtType().equals("USER_TYPE")))
			{
				return;
			}

			if (MAPIExMessageBackupManager.isPublicFolder(paramRestoreFile.getFullPath(), true))
			{
				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[mkdirs] " + paramRestoreFile.getFullPath() + "is public folder");
				}

				// The folder's properties travel in the file-permission string and are parsed into
				// the node before the node is used.
				MAPINodes.PublicFolderNode localPublicFolderNode = new MAPINodes.PublicFolderNode(SystemInfo.getLocalHostName(), paramRestoreFile.getFullPath(), paramRestoreFile.getType(), null, 0L, paramRestoreFile.getDisplayName(), 0, null);

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[mkdirs] PublicFolderNode. parse" + paramRestoreFile.getFilePermission());
				}
				localPublicFolderNode.parsePropertiesString(paramRestoreFile.getFilePermission());

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[mkdirs] createPublicFolder ");
				}
				// The folder is created first, and its security descriptor is applied afterwards
				// to the same node.
				this.backupManager.createPublicFolder(localPublicFolderNode);

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[mkdirs] setPublicFolderSecurityDescriptor ");
				}
				this.backupManager.setPublicFolderSecurityDescriptor(localPublicFolderNode);
				return;
			}

			String str = this.restorePath;
			if (MAPIExMessageBackupManager.DEBUG)
			{
				System.out.println("[mkdirs] sRestorePath " + str);
			}

			// Every other folder type is created at the task's restorePath rather than at the
			// given file's path.
			this.backupManager.mkdirs(str, this.fileSet.getExtType());
		}
		catch (MSExMessageExpt.DatabaseNotActiveExpt localDatabaseNotActiveExpt)
		{
			// Known MAPI states become localized IOExceptions, and any other failure is wrapped
			// with its cause kept.
			throw rethrowUnchecked(new IOException("[RestoreMapi.mkdir] " + this.option.resource.getMessage("DATABASE_NOT_ACTIVE", paramRestoreFile.getFullPath(), SystemInfo.getLocalHostName())));
		}
		catch (MSExMessageExpt.PublicFolderNotActiveExpt localPublicFolderNotActiveExpt)
		{
			throw rethrowUnchecked(new IOException("[RestoreMapi.mkdir] " + this.option.resource.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", paramRestoreFile.getFullPath(), SystemInfo.getLocalHostName())));
		}
		catch (Throwable localThrowable)
		{
			IOException localIOException = new IOException("[RestoreMapi.mkdir] Unexpected error");
			localIOException.initCause(localThrowable);
			throw rethrowUnchecked(localIOException);
		}
	}

	private boolean restoreByType()
	{
		try
		{
			String str1 = this.restorePath;
			// The parent folder is everything before the last File.separator. restorePath must
			// contain one, because otherwise substring(0, -1) throws.
			String str2 = str1.substring(0, str1.lastIndexOf(File.separator));
			return this.backupManager.isMessageExist(str2, this.fileSet.getMailID());
		}
		catch (MSExMessageExpt localMSExMessageExpt)
		{
			// User-not-found and server-not-found propagate as they are, and every other MAPI
			// error is wrapped in an IOException.
			if (!((localMSExMessageExpt instanceof MSExMessageExpt.UserNotFoundExpt)) && !((localMSExMessageExpt instanceof MSExMessageExpt.ServerNotFoundExpt)))
			{
				IOException localIOException = new IOException("[RestoreMAPI.isFileExist] " + localMSExMessageExpt.getMessage());
				localIOException.initCause(localMSExMessageExpt);
				throw rethrowUnchecked(localIOException);
			}
			throw rethrowUnchecked(localMSExMessageExpt);
		}
	}

	protected final boolean dirExists(RestoreFile paramRestoreFile)
	{
		try
		{
			boolean bool = this.backupManager.isDAGType();
			if (bool)
			{
				// On a DAG setup, a public folder whose recorded server is not this host is
				// reported as not active instead of being checked.
				if (MAPIExMessageBackupManager.isPublicFolder(paramRestoreFile.getFullPath(), true))
				{
					MAPINodes.PublicFolderNode localPublicFolderNode = new MAPINodes.PublicFolderNode(SystemInfo.getLocalHostName(), paramRestoreFile.getFullPath(), paramRestoreFile.getType(), null, 0L, paramRestoreFile.getDisplayName(), 0, null);

					localPublicFolderNode.parsePropertiesString(paramRestoreFile.getFilePermission());

					if (!SystemInfo.getLocalHostName().equals(localPublicFolderNode.getServerName()))
					{
						throw new MSExMessageExpt.PublicFolderNotActiveExpt(this.option.resource.getMessage(localPublicFolderNode.getDisplayName()));
					}
				}
			}
			// Existence is tested on the task's restorePath, not on the given file's path.
			return this.backupManager.isFolderExist(this.restorePath);
		}
		catch (MSExMessageExpt localMSExMessageExpt)
		{
			// Four MAPI error types pass through unwrapped so callers can tell them apart, and the
			// rest are wrapped.
			if ((!(localMSExMessageExpt instanceof MSExMessageExpt.UserNotFoundExpt)) && (!(localMSExMessageExpt instanceof MSExMessageExpt.ServerNotFoundExpt)) && (!(localMSExMessageExpt instanceof MSExMessageExpt.DatabaseNotActiveExpt)) && (!(localMSExMessageExpt instanceof MSExMessageExpt.PublicFolderNotActiveExpt)))
			{
				IOException localIOException = new IOException("[RestoreMAPI.isFolderExist] " + localMSExMessageExpt.getMessage());
				localIOException.initCause(localMSExMessageExpt);
				throw rethrowUnchecked(localIOException);
			}
			throw rethrowUnchecked(localMSExMessageExpt);
		}
	}

	public final String getSourceName()
	{
		return getLocalPath();
	}

	public final String getLocalPath()
	{
		return computeDisplayPath(this.restorePath);
	}

	private String computeDisplayPath(String paramString)
	{
		// Only an empty target path makes MAPINodes build the display path. Any other target path
		// is returned as it is.
		if ("".equals(this.fileSet.getFileSystemObjectTargetPath()))
		{
			if ("T".equals(paramString))
			{
				return MAPINodes.getDisplayPath(paramString, this.option.restoreSet.getVersion(), this.backupManager);
			}
			return MAPINodes.getDisplayPath(paramString, this.fileSet.getMailSubject(), this.option.restoreSet.getVersion(), this.backupManager);
		}
		return this.fileSet.getFileSystemObjectTargetPath();
	}

	protected final void restoreFile() throws RestoreException, InterruptedException
	{
		// A message whose mail ID already exists in the parent folder is only reported, and none
		// of its deltas are downloaded.
		if (restoreByType())
		{
			String str = this.option.resource.getMessage("MAIL_SAME_MAIL_MSG", getLocalPath());
			this.option.statusListener.fireFileStarted(str);
			this.option.statusListener.fireMessage(str, "", -1);
		}
		else
		{
			restoreDeltas();
		}
	}

	protected final void postRestore()
	{
		try
		{
			// Work after the restore is handed to the shared task queue rather than run on this
			// thread. Only failures of construction or submission are caught here.
			PostRestoreMailTask localPostRestoreMailTask = new PostRestoreMailTask(this.option, this.fileSet, this.name, this.localFile, this.backupManager, this.restorePath);

			this.option.taskQueue.submit(localPostRestoreMailTask, "[PostRestoreMailTask] " + this.name);
		}
		catch (Throwable localThrowable)
		{
			IOException localIOException = new IOException("[RestoreMail.postRestore] Unexpected error. " + localThrowable.getMessage());
			localIOException.initCause(localThrowable);
			throw rethrowUnchecked(localIOException);
		}
	}

	protected final void restoreDirs() throws RestoreException
	{
		// Folders are handled only by the set marked as the start directory.
		if (!this.fileSet.isStartDir())
		{
			return;
		}

		ArrayList localArrayList = this.fileSet.getDownloadList();
		Iterator localIterator = localArrayList.iterator();
		while (localIterator.hasNext())
		{
			// The stop flag is checked before each entry, so an interrupt ends the loop with a
			// RestoreException.
			if (this.option.isStopRequested())
			{
				throw new RestoreException(this.option.resource.getMessage("USER_INTERRUPTED"));
			}

			RestoreFile localRestoreFile = (RestoreFile)localIterator.next();

			if (!dirExists(localRestoreFile))
			{
				String str = this.option.resource.getMessage("RESTORE_MGR_CREATE_DIR", getLocalPath());
				this.option.statusListener.fireFileStarted(str);
				this.option.statusListener.fireMessage(str, "", -1);

				createDir(localRestoreFile);
			}
			else
			{
				// An existing ordinary folder is left alone. An existing public folder only gets
				// its security descriptor applied again.
				if (!MAPIExMessageBackupManager.isPublicFolder(localRestoreFile.getFullPath(), true))
				{
					continue;
				}

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[restoreDir] " + localRestoreFile.getFullPath() + "is public folder");
				}
				MAPINodes.PublicFolderNode localPublicFolderNode = new MAPINodes.PublicFolderNode(SystemInfo.getLocalHostName(), localRestoreFile.getFullPath(), localRestoreFile.getType(), null, 0L, localRestoreFile.getDisplayName(), 0, null);

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[restoreDir] PublicFolderNode. parse" + localRestoreFile.getFilePermission());
				}
				localPublicFolderNode.parsePropertiesString(localRestoreFile.getFilePermission());

				if (MAPIExMessageBackupManager.DEBUG)
				{
					System.out.println("[restoreDir] setPublicFolderSecurityDescriptor ");
				}
				this.backupManager.setPublicFolderSecurityDescriptor(localPublicFolderNode);
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable) throws T
	{
		// T is inferred as RuntimeException at each call site, and the erased cast lets the actual
		// checked throwable escape. The return type only lets callers write "throw
		// rethrowUnchecked(...)" so the compiler sees the path end.
		throw (T)paramThrowable;
	}
}
