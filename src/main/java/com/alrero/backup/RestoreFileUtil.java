/*
 * Lists backup entries from the file store as RestoreFile objects. collectRestoreFiles opens the
 * store at the parent of the set's root and queries one page of files, across all dates or only
 * those before the backup job. It re-encodes path and mail fields that XML cannot hold and types
 * link entries by their target. It also marks obsolete entries and maps virtual paths back to real
 * ones. Two descending, case-insensitive comparators are also provided.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class RestoreFileUtil
implements com.ixdaria.afc.bfs.BfsConfig
{
	public static final Comparator<com.ixdaria.obc.core.rset.file.StringPair> nameOrderDesc;
	public static final Comparator<com.ixdaria.obc.core.rset.file.PathEntry2> keyOrderDesc;

	public static Collection<RestoreFile> listRestoreFiles(com.ixdaria.obc.core.profile.RestoreSet rs, String fullPath, String virtualPath, String backupJob, String setID, String date, String user)
	throws com.ixdaria.afc.bfs.BfsException, com.ixdaria.afc.io.lfs.LfsException, UnsupportedEncodingException, InterruptedException
	{
		ArrayList files = new ArrayList();
		String filter = "ALL";

		// Uses offset 0, limit -1, the ALL filter and no profile; the returned total is dropped
		// and only the files are kept.
		collectRestoreFiles(rs, files, fullPath, virtualPath, backupJob, 0, -1, filter, null, setID, date, user);

		return files;
	}

	public static int collectRestoreFiles(com.ixdaria.obc.core.profile.RestoreSet backupSet, List<RestoreFile> files, String fullPath, String virtualPath, String backupJob, int offset, int limit, String filter, com.ixdaria.obc.core.profile.SimpleUserProfile profile, String setID, String date, String user)
	throws com.ixdaria.afc.bfs.BfsException, com.ixdaria.afc.io.lfs.LfsException, UnsupportedEncodingException, InterruptedException
	{
		com.ixdaria.afc.bfs.NameFilter nameFilter = new com.ixdaria.afc.bfs.NameFilter();
		GeneralEvent event = new GeneralEvent();

		// The store is opened at the parent of the set's root, so a root of "/data/set1" is looked
		// up under "/data".
		String root = backupSet.getRoot();
		File rootFile = new File(root);
		root = rootFile.getParent();

		com.ixdaria.obc.core.bset.file.BackupSrcFile backupSrc = (com.ixdaria.obc.core.bset.file.BackupSrcFile) ProjectInfo.fileStore.getBFS(root, backupSet.getBackupSetID(), backupSet.getName(), "rw", event);


		int total = 0;
		try
		{
			Collection collection = null;
			com.ixdaria.afc.bfs.FileListing listing = null;

			// A non-empty virtual path is what gets queried; entries found under it are mapped
			// back onto fullPath further down.
			String path = (virtualPath == null) || ("".equals(virtualPath)) ? fullPath : virtualPath;

			if ("ALL".equals(date)) {
				listing = backupSrc.queryFiles(path, nameFilter, (long) offset, (long) limit, "", filter, "", backupJob, user);

				collection = listing.getFiles();
				// The returned total comes from the listing's total size cast to int, not from
				// counting the entries added here.
				total = (int) listing.getTotalSize();
			}
			else {
				listing = backupSrc.queryFilesBefore(backupJob, path, nameFilter, (long) offset, (long) limit, "", filter);

				collection = listing.getFiles();
				total = (int) listing.getTotalSize();
			}

			Iterator iterator = collection.iterator();

			while (iterator.hasNext()) {
				BackupFile backupFile = (BackupFile)iterator.next();
				RestoreFile file = new RestoreFile(backupFile);

				String filePath = file.getFullPath();

				if (com.ixdaria.afc.util.StringUtil.hasInvalidXmlChars(filePath)) {
					// Paths holding characters XML cannot carry are turned into UTF-8 bytes and
					// passed through bytesToString; mail sender, recipient and subject get the
					// same treatment below.
					filePath = filePath == null ? "" : LineCommandUtil.bytesToString(filePath.getBytes("UTF8"));
				}

				String separator = file.getFileSeparator(backupSet.getType());

				// With a set ID the path becomes the queried folder plus the entry name, adding a
				// separator when missing: with "/" as separator, "/docs" and "a.txt" give
				// "/docs/a.txt". The stored full path is kept as the target path.
				if (!"".equals(setID))
				{
					String prefix = path;

					if (!path.endsWith(separator)) {
						prefix = new StringBuffer(String.valueOf(prefix)).append(separator).toString();
					}

					filePath = new StringBuffer(String.valueOf(prefix)).append(file.getName()).toString();
					file.setFileSystemObjectTargetPath(file.getFullPath());
				}

				file.setFullPath(filePath);

				String mailField = file.getExMailFrom();

				if (com.ixdaria.afc.util.StringUtil.hasInvalidXmlChars(mailField)) {
					file.setExMailFrom(mailField == null ? "" : LineCommandUtil.bytesToString(mailField.getBytes("UTF8")));
				}

				mailField = file.getExMailTo();

				if (com.ixdaria.afc.util.StringUtil.hasInvalidXmlChars(mailField)) {
					file.setExMailTo(mailField == null ? "" : LineCommandUtil.bytesToString(mailField.getBytes("UTF8")));
				}

				mailField = file.getExMailSubject();

				if (com.ixdaria.afc.util.StringUtil.hasInvalidXmlChars(mailField)) {
					file.setExMailSubject(mailField == null ? "" : LineCommandUtil.bytesToString(mailField.getBytes("UTF8")));
				}

				// Link files take the type of the entry they point to
				if (file.isLinkFile()) {
					// The checks run in this order and the first match wins; a link matching none
					// keeps its current type.
					if (file.isLink2DeltaChecksum()) {
						file.setType("CD");
					} else if (file.isLink2FullChecksum()) {
						file.setType("C");
					} else if (file.isLink2DiffDelta()) {
						file.setType("D");
					} else if (file.isLink2IncDelta()) {
						file.setType("I");
					} else if (file.isLink2Full()) {
						file.setType("F");
					}
				}

				file.setLatest(!backupSrc.isObsolete(file));

				if ((virtualPath != null) && (!"".equals(virtualPath))) {
					// The virtual prefix is swapped for fullPath, and the original virtual form is
					// kept as the virtual path so callers have both.
					String originalPath = file.getFullPath();
					String mappedPath = com.ixdaria.afc.util.StringUtil.replaceDirPrefix(originalPath, virtualPath, fullPath, 1);

					file.setFullPath(mappedPath);
					file.setVirtualPath(originalPath);
				}

				files.add(file);
			}
		}
		finally {
			// Runs even when the query or a conversion throws, so the store opened above is always
			// released once the try is entered.
			ProjectInfo.fileStore.releaseBFS(backupSrc);
		}

		return total;
	}

	static
	{
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.DecryptListCmd.debug"));
		ProjectInfo.getResource();
		// Both comparators sort in descending order ignoring case, nameOrderDesc by the pair's
		// first string and keyOrderDesc by path, so "b" sorts before "A"; a null argument makes
		// them report equal.
		nameOrderDesc = new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
				com.ixdaria.obc.core.rset.file.StringPair first = (com.ixdaria.obc.core.rset.file.StringPair)o1;
				com.ixdaria.obc.core.rset.file.StringPair second = (com.ixdaria.obc.core.rset.file.StringPair)o2;

				if ((first == null) || (second == null)) {
					return 0;
				}

				String firstName = first.getFirst();
				String secondName = second.getFirst();

				return secondName.compareToIgnoreCase(firstName);
			}
		};
		keyOrderDesc = new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
				com.ixdaria.obc.core.rset.file.PathEntry2 first = (com.ixdaria.obc.core.rset.file.PathEntry2)o1;
				com.ixdaria.obc.core.rset.file.PathEntry2 second = (com.ixdaria.obc.core.rset.file.PathEntry2)o2;

				if ((first == null) || (second == null)) {
					return 0;
				}

				return second.getPath().compareToIgnoreCase(first.getPath());
			}
		};
	}
}
