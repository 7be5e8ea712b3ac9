/*
 * Lists Lotus data files. Entries that the LotusPermissionTagger recognises as link files are
 * turned into link entries, carrying the target path, the link file's content and a permission
 * string. Other entries are tagged as root or database entries. encodeName and decodeName map real
 * paths to stored names and back, with a separate rule on Unix.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class LotusFileCollector extends BackupFileCollector
{
	/**
	 * When null, convertToBackupFile returns the base entry untouched.
	 */
	private LotusPermissionTagger linkResolver = null;

	public LotusFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo, File backupRoot, LotusPermissionTagger mLinkResolver)
	{
		super(res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
		linkResolver = mLinkResolver;
	}

	protected final BackupFileLocal convertToBackupFile(File file, String sFileName)
	{
		BackupFileLocal bf = super.convertToBackupFile(file, sFileName);

		if (linkResolver != null)
		{
			LotusFile f;
			// A match by name marks the file as a link file; no match sends the entry down the
			// tagging branch.
			if ((f = linkResolver.findLotusFile(sFileName)) != null)
			{
				// is link file
				BackupFileLocal lf = null;

				// read link file
				InputStream in = null;
				String linkContent = "";

				// The whole file is read in 1024-byte chunks, using the platform default charset.
				// On failure an error is logged and whatever was read so far is kept, which is ""
				// if opening failed.
				try
				{
					byte[] b = new byte[1024];
					int n = -1;

					try
					{
						in = new FileInputStream(file.getAbsoluteFile());
						while ((n = in.read(b)) > 0)
							linkContent = new StringBuffer().append(linkContent).append(new String(b, 0, n)).toString();
					}
					finally
					{
						if (in != null)
							in.close();
					}
				}
				catch (Exception e)
				{
					backupSetEvent.fireLogErrorEvent(new StringBuffer("Fail to read link file \"").append(file.getAbsoluteFile()).append("\"").toString());
				}

				String sName = bf.getName();
				String sTarget = f.getLinkTargetPath();
				// A missing or absent target is only logged; the link entry is still built.
				if (sTarget == null || !FileUtil.exists(new File(sTarget)))
					backupSetEvent.fireLogErrorEvent(new StringBuffer("Linked path \"").append(file.getAbsoluteFile()).append("\" not exist").toString());

				boolean isDirLink = f.isDirLink();
				String permission = f.getUserDescription();

				long lastModified = bf.getLongLastModified();
				int filesystemObjType = isDirLink ? 0 : 2;
				String sType = isDirLink ? "T" : "F";
				String sTargetPath = sTarget;
				String sDisplayName = "";
				String sStrLastChanged = "";

				if (sStrLastChanged == null)
					sStrLastChanged = "";
				if (sDisplayName == null)
					sDisplayName = "";

				int nFilesystemObjectType = filesystemObjType;
				String sFileSystemObjectTargetPath = "";
				String sFileSystemObjectTargetCanonicalPath = "";

				int nFilesystemObjectTargetType;
				// The target type follows the link kind: 0 for folder links and 2 for file links.
				if (sType.equals("T"))
				{
					nFilesystemObjectTargetType = 0;
				}
				else
				{
					nFilesystemObjectTargetType = 2;
				}

				// A non-empty target turns the entry into a real link. Folder links keep type "T"
				// with object type 18; file links become "LD" with object type 17. Both record the
				// target path. With no target the plain 0 or 2 type and empty target paths remain.
				if (sTargetPath != null && sTargetPath.length() > 0)
				{
					// link to a folder or to a file
					if (sType.equals("T"))
					{
						nFilesystemObjectType = 18;
					}
					else
					{
						sType = "LD";
						nFilesystemObjectType = 17;
					}

					sFileSystemObjectTargetPath = sTargetPath;
					sFileSystemObjectTargetCanonicalPath = sTargetPath;
				}

				// The link entry replaces bf. It keeps the original name and modified time, but
				// its sizes and timestamp are 0.
				lf = new BackupFileLocal(sType, "", sFileName, Long.toString(lastModified), -1, "", false, "", 0, 0, "", -1, -1, "", "", "", "", "", "", "", sStrLastChanged, sDisplayName, Long.toString(0), "", sName, sFileName, "");

				lf.setFileSystemObjectType((byte) nFilesystemObjectType);
				lf.setFileSystemObjectTargetPath(sFileSystemObjectTargetPath);
				lf.setFileSystemObjectTargetCanonicalPath(sFileSystemObjectTargetCanonicalPath);
				lf.setFileSystemObjectTargetType((byte) nFilesystemObjectTargetType);

				bf = lf;

				// Packs version "1.0", a flag that is true for file links, the user description,
				// the name, the link content and the target into the permission string.
				bf.setFilePermission(BackupSetInfo.buildString("1.0", null, null, null, null, null, new Boolean(!isDirLink), permission, null, null, sName, linkContent, sTarget));
				LotusUtils.logMessage(new StringBuffer("[LotusUtils.Backup.setLinkFile] ").append(lf.getFilePermission()).toString());
			}
			else
			{
				// The database tag is applied only when setRootTag returns false.
				if (!linkResolver.setRootTag(bf))
					linkResolver.setDatabaseTag(bf);
			}
		}

		return bf;
	}

	/**
	 * On Unix a leading "/" gains a "_" prefix: "/home/x" becomes "_/home/x". Elsewhere "C:\dir"
	 * becomes "C_\dir" and "\\srv\s" becomes "__srv\s". Null returns null.
	 */
	public static String encodeName(String path)
	{
		if (path == null)
			return null;

		String sFilePath = path;
		if (PlatformFlags.isUnix)
		{
			if (sFilePath.startsWith("/"))
				sFilePath = new StringBuffer("_").append(sFilePath).toString();
			return sFilePath;
		}

		String result = sFilePath;

		if (result.length() > 1 && result.charAt(1) == ':')
			result = new StringBuffer(result.substring(0, 1)).append("_").append(result.substring(2)).toString();
		if (result.startsWith("\\\\"))
			result = new StringBuffer("__").append(result.substring(2)).toString();

		return result;
	}

	/**
	 * Reverses encodeName. On Unix, "_" becomes "/", "_/home/x" becomes "/home/x", and names
	 * without the prefix are unchanged. Other platforms use the base rules.
	 */
	protected final String decodeName(String name)
	{
		if (PlatformFlags.isUnix)
		{
			if (name == null)
				return null;

			if (name.equals("_"))
				return "/";
			else if (name.startsWith("_"))
				return name.substring(1);
			else
				return name;
		}
		else
			return super.decodeName(name);
	}
}
