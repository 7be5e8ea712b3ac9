/*
 * Runs after a file or folder has been restored, to finish it in two steps: it reapplies the
 * permission string stored for the item, and, for a folder with a BlockDB, it deletes the
 * destination entries listed in that table so the restore mirrors the backup. The permission step
 * parses an OS-tagged string and hands the parsed values to a Windows, Unix or Mac utility,
 * changing the file only when the current values differ from the stored ones. The deletion step
 * walks each listed entry depth first, and asks the user about each item unless a yes-to-all or
 * no-to-all answer is already stored on the shared RestoreOption. Any answer of that kind carries
 * over to later items that use the same RestoreOption. Through conflictsWith, other restore jobs
 * whose key is the same file, or a path inside this folder, are kept from running alongside it;
 * cleanup drops the BlockDB table.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.io.EfsOutputStream;
import com.ixdaria.afc.util.CleanableConflictTask;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FilePermissionInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.Environment;
import com.alrero.backup.LineCommandUtil;
import com.alrero.backup.RestoreException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class PostRestoreFileTask implements CleanableConflictTask, RestoreFileConstants
{
	/**
	 * Shared restore state: options, listeners, messages, the stop flag and the remembered delete
	 * answers that deleteForSync reads and writes.
	 */
	protected final RestoreOption context;

	/**
	 * The restored item; it supplies the stored permission, its name and whether it is a file or a
	 * directory.
	 */
	protected DownloadFileSet fileSet;

	/**
	 * Key of this task, compared by conflictsWith and returned by getKey2.
	 */
	protected String restorePath;

	/**
	 * Restored location on disk; the extra entry keys in blockDB are resolved against it.
	 */
	protected File destDir;

	/**
	 * Table of extra entries to delete for sync; it may be null, which skips both the deletion and
	 * the table removal.
	 */
	private BlockDB blockDB;

	public PostRestoreFileTask(RestoreOption context, DownloadFileSet fileSet, String restorePath, File destDir, BlockDB blockDB)
	{
		this.context = context;
		this.fileSet = fileSet;
		this.restorePath = restorePath;
		this.destDir = destDir;
		this.blockDB = blockDB;
	}

	/**
	 * Gate for creating this task: Exchange MAPI sets, start directories, empty download lists and
	 * unselected items are rejected, and only the first download entry is checked for selection.
	 */
	public static boolean isRestorable(RestoreOption context, DownloadFileSet fileSet)
	{
		// skip Microsoft Exchange Mail (MAPI) backup sets
		if ("Microsoft Exchange Mail (MAPI)".equals(context.backupSetInfo.getType()))
		{
			return false;
		}

		// skip it if it's start dir
		if (fileSet.isStartDir())
		{
			return false;
		}

		// skip it if the download file list is empty
		ArrayList downloadList = fileSet.getDownloadList();
		if (downloadList.isEmpty())
		{
			return false;
		}

		// skip it if the file is not selected
		RestoreFile item = (RestoreFile)downloadList.get(0);
		if (!context.restoreSet.isSelected(item))
		{
			return false;
		}

		return true;
	}

	public boolean conflictsWith(JobDescriptor job)
	{
		// Only restore, post-restore and merge-delta jobs can conflict; any other job type never
		// blocks this one.
		if (!(job instanceof FileRestorer) && !(job instanceof PostRestoreFileTask) && !(job instanceof MergeDeltaTask))
		{
			return false;
		}
		ConflictAwareTask task = (ConflictAwareTask)job;
		String path = task.getKey2();
		// A single file conflicts only with a job that has exactly the same key.
		if (fileSet.isFile())
		{
			return restorePath.equals(path);
		}
		else
		{
			String childPath, parentPath;
			// Walks up the ancestors of the other job's key; finding restorePath among them means
			// that job works inside this folder, e.g. restorePath "/a" and key "/a/b" give parent
			// "/a" and a conflict.
			for (childPath = path, parentPath = FileUtil.getParentPath(childPath); parentPath != null; childPath = parentPath, parentPath = FileUtil.getParentPath(childPath))
			{
				if (parentPath.equals(restorePath))
				{
					return true;
				}
				// Stops the walk once an ancestor no longer starts with restorePath, or is shorter
				// than the path it came from.
				if (!parentPath.startsWith(restorePath) || parentPath.length() < childPath.length())
				{
					break;
				}
			}
			return false;
		}
	}

	public final void cleanup()
	{
		// remove bdb for deleting extra selected files for sync
		try
		{
			// lets the handler below compile: deleteTable throws it without declaring it
			if (false)
			{
				throw (BdbException) null;
			}
			// Without a table there is nothing to drop; a failure only logs a warning, so the task
			// still ends normally.
			if (blockDB != null)
			{
				blockDB.deleteTable();
			}
		}
		catch (BdbException e)
		{
			String msg = new StringBuffer("[PostRestoreFileTask.runPostTask] Failed to remove BlockDB for delete sync ").append(e.getMessage()).toString();
			context.statusListener.logWarning(msg);
		}
	}

	public final void onFinish()
	{
	}

	public void run()
	{
		// A stop request before the start skips both the permission and the sync steps.
		if (context.isStopRequested())
		{
			return;
		}

		try
		{
			// Permissions are reapplied only on Mac or when skipExisting is set; breaking out of
			// this labeled block skips to the sync deletion.
			PERMISSION: if (Environment.IS_MAC || context.skipExisting)
			{
				// no permission to set without a stored file permission; the sync deletion below
				// still runs
				if (fileSet.getFilePermission() == null || "".equals(fileSet.getFilePermission()))
				{
					break PERMISSION;
				}

				// check if the file exist first
				if (!FileUtil.exists(destDir))
				{
					String msg = new StringBuffer("[PostRestoreFileTask.run] ")
							.append(context.resource.getMessage("BS_FILE_DOES_NOT_EXIST", destDir)).toString();
					context.statusListener.logError(msg);
					context.statusListener.updateStatus(msg, destDir.getPath(), -1);
					return;
				}

				FilePermissionInfo info = new FilePermissionInfo(fileSet.getName(),
						destDir.getAbsolutePath(), fileSet.getFilePermission());
				// Stored name and destination path go in as the original and current paths;
				// sameFileName is true, and it becomes the ignoreReadOnly flag in the Mac
				// comparison.
				setFilePermission(context, info, false, true, (byte) 2);
			}

			// Sync deletion applies only to directories that were given a table of extra entries.
			if (fileSet.isDirectory() && blockDB != null)
			{
				File tartgetDir = new File(fileSet.getCanonicalPath());

				// make sure the parent path ends with a separator
				String parentPath = fileSet.getName();
				if (!parentPath.endsWith(File.separator))
				{
					parentPath += File.separator;
				}
				// Joins the item name and the last part of its canonical path, e.g. name "backup"
				// and canonical path ending in "docs" give "backup" + separator + "docs"; this
				// path is what the backup set's selection is checked against.
				parentPath += tartgetDir.getName();

				for (Iterator i = blockDB.iterator(); i.hasNext();)
				{
					// Checked before each entry, so a stop request ends the deletion between
					// entries.
					if (context.isStopRequested())
					{
						return;
					}
					IBptree$SimpleValue value = (IBptree$SimpleValue)i.next();
					IBptree$SimpleKey fileKey = (IBptree$SimpleKey)value.getKey();
					// Each key is a path relative to destDir; an entry that is neither a file nor
					// a directory on disk is passed over.
					File extraFile = new File(destDir, fileKey.getKey());
					if (FileUtil.isFile(extraFile))
					{
						deleteForSync(extraFile, parentPath);
					}
					else if (FileUtil.isDirectory2(extraFile))
					{
						deleteTreeForSync(extraFile, parentPath);
					}
				}
			}
		}
		catch (Throwable t)
		{
			String msg = new StringBuffer("[PostRestoreFileTask.run] Path=").append(destDir).append(" Throwable= ").append(t.getMessage()).toString();
			context.statusListener.logError(msg);
		}
	}

	private void deleteForSync(File file, String item)
			throws RestoreException
	{
		try
		{
			// lets the handler below compile
			if (false) throw (IOException) null;
			String msg, itemName;
			// Starts as selected, so the item is treated as selected unless the backup set can be
			// looked up and reports otherwise.
			boolean confirmDelete = true;
			itemName = file.getAbsolutePath();

			// calculate whether current item is selected or not
			if (context.getRestoreLocation().isOriginal())
			{
				UserProfile profile;
				String backupSetId;
				BackupSet backupSet;
				// only an item known to be unselected counts as not selected
				if (context.getProjectInfo() != null && (profile = context.getProjectInfo().getProfile()) != null
						&& (backupSetId = context.backupSetInfo.getId()) != null && (backupSet = profile.getBackupSetById(backupSetId)) != null)
				{
					// The same item path is checked for every file of a tree, so one answer covers
					// the whole tree.
					confirmDelete = backupSet.isSelected(item);
				}
			}

			// check if we have confirmed
			if (confirmDelete)
			{
				if (context.syncDeleteSelectedType == NO_TO_ALL_OPTIONTYPE)
				{
					confirmDelete = false;
				}
				else if (context.syncDeleteSelectedType == YES_TO_ALL_OPTIONTYPE)
				{
					confirmDelete = true;
				}
				else
				{
					// The prompt text depends on whether the item is selected (see
					// askDeleteConfirm).
					ConfirmOption confirm = askDeleteConfirm(itemName, confirmDelete);

					if (confirm == ConfirmOption.NO)
					{
						confirmDelete = false;
					}
					else if (confirm == ConfirmOption.NO_TO_ALL)
					{
						confirmDelete = false;
						// Stored on the shared context, so later selected items, in this task or
						// in any other task that shares the context, are skipped without a prompt.
						context.syncDeleteSelectedType = NO_TO_ALL_OPTIONTYPE;
					}
					else if (confirm == ConfirmOption.YES)
					{
						confirmDelete = true;
					}
					else if (confirm == ConfirmOption.YES_TO_ALL)
					{
						confirmDelete = true;
						context.syncDeleteSelectedType = YES_TO_ALL_OPTIONTYPE;
					}
					else
					{
						// Any answer other than yes, no or their to-all forms aborts the whole
						// sync deletion through run's catch block.
						throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
					}
				}
			}

			else
			{
				if (context.syncDeleteNotSelectedType == NO_TO_ALL_OPTIONTYPE)
				{
					confirmDelete = false;
				}
				else if (context.syncDeleteNotSelectedType == YES_TO_ALL_OPTIONTYPE)
				{
					confirmDelete = true;
				}
				else
				{
					ConfirmOption confirm = askDeleteConfirm(itemName, confirmDelete);
					if (confirm == ConfirmOption.NO)
					{
						confirmDelete = false;
					}
					else if (confirm == ConfirmOption.NO_TO_ALL)
					{
						confirmDelete = false;
						context.syncDeleteNotSelectedType = NO_TO_ALL_OPTIONTYPE;
					}
					else if (confirm == ConfirmOption.YES)
					{
						confirmDelete = true;
					}
					else if (confirm == ConfirmOption.YES_TO_ALL)
					{
						confirmDelete = true;
						// Remembered for unselected items only; selected items still follow
						// syncDeleteSelectedType.
						context.syncDeleteNotSelectedType = YES_TO_ALL_OPTIONTYPE;
					}
					else
					{
						throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
					}
				}
			}

			// Both outcomes are logged and shown, so the user sees which extra items were kept.
			if (confirmDelete)
			{
				msg = context.resource.getMessage("DELETE_FOR_SYNC");
			}
			else
			{
				msg = context.resource.getMessage("DELETE_FOR_SYNC_SKIP");
			}

			msg = context.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, new StringBuffer("\"").append(itemName).append("\"")
					.toString());
			context.statusListener.logInfo(msg);
			context.statusListener.updateStatus(msg, "", -1);

			if (confirmDelete)
			{
				// Deletion happens only after the message is logged; an IOException from it is
				// caught below and the loop moves on to the next item.
				FileUtil.delete(file);
			}
		}
		catch (IOException e)
		{
			// Delete failures are reported but not rethrown, so one locked file does not stop the
			// rest of the sync.
			String emsg = context.resource.getMessage("FAIL_TO_DELETE_FOR_SYNC");
			context.statusListener.logError(emsg + " " + e.getMessage());
			context.statusListener.updateStatus(emsg, e.getMessage(), -1);
		}
	}

	private void deleteTreeForSync(File root, String item)
			throws RestoreException
	{
		// Checked at each level of recursion, so a stop request ends a deep walk quickly.
		if (context.isStopRequested())
		{
			return;
		}

		// not a symbolic link
		if (!FileUtil.isSymbolicLink(root))
		{
			FolderIterator iterator = FolderIterator.open(root.getAbsolutePath());
			try
			{
				while (iterator.hasNext())
				{
					String childFileName = (String)iterator.next();
					File childFile = new File(root, childFileName);
					if (FileUtil.isFile(childFile))
					{
						deleteForSync(childFile, item);
					}
					else if (FileUtil.isDirectory2(childFile))
					{
						// Depth-first recursion empties each subdirectory before that subdirectory
						// itself is offered for deletion.
						deleteTreeForSync(childFile, item);
					}
				}
			}
			finally
			{
				// Closing in finally releases the directory handle even when a child deletion
				// throws RestoreException.
				iterator.close();
			}
		}
		// The root is offered last, after all its children, whether or not they were deleted.
		deleteForSync(root, item);
	}

	private ConfirmOption askDeleteConfirm(String path, boolean selected)
	{
		ConfirmOption confirm;

		// Selected items are asked with prompt type 3 as path and question; unselected ones use
		// type 2 with an added note before the path.
		if (selected)
		{
			confirm = context.askConfirm(3, new String[] { path, context.resource.getMessage("CONFIRM_ASK_DELETE") });
		}
		else
		{
			confirm = context.askConfirm(2, new String[] { context.resource.getMessage("DELETE_FOR_SYNC_NOT_SELECTED"), path,
					context.resource.getMessage("CONFIRM_ASK_DELETE") });
		}
		return confirm;
	}

	public final String getKey2()
	{
		// Other tasks compare this value in their own conflictsWith checks.
		return restorePath;
	}

	/**
	 * Set the stored file permission to the restored file.<br>
	 * The permission string holds an <b>OS=</b> tag followed by the OS id:
	 * <ul>
	 * <li>WIN: <b>EFS=</b> encrypted file data, <b>ATTR=</b> file attribute, <b>SD=</b> security descriptor</li>
	 * <li>LIN: <b>GID=</b> group id, <b>UID=</b> user id, <b>SD=</b> file mode, optional <b>SC=</b> security context</li>
	 * <li>MAC: <b>INFO=</b> info field, <b>FORK=</b> resource fork</li>
	 * </ul>
	 *
	 * @throws IOException
	 */
	private void setFilePermission(RestoreOption context, FilePermissionInfo info, boolean oneDriveMetaDataResore, boolean sameFileName,
			byte taskPriority)
			throws IOException
	{
		// Six characters is the least the string can hold for an OS tag to be parsed, that is a
		// three-character tag plus a three-character id; shorter strings are left alone.
		final int ALL = 3, TAG_LEN = 3;
		byte NUMBER_LENGTH = 3;

		String origFilePath = info.getOriginalPath();
		String currentFilePath = info.getCurrentPath();
		String currentPermission = info.getPermission();

		// error checking
		if (currentPermission == null || currentPermission.length() < (ALL + TAG_LEN))
		{
			return;
		}

		boolean checking = false;
		// Virtualization sets always apply; other sets apply only when the original and current
		// file names match, which ignores their directories.
		if ("Microsoft Windows Virtualization".equals(context.restoreSet.getType()))
		{
			checking = true;
		}
		else
		{
			// compare the file names only
			File tempOrigFile = new File(origFilePath);
			File tempCurrentFile = new File(currentFilePath);
			checking = tempOrigFile.getName().equals(tempCurrentFile.getName());
		}

		if (checking)
		{
			String tempPermission = "OS=";
			int tempIdx = currentPermission.indexOf(tempPermission);
			// Returns when the string is too short to hold the three-character OS id after the
			// tag.
			if (currentPermission.length() < tempIdx + tempPermission.length() + TAG_LEN)
			{
				return;
			}
			String tempOSType = currentPermission.substring(tempIdx + tempPermission.length(),
					tempIdx + tempPermission.length() + NUMBER_LENGTH);
			if ("WIN".equals(tempOSType))
			{ // windows
				// set file permission
				WindowsRegistryUtil tempUtil = ProjectInfo.getWindowsUtil();
				if (tempUtil != null)
				{
					try
					{
						tempPermission = "EFS=";
						int efsIdx = currentPermission.indexOf(tempPermission);
						if (efsIdx != -1)
						{
							// The EFS data is the text between the EFS= tag and the OS= tag; it is
							// decoded and written through an EFS stream.
							tempPermission = currentPermission.substring(efsIdx + tempPermission.length(), tempIdx);
							if (!"".equals(tempPermission))
							{
								byte[] encryptRawData = LineCommandUtil.decode(tempPermission);
								OutputStream efsOutputStream = null;
								try
								{
									efsOutputStream = EfsOutputStream.openMode(currentFilePath, true);
									efsOutputStream.write(encryptRawData);
								}
								catch (Exception e)
								{
									// let's not throw and exception
								}
								finally
								{
									if (efsOutputStream != null)
									{
										efsOutputStream.close();
									}
								}
							}
						}

						// set window file attribute
						tempPermission = "ATTR=";
						int posAttrStart = currentPermission.indexOf(tempPermission);
						posAttrStart += tempPermission.length();
						tempPermission = "SD=";
						int posAttrEnd = currentPermission.indexOf(tempPermission);
						if (posAttrStart < 0 || posAttrEnd < 0)
						{
							return;
						}
						// The attribute is the text between ATTR= and SD=, and everything after
						// the three characters of SD= is the security descriptor.
						tempPermission = currentPermission.substring(posAttrStart, posAttrEnd);

						currentPermission = currentPermission.substring(posAttrEnd + TAG_LEN);
						String origSDAcl = currentPermission;
						int origAttribute = 0;
						// An empty attribute field leaves origAttribute at 0, and with 0 no
						// attribute or descriptor is written.
						if (tempPermission != null && !"".equals(tempPermission))
						{
							origAttribute = Integer.parseInt(tempPermission);
						}

						String currentSDACL = "";
						int currentAttr = 0;
						if (tempUtil != null)
						{
							currentSDACL = tempUtil.getWinSecurityDescriptor(currentFilePath, context.listenerList);
							currentAttr = tempUtil.getFileAttr(currentFilePath);
						}

						if (tempUtil != null)
						{
							if (origAttribute != 0)
							{
								// A change is made only if the attribute differs or the
								// descriptors fail the loose match in isSameSecurityDescriptor.
								if (!isSameSecurityDescriptor(currentSDACL, origSDAcl) || !(currentAttr == origAttribute))
								{
									tempPermission = context.resource.getMessage(context.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
									        context.resource.getMessage("BS_FPERMIT_SET_PERMISSION")));
									context.statusListener.logInfo(context.resource.getMessage("BS_GENERAL_MSG", tempPermission, currentFilePath));
									context.statusListener.updateStatus(tempPermission, currentFilePath, -1);

									// an empty security descriptor is passed on as null
									if ("".equals(origSDAcl))
									{
										origSDAcl = null;
									}

									// A path equal to a logical drive root receives only the
									// security descriptor.
									if (isReservedName(currentFilePath))
									{
										// a drive root only gets the security descriptor
										tempUtil.setFileSecurityDescriptor(currentFilePath, origSDAcl);
									}
									else
									{
										tempUtil.setFileAttrWithSecurityDescriptor(currentFilePath, origSDAcl, origAttribute);
									}
								}
								else
								{
									tempPermission = context.resource.getMessage("BS_SAME_PERMISSION_FOUND", currentFilePath);
									if (oneDriveMetaDataResore)
									{
										tempPermission = context.resource.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", currentFilePath);
									}
									context.statusListener.logInfo(tempPermission);
									context.statusListener.updateStatus(tempPermission, "", -1);
								}
							}
						}
					}
					catch (Exception e)
					{
						// With skipExisting the failure becomes a warning; otherwise it is
						// rethrown to run, which logs it as an error.
						if (context.skipExisting)
						{
							String msg = context.resource.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", currentFilePath);
							if (e.getMessage() != null && !"".equals(e.getMessage()))
							{
								msg += " " + e.getMessage();
							}
							context.statusListener.logWarning(msg);
							context.statusListener.updateStatus(msg, "", -1);
							if (debugEnabled)
							{
								e.printStackTrace();
							}
						}
						else
						{
							throw e;
						}
					}
				}
				else
				{
					String errorMessage = context.resource.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", currentFilePath);
					if (Environment.IS_MAC)
					{
						errorMessage = context.resource.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", currentFilePath);
					}
					context.statusListener.logError(errorMessage);
				}
			}
			else if ("LIN".equals(tempOSType))
			{
				// Unix ownership and mode are restored only when skipExisting is set; otherwise
				// nothing is changed.
				if (!context.skipExisting)
				{
					return;
				}

				// set file permission
				NixUtil tempUtil = ProjectInfo.getNixUtil();
				if (tempUtil != null)
				{
					try
					{
						String currentSC = "";
						String tempGID = "GID=";
						String tempUID = "UID=";
						String tempSD = "SD=";
						// Fields are read in order: GID up to UID=, UID up to SD=, then mode up to
						// the optional SC= or to the end; e.g. "GID=20UID=501SD=33188" gives gid
						// 20, uid 501 and mode 33188.
						int posGID = currentPermission.indexOf(tempGID) + tempGID.length();
						int posUID = currentPermission.indexOf(tempUID) + tempUID.length();
						int posSD = currentPermission.indexOf(tempSD) + tempSD.length();
						int origGID = 0, origUID = 0, origMOD = 0;
						String strMODData = "", strGUID = "", strUID = "", strOrigSC = "";
						if (posGID < 0 || posUID < 0 || posSD < 0)
						{
							return;
						}
						strGUID = currentPermission.substring(posGID, currentPermission.indexOf(tempUID));
						strUID = currentPermission.substring(posUID, currentPermission.indexOf(tempSD));
						int posSC = currentPermission.indexOf("SC=");
						if (posSC > 0)
						{
							strMODData = currentPermission.substring(posSD, currentPermission.indexOf("SC="));
							strOrigSC = currentPermission.substring(posSC + 3);
						}
						else
						{
							strMODData = currentPermission.substring(posSD);
						}

						// An empty field stays 0; a field that is not a number throws
						// NumberFormatException, which the catch below turns into a warning.
						if (strGUID != null && !"".equals(strGUID))
						{
							origGID = Integer.parseInt(strGUID);
						}

						if (strUID != null && !"".equals(strUID))
						{
							origUID = Integer.parseInt(strUID);
						}

						if (strMODData != null && !"".equals(strMODData))
						{
							origMOD = Integer.parseInt(strMODData);
						}

						if (tempUtil != null)
						{
							currentSC = tempUtil.getSecurityContext(currentFilePath);
						}
						int currentGid = 0;
						int currentUid = 0;
						int currentModData = 0;
						if (tempUtil != null)
						{
							currentGid = tempUtil.getGUID(currentFilePath);
							currentUid = tempUtil.getUID(currentFilePath);
							currentModData = tempUtil.getMode(currentFilePath);
						}

						boolean isSCSame = true;
						// With no stored security context the context counts as matching, so only
						// gid, uid and mode decide.
						if (!"".equals(strOrigSC))
						{
							isSCSame = currentSC.equals(strOrigSC);
						}

						if (origGID == tempUtil.getGUID(currentFilePath) && origUID == tempUtil.getUID(currentFilePath)
								&& origMOD == tempUtil.getMode(currentFilePath) && isSCSame)
						{
							tempPermission = context.resource.getMessage("BS_SAME_PERMISSION_FOUND", currentFilePath);
							if (oneDriveMetaDataResore)
							{
								tempPermission = context.resource.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", currentFilePath);
							}

							context.statusListener.logInfo(tempPermission);
							context.statusListener.updateStatus(tempPermission, "", -1);
							return;
						}

						tempPermission = context.resource.getMessage(context.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
								context.resource.getMessage("BS_FPERMIT_SET_PERMISSION")));
						context.statusListener.logInfo(context.resource.getMessage("BS_GENERAL_MSG", tempPermission, currentFilePath));
						context.statusListener.updateStatus(tempPermission, currentFilePath, -1);

						// Ownership and mode are written together, and only when one of the three
						// differs; the security context is set on its own.
						if (!(origGID == currentGid && origUID == currentUid && origMOD == currentModData))
						{
							tempUtil.setFileModePermission(currentFilePath, origUID, origGID, origMOD);
						}
						if (!"".equals(strOrigSC))
						{
							if (!currentSC.equals(strOrigSC))
							{
								tempUtil.setSecurityContext(currentFilePath, strOrigSC);
							}
						}
					}
					catch (Exception e)
					{
						String msg = context.resource.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", currentFilePath);
						context.statusListener.logWarning(msg);
						context.statusListener.updateStatus(msg, "", -1);
						if (debugEnabled)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					String errorMessage = context.resource.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", currentFilePath);
					if (Environment.IS_MAC)
					{
						errorMessage = context.resource.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", currentFilePath);
					}
					context.statusListener.logError(errorMessage);
				}
			}
			else if ("MAC".equals(tempOSType))
			{
				// set file attribute
				MacDiskUtil tempUtil = ProjectInfo.getMacUtil();
				if (tempUtil != null)
				{
					try
					{
						// lets the handler below compile
						if (false) throw (UtilException) null;
						tempPermission = "INFO=";
						int posInfoStart = currentPermission.indexOf(tempPermission);
						posInfoStart += tempPermission.length();
						tempPermission = "FORK=";
						int posInfoEnd = currentPermission.indexOf(tempPermission);
						if (posInfoStart < 0 || posInfoEnd < 0)
						{
							return;
						}
						// The info field is the text between INFO= and FORK=; it is compared in
						// decoded form with the current info read from disk.
						tempPermission = currentPermission.substring(posInfoStart, posInfoEnd);
						boolean isSame = isSameMacResource(context, tempUtil.readInfo(currentFilePath), tempPermission, sameFileName);

						if (isSame)
						{
							tempPermission = context.resource.getMessage("BS_SAME_RESOURCE_FOUND", currentFilePath);
							if (oneDriveMetaDataResore)
							{
								tempPermission = context.resource.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", currentFilePath);
							}
							context.statusListener.logInfo(tempPermission);
							context.statusListener.updateStatus(tempPermission, "", -1);
							return;
						}

						String msg = context.resource.getMessage("BS_FRESOURCE_SET_RESOURCE");
						context.statusListener.logInfo(context.resource.getMessage("BS_GENERAL_MSG", msg, currentFilePath));
						context.statusListener.updateStatus(msg, currentFilePath, -1);

						if (!"".equals(tempPermission) || tempPermission == null)
						{
							// The stored text is written as is; skipExisting is passed on to the
							// write.
							tempUtil.writeInfo(currentFilePath, tempPermission, context.skipExisting);
						}
					}
					catch (UtilException ue)
					{
						// On Mac the raw utility message is logged with the path; elsewhere a
						// localized resource warning is shown.
						if (Environment.IS_MAC)
						{
							String sError = new StringBuffer().append(ue.getMessage()).append(currentFilePath).toString();
							context.statusListener.logWarning(sError);
						}
						else
						{
							String msg = context.resource.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", currentFilePath);
							context.statusListener.logWarning(msg);
							context.statusListener.updateStatus(msg, "", -1);
						}
					}
					catch (Exception e)
					{
						String msg = context.resource.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", currentFilePath);
						context.statusListener.logWarning(msg);
						context.statusListener.updateStatus(msg, "", -1);
						if (debugEnabled)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					String errorMessage = context.resource.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", currentFilePath);
					if (Environment.IS_MAC)
					{
						errorMessage = context.resource.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", currentFilePath);
					}
					context.statusListener.logError(errorMessage);
				}
			}
		}
	}

	/**
	 * Loose match for Windows descriptors: equal strings match, and so do strings whose UTF-8
	 * sizes differ by exactly the two bytes of "AI", e.g. sizes 120 and 122 match.
	 */
	private static boolean isSameSecurityDescriptor(String currentSDACL, String origSDACL)
	{
		if (currentSDACL.equals(origSDACL))
		{
			return true;
		}

		try
		{
			int currentSDACLSize = currentSDACL.getBytes("UTF8").length;
			int origSDACLSize = origSDACL.getBytes("UTF8").length;
			int fieldSize = "AI".getBytes("UTF8").length;

			if (Math.abs(currentSDACLSize - origSDACLSize) == fieldSize)
			{
				return true;
			}
		}
		catch (UnsupportedEncodingException ex)
		{

		}
		// Any other size difference, or an unsupported encoding, counts as a mismatch and leads to
		// rewriting the descriptor.
		return false;
	}

	/**
	 * Compare the current Mac resource info of a file with the stored one
	 *
	 * @param currentResource encoded resource info of the restored file
	 * @param origResource encoded resource info from the backup
	 * @return true if same false if not
	 */
	private static boolean isSameMacResource(RestoreOption context, String currentResource, String origResource, boolean ignoreReadOnly)
	{
		boolean isSameResource = false;

		// Without a Mac utility, or if decoding or comparing fails, the resources count as
		// different and the info is written.
		MacDiskUtil tempUtil = ProjectInfo.getMacUtil();
		if (tempUtil != null)
		{
			try
			{
				isSameResource = MacDiskUtil.isInfoEqual(LineCommandUtil.decode(currentResource),
						LineCommandUtil.decode(origResource), ignoreReadOnly, context.skipExisting);
			}
			catch (Exception e)
			{
				isSameResource = false;
			}
		}
		return isSameResource;
	}

	/**
	 * True only for an exact match with one of the logical drive names; setFilePermission uses
	 * this to restore just the descriptor on a drive root.
	 */
	private static boolean isReservedName(String filePath)
	{
		String[] drives = DiskUtil.listLogicalDrives();
		for (int i = 0; i < drives.length; i++)
		{
			if (filePath.equals(drives[i]))
			{
				return true;
			}
		}

		return false;
	}

}
