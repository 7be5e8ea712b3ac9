/*
 * Walks a backup file store or cloud backupset from its root and streams one self-closing F
 * element per selected file or directory into a Writer, inside a ROOT element, along with ERROR
 * and INFO elements for failures. writeRoot opens ROOT, creates a temporary BlockDB table and
 * hands it to listBackupFiles, which recurses through listChildren and passes each selected entry
 * to writeFile. writeFile either writes a single entry or, for unmerged delta files, hands off to
 * writeDeltaChain, which uses collectDeltaChain to write one entry per file back to the full
 * backup. When links are followed it also writes link targets through writeSymlinkTargets and
 * findSymlinkTargets. The BlockDB table and the static insertCount are shared by the whole walk,
 * recording directories and links already written, and the stopped flag set by stop() is checked
 * between children.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.CloudFileSystem;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.lfs.LfsException;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.LineCommandUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes an XML list of restore files, enclosed in a ROOT element, to the
 * Writer given to the constructor. Directories already written are tracked
 * in a temporary BlockDB created under the given directory, so that each one
 * is written only once. Listing stops as soon as stop() is called.
 */
public abstract class RestoreXmlWriter implements BackupFileConstants
{
	/**
	 * Read once at class load; any case of "true" turns on console tracing through System.out in
	 * the listing and writing methods.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.RestoreXML.debug");
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	/**
	 * Counts BlockDB inserts so a commit can run every 1024 inserts; it is static, so all
	 * instances share it, and writeRoot resets it to zero before each listing.
	 */
	private static int insertCount = 0;

	/**
	 * Source of file information. Can be either a BackupFileStore or a
	 * cloud backupset file system.
	 */
	private BackupFileStore source;

	/**
	 * Reaches the E attribute of each F entry through writeFileEntry.
	 */
	private String jobName;

	/**
	 * Passed to listChildren as sRightAfterJob, where it is the first argument of list() when the
	 * selection mode is not ALL.
	 */
	private String startPath;

	/**
	 * Handed to BackupFile.getFileSeparator to pick the separator used when building child paths.
	 */
	private String pathInfo;

	/**
	 * Writer to receive the outputted XML list
	 */
	private Writer out = null;

	/**
	 * Supplies the file filter, the selection checks, the scope mode and the follow-link and
	 * merge-delta switches; the listing methods call it without a null check, so it must be set.
	 */
	private UserRestoreSelection options = null;

	/**
	 * If set to true, paths and mail subjects with special characters are written encoded.
	 */
	private boolean includeAttributes = false;

	/**
	 * If set to true, mail senders and recipients with special characters are written encoded.
	 */
	private boolean includeLinks = false;

	/**
	 * Set to true by the constructor; writeFile encodes the CN attribute only when this is on and
	 * the path has invalid XML characters.
	 */
	private boolean dirPass = false;

	/**
	 * When true, children named components or writers are included even if the selection does not
	 * include them.
	 */
	private boolean includeComponents;

	/**
	 * Set by stop(); listBackupFiles checks it on entry and before each child, and writeRoot still
	 * writes the closing ROOT tag after such an early end.
	 */
	private boolean stopped = false;

	/**
	 * Directory in which writeRoot creates the temporary BlockDB table.
	 */
	private File dbDir = null;

	// Sorted names listed from the backup file store.
	private Collection sortedChildren;
	/**
	 * Set to true by the constructor; writeFile passes it to writeFileSystemObject, where it
	 * allows encoding of link target paths.
	 */
	private boolean resolveLinks;

	/**
	 * Stores the settings the walk needs and, when a store is given, takes its names once so the
	 * sorted collection can be handed to every writeFile call.
	 */
	public RestoreXmlWriter(BackupFileStore backupFileStore,
							   String name,
							   String jobName,
							   String startPath,
							   String pathInfo,
							   Writer out,
							   boolean includeAttributes,
							   boolean includeLinks,
							   boolean includeComponents,
							   File dbDir,
							   boolean caseSensitive1,
							   boolean caseSensitive2,
							   UserRestoreSelection options)
			throws BfsException, LfsException
	{
		this.source = backupFileStore;
		this.jobName = jobName;
		this.startPath = startPath;
		this.pathInfo = pathInfo;
		this.out = out;
		this.options = options;
		this.includeAttributes = includeAttributes;
		this.includeLinks = includeLinks;
		this.includeComponents = includeComponents;
		this.dbDir = dbDir;
		this.sortedChildren = null;
		this.resolveLinks = true;
		this.dirPass = true;

		if (backupFileStore != null)
		{
			// listNames must return a List, since the next line casts it to sort in place.
			this.sortedChildren = backupFileStore.listNames();
			// Sorted with BfsConfig.reverseCaseInsensitiveComparator; with a null store the
			// collection stays null.
			Collections.sort((List)this.sortedChildren, BfsConfig.reverseCaseInsensitiveComparator);
		}
	}

	/**
	 * Only sets a flag; the running walk sees it at its next check, so an entry already being
	 * written still finishes.
	 */
	public final void stop()
	{
		this.stopped = true;
	}

	/**
	 * Writes out the top-level files and directories with an
	 * enclosing &lt;ROOT&gt; tag.
	 */
	public final void writeRoot()
	{
		try
		{
			Writer out = this.out;
			if (debugEnabled) System.out.println("[RestoreXML.writeStartTag] called");
			// The opening tag goes out before any database work so an ERROR written on failure
			// still lands inside ROOT.
			out.write("<ROOT>");
			try
			{
				String tempDb1 = "RestoreParents";
				String ts01 = new Long(System.currentTimeMillis()).toString();
				// Appending the current time in milliseconds gives calls made at different
				// milliseconds different table names.
				String tempDb2 = tempDb1 + ts01;
				BlockDB db = BlockDB.getDefaultBDB(dbDir, tempDb2, IBptree$SimpleKey.class, IBptree$SimpleValue.class, true, true, "rw",
												   268435584, 64,
												   (short) 64, 20, (byte) 7, 2,
												   1, 20000, 500, 32, 1);
				try
				{
					// Reset so the every-1024-inserts commit schedule starts fresh for this walk.
					insertCount = 0;
					// Starts at the root: empty fullPath and bfPath mean children are listed by
					// their own full paths and written with an empty entry path.
					this.listBackupFiles("", db, "", startPath);
				}
				finally
				{
					// Dropped in finally so the temporary table is removed whether the listing
					// finishes, stops or throws.
					db.deleteTable();
				}
			}
			catch (Exception e)
			{
				String eMsg = e.getMessage();
				// An exception without a message falls back to its class name, which fills both
				// the N and R attributes of the ERROR before the exception is rethrown.
				if (eMsg == null)
					eMsg = e.getClass().getName();
				writeError(this.out, eMsg, eMsg);
				throw e;
			}
			finally
			{
				Writer out2 = this.out;
				if (debugEnabled) System.out.println("[RestoreXML.writeStartTag] called");
				// Written in finally so the output ends with the closing ROOT tag even after an
				// ERROR or a stop.
				out2.write("</ROOT>");
			}
		}
		catch (Throwable t)
		{
			// Throwable is caught only to rethrow it unchanged through sneakyThrow, letting
			// checked exceptions such as IOException leave writeRoot without a throws clause.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Lists the children of the given path and writes their entries,
	 * descending into directories.
	 *
	 * @param fullPath path whose children are listed
	 * @param db the table of directories that have been written already,
	 *           so that each directory is written only once.
	 */
	private void listBackupFiles(String fullPath, BlockDB db, String bfPath, String startPath)
		throws IOException
	{
		// Returns at once after stop(), so the recursion unwinds without listing further.
		if (stopped)
		{
			return;
		}
		// Under a followed link (bfPath set) the store is listed at bfPath while entries are
		// reported under fullPath; at the top level fullPath itself is listed and entryPath is
		// empty.
		String sPath2List = bfPath.length() > 0 ? bfPath : fullPath;
		String entryPath = bfPath.length() > 0 ? fullPath : "";
		NameFilter filter = this.options.getFileFilter();

		for (Iterator iter = listChildren(this.source, this.options, sPath2List, startPath); iter.hasNext(); ) {
			if (this.stopped) { return;
			}
			BackupFile bfChild = (BackupFile)iter.next();
			boolean isChecksumPairFile = bfChild.isChecksumPairFile();
			boolean isLinkChecksumFile = bfChild.isLinkChecksumFile();
			// Checksum pair and link checksum entries are skipped and never written as entries.
			if (!isChecksumPairFile && !isLinkChecksumFile)
			{
				if (debugEnabled)
				{
					String debugChild = this.source instanceof CloudFileSystem ?
										bfChild.toString((CloudFileSystem)this.source)
												: bfChild.toString();
					String msg = "[RestoreXML.listBackupFiles] sPath2List='" + sPath2List + "' bfChild='" + debugChild + "'";
					System.out.println(msg);
				}
				String separator = bfChild.getFileSeparator(this.pathInfo);
				String relative = "";
				// relative is only built under a followed link: fullPath plus the child name,
				// adding the separator unless fullPath already ends with it, so fullPath a/b or
				// a/b/ with child c both give a/b/c; otherwise it stays empty.
				if (bfPath.length() > 0)
				{
					relative = fullPath;
					if (!fullPath.endsWith(separator))
					{
						relative = relative + separator;
					}
					relative = relative + bfChild.getName();
				}
				// A child counts as included from the selection's include-dirs flag, or as
				// selected through an explicit path selection.
				ValidationFlags flags = this.options.resolveSelection(bfChild, relative);
				boolean bIncludeChild = flags.getIncludeDirs();
				boolean bDirSelected = this.options.isPathSelected(bfChild.getFullPath(), relative);
				if (this.includeComponents)
				{
					if ("components".equals(bfChild.getName()) || "writers".equals(bfChild.getName()))
					{
						bIncludeChild = true;
					}
				}
				if (bIncludeChild || bDirSelected)
				{
					// Under a followed link, children whose selection also includes files are
					// skipped here together with their subtrees.
					if ((bfPath.length() <= 0) || (!flags.getIncludeFiles()))
					{
						String relativePath = bfChild.getFullPath();
						if (bfChild.isDir())
						{
							// Directories are written only when no file filter is active, but are
							// descended into either way.
							if (!filter.getEnabled())
							{
								writeFileEntry(this.out, this.jobName, bfChild, this.includeAttributes, this.includeLinks, false, true, this.options.isMergeDelta(), entryPath, this.sortedChildren, bfPath, this.resolveLinks, this.dirPass, db);
							}
							// Links to directories are descended only when the selection follows
							// links; plain directories always are.
							if ((this.options.isFollowLink()) || (!bfChild.isFileSystemObjectToDir()))
							{
								// Under a link, newBfPath becomes the link's canonical target or
								// the current bfPath with the child name appended; at the top
								// level it stays empty and the child's full path is listed
								// instead.
								String newBfPath = bfPath;
								if (bfChild.isFileSystemObjectToDir())
								{
									newBfPath = bfChild.getFileSystemObjectTargetCanonicalPath();
								}
								else if (bfPath.length() > 0)
								{
									newBfPath = bfPath + separator + bfChild.getName();
								}
								if (bfPath.length() > 0)
								{
									// The reported path continues under the link path, here
									// without the ends-with check used for relative.
									relativePath = fullPath + separator + bfChild.getName();
								}
								listBackupFiles(relativePath, db, newBfPath, startPath);
							}
							// Directory handling ends here, so the file branch below only sees
							// non-directories.
							continue;
						}
						// Files need the include flag itself; a path selection alone
						// (bDirSelected) does not write them.
						if (bIncludeChild)
						{
							writeFileEntry(this.out, this.jobName, bfChild, this.includeAttributes, this.includeLinks, false, true, this.options.isMergeDelta(), entryPath, this.sortedChildren, bfPath, this.resolveLinks, this.dirPass, db);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes one F entry per file in the chain from collectDeltaChain, starting file first, each
	 * carrying the next older file's type, crypto flags, size and encrypt key in FT, R, Z and
	 * ENCRYPT_KEY. writeFile passes its jobName into entryPath, so E holds the job name. When the
	 * chain is broken, collectDeltaChain has already written an ERROR and nothing more is written
	 * here.
	 */
	private static void writeDeltaChain(BackupFileStore bfs, Writer out, String entryPath, BackupFile bf0, boolean includeAttributes, boolean includeLinks, String includeComponents, boolean dirPass)
		throws IOException
	{
		ArrayList dFChain = new ArrayList(128);
		BackupFile next = null;
		String sLastMod = null;

		boolean found = collectDeltaChain(bfs, out, dFChain, bf0);
		if (!found) { return;
		}
		// dummy entry that terminates the chain
		BackupFile dummy = new BackupFile(bf0);
		// dummy values
		dummy.setBackupJob("Dummy");
		// The dummy supplies FT=F, R=Dummy and Z=0 to the oldest entry of the chain.
		dummy.setType("F");
		dummy.setCrypto("Dummy");
		dummy.setFileSize(0);
		Iterator iFC = dFChain.iterator();

		// bf starts null and takes the first element; each later pass moves bf to the element read
		// ahead as next. For a chain d2, d1, full the pairs are (d2, d1), (d1, full), (full,
		// dummy), and the loop breaks after the third entry.
		for (BackupFile bf = null; (bf != null) || (iFC.hasNext()); bf = next)
		{
			if (bf == null)
			{
				bf = (BackupFile)iFC.next();
			}
			next = iFC.hasNext() ? (BackupFile)iFC.next() : dummy;
			sLastMod = bf.getLastModified();
			boolean bDel = bf.isDeleted();
			// The last-modified value must parse as a long. Values above the bound are read as
			// yyyyMMddHHmmssSSS in the default time zone and turned into epoch milliseconds, or 0
			// if parsing fails; smaller values, such as 1000, are written unchanged.
			long d = Long.parseLong(sLastMod);
			if (d > 19700000000000000L)
			{
				TimeZone tz = TimeZone.getDefault();
				Date date = null;
				if ((date = LogUtil.parseDate(sLastMod, "yyyyMMddHHmmssSSS", Locale.US, tz)) != null)
				{
					sLastMod = Long.toString(date.getTime());
				}
				else
				{
					sLastMod = "0";
				}
			}
			String sInJob = bf.getInBackupJob();
			// For files, a logical delete also marks the entry deleted.
			bDel = bf.isFile() ? bf.isLogicallyDeleted() || bDel : bDel;
			if (debugEnabled)
			{
				String fullPath = null;
				fullPath = bf.getFullPath();
				String msg = "[RestoreXML.writeDeltaFile] FullPath=" + fullPath;
				System.out.println(msg);
			}
			String type = bf.getType();
			String nextType = next.getType();
			out.write("<F");
			out.write(attribute("E", entryPath));
			out.write(attribute("J", sInJob));
			out.write(booleanAttribute("D", bDel));
			String fullPath = bf.getFullPath();
			// The path is encoded when attributes are included and either the BfsConfig debug
			// switch forces it or the path has characters XML cannot carry; ENCRYPT tells the
			// reader which form N holds.
			if ((includeAttributes) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(fullPath))))
			{
				out.write(attribute("ENCRYPT", "Y"));
				out.write(attribute("N", encodeValue(fullPath)));
			}
			else
			{
				out.write(attribute("ENCRYPT", "N"));
				out.write(attribute("N", fullPath));
			}
			out.write(attribute("T", sLastMod));
			// S is the file size for cloud stores and the data size otherwise; Z below follows the
			// same rule for the next file.
			if ((bfs instanceof CloudBackupFileOps))
			{ // cloud
				out.write(longAttribute("S", bf.getFileSize()));
			}
			else
			{ // non-cloud
				out.write(longAttribute("S", bf.getDataSize()));
			}
			out.write(longAttribute("O", bf.getOriginalFileSize()));
			out.write(attribute("C", bf.getCrypto()));
			out.write(attribute("Y", type));
			out.write(attribute("DJOB", bf.getBackupJob()));
			out.write(attribute("B", bf.getFullBackupJob()));
			out.write(attribute("FT", nextType));
			out.write(attribute("R", next.getCrypto()));
			if ((bfs instanceof CloudBackupFileOps))
			{ // cloud
				out.write(longAttribute("Z", next.getFileSize()));
			}
			else
			{ // non-cloud
				out.write(longAttribute("Z", next.getDataSize()));
			}
			String exMailID = bf.getExMailId();
			exMailID = exMailID == null ? "" : exMailID;
			out.write(attribute("MID", exMailID));

			String exMailFrom = bf.getExMailFrom();
			if ((includeLinks) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailFrom))))
			{
				out.write(attribute("EMFROM", "Y"));
				out.write(attribute("MFROM", exMailFrom == null ? "" : encodeValue(exMailFrom)));
			}
			else
			{
				out.write(attribute("EMFROM", "N"));
				out.write(attribute("MFROM", exMailFrom == null ? "" : exMailFrom));
			}

			String exMailTo = bf.getExMailTo();
			if ((includeLinks) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailTo))))
			{
				out.write(attribute("EMTO", "Y"));
				out.write(attribute("MTO", exMailTo == null ? "" : encodeValue(exMailTo)));
			}
			else
			{
				out.write(attribute("EMTO", "N"));
				out.write(attribute("MTO", exMailTo == null ? "" : exMailTo));
			}

			String exMailSubject = bf.getExMailSubject();
			exMailSubject = exMailSubject == null ? "" : exMailSubject;
			if ((includeAttributes) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailSubject))))
			{
				out.write(attribute("EMSUB", "Y"));
				out.write(attribute("MSUB", encodeValue(exMailSubject)));
			}
			else
			{
				out.write(attribute("EMSUB", "N"));
				out.write(attribute("MSUB", exMailSubject));
			}

			String exMailRecievedDate = bf.getExMailRecievedDate();
			exMailRecievedDate = exMailRecievedDate == null ? "" : exMailRecievedDate;
			out.write(attribute("MRDATE", exMailRecievedDate));

			String exMailSentDate = bf.getExMailSentDate();
			exMailSentDate = exMailSentDate == null ? "" : exMailSentDate;
			out.write(attribute("MSDATE", exMailSentDate));

			String filePermission = bf.getFilePermission();
			// Permissions with invalid XML characters are dropped to empty rather than encoded.
			filePermission = StringUtil.hasInvalidXmlChars(filePermission) ? "" : filePermission;
			filePermission = filePermission == null ? "" : filePermission;
			out.write(attribute("FPMIT", filePermission));

			String extType = bf.getExtType();
			extType = extType == null ? "" : extType;
			out.write(attribute("ETYPE", extType));

			String displayName = bf.getDisplayName();
			// Display names with invalid XML characters are dropped; any non-null name left is
			// always written encoded.
			displayName = StringUtil.hasInvalidXmlChars(displayName) ? "" : displayName;
			displayName = displayName == null ? "" : encodeValue(displayName);
			out.write(attribute("EDN", displayName));

			String sAOSize = bf.getActualOrgFileSize();
			sAOSize = sAOSize == null ? "" : sAOSize;
			out.write(attribute("AOSIZE", sAOSize));

			String sEncryptKey = next.getEncryptKey();
			sEncryptKey = sEncryptKey == null ? "" : sEncryptKey;
			out.write(attribute("ENCRYPT_KEY", sEncryptKey));
			out.write(attribute("CN", bf.getFullPath()));

			// The last parameter, filled from resolveLinks by writeFile, decides whether link
			// target paths may be encoded.
			writeFileSystemObject(bf, out, dirPass);

			writeChecksum(bf, out);

			out.write("/>");
			if (next == dummy)
			{ // has processed the last dummy location
				break;
			}
		}
	}

	/**
	 * Forwards to writeFile with this writer's store and selection, always passing
	 * flagLastJobsOnly false and flagLastDeltasOnly true whatever flags it is given.
	 */
	private boolean writeFileEntry(Writer out, String jobName, BackupFile file, boolean includeAttributes, boolean includeLinks, boolean flagLastJobsOnly, boolean flagLastDeltasOnly, boolean mergeDelta, String entryPath, Collection sortedChildren, String bfPath, boolean resolveLinks, boolean dirPass, BlockDB db)
			throws IOException
	{
		return writeFile(this.source, out, jobName, file, includeAttributes, includeLinks, false, true, mergeDelta, entryPath, sortedChildren, bfPath, resolveLinks, dirPass, db, this.options);
	}

	/**
	 * Writes one F entry and returns false for a directory already in db, true after a delta
	 * chain, otherwise the result of writing link targets, or false when links are not followed,
	 * the store is null or the file is not a file system object.
	 */
	private static boolean writeFile(BackupFileStore bfs, Writer out, String jobName, BackupFile file, boolean includeAttributes, boolean includeLinks, boolean flagLastJobsOnly, boolean flagLastDeltasOnly, boolean mergeDelta, String entryPath, Collection sortedChildren, String bfPath, boolean resolveLinks, boolean dirPass, BlockDB db, UserRestoreSelection selection)
			throws IOException
	{
		String sInJob = file.getInBackupJob();
		boolean bDel = file.isDeleted();
		String sLastMod = file.getLastModified();
		// Same last-modified conversion as in writeDeltaChain.
		long d = Long.parseLong(sLastMod);
		if (d > 19700000000000000L)
		{
			TimeZone tz = TimeZone.getDefault();
			Date date = null;
			if ((date = LogUtil.parseDate(sLastMod, "yyyyMMddHHmmssSSS", Locale.US, tz)) != null)
			{
				sLastMod = Long.toString(date.getTime());
			}
			else
			{
				sLastMod = "0";
			}
		}
		if (file.isFile())
		{
			// A full file (type F) that has had deltas made from it is reported deleted, as is any
			// delta-deleted file; for directories only the plain deleted flag counts.
			boolean numOfDeltaMade = (file.getType().equals("F")) && (file.getNumOfDeltaMade() > 0);
			bDel = (file.isLogicallyDeleted() || bDel) || numOfDeltaMade;
			if (file.isDeltaDeleted()) { bDel = true;
			}
		}
		if (file.isDir())
		{
			bDel = file.isDeleted();
		}
		String fullPath = file.getFullPath();
		if (debugEnabled)
		{
			String msg = "[RestoreXML.writeFile] FullPath=" + fullPath;
			System.out.println(msg);
		}
		String type = file.getType();
		// Full backup files and links to full files are never merged, so only deltas can take the
		// merge path; a merged file is reported with type F.
		if ((file.isFullBackupFile()) || (file.isLink2Full())) { mergeDelta = false;
		}
		if ((mergeDelta) && (file.isFile())) { type = "F";
		}
		if (file.isDir())
		{
			// Directories are keyed by full path; one seen before writes nothing and returns
			// false, keeping each directory to one entry per walk even when reached through
			// several links.
			IBptree$SimpleKey skey = new IBptree$SimpleKey(fullPath);
			if (db.containsKey(skey))
			{
				return false;
			}
			IBptree$SimpleValue sval = new IBptree$SimpleValue("");
			db.insert(skey, sval);
			// Commits on every 1024th insert: the mask keeps the low ten bits, so insertCount
			// 1024, 2048 and so on give zero.
			if ((++insertCount & 0x3FF) == 0)
			{
				db.commit();
			}
		}
		// Unmerged deltas are written as their whole chain instead of a single entry.
		if ((!mergeDelta) && ((file.isDeltaFile()) || (file.isLink2Delta())))
		{
			writeDeltaChain(bfs, out, jobName, file, includeAttributes, includeLinks, entryPath, resolveLinks);
			return true;
		}
		out.write("<F");
		out.write(attribute("E", jobName));
		// With the flags writeFileEntry passes (false, true), directories take the else branch and
		// get their own job in J.
		if ((file.isDir()) && (!flagLastJobsOnly) && (!flagLastDeltasOnly))
		{ // dir
			out.write(attribute("J", "ALL"));
			out.write(attribute("B", file.getInBackupJob()));
		}
		else
		{
			out.write(attribute("J", sInJob));
		}
		out.write(booleanAttribute("D", bDel));

		String fullPath2C = file.getFullPath();
		if ((includeAttributes) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(fullPath2C))))
		{
			out.write(attribute("ENCRYPT", "Y"));
			out.write(attribute("N", encodeValue(fullPath2C)));
		}
		else
		{
			out.write(attribute("ENCRYPT", "N"));
			out.write(attribute("N", fullPath2C));
		}
		out.write(attribute("T", sLastMod));
		if ((bfs instanceof CloudBackupFileOps))
		{ // cloud
			out.write(longAttribute("S", file.getFileSize()));
		}
		else
		{ // non-cloud
			out.write(longAttribute("S", file.getDataSize()));
		}
		// DJOB becomes ALL only for real directories under the same flag condition as J; links to
		// directories keep their backup job.
		boolean bFChk = (file.isDir()) && (!flagLastJobsOnly) && (!flagLastDeltasOnly) && (!file.isFileSystemObjectToDir());
		if (bFChk)
		{ // dir
			out.write(attribute("DJOB", "ALL"));
		}
		else
		{
			out.write(attribute("DJOB", file.getBackupJob()));
		}
		// For a merged delta, O carries the actual original size string instead of the stored
		// original size.
		if ((mergeDelta) && ((file.isDeltaFile()) || (file.isLink2Delta()))) { out.write(attribute("O", file.getActualOrgFileSize()));
		} else {
			out.write(longAttribute("O", file.getOriginalFileSize()));
		}
		String sCrypto = file.getCrypto();
		// When merging, the crypto flags are rebuilt with an empty cipher name, and deltas also
		// lose the checksummed flag.
		if (mergeDelta)
		{
			CryptoConfig cc = new CryptoConfig();
			cc.applyFlags(sCrypto);
			cc.setCipherName("");
			if ((file.isDeltaFile()) || (file.isLink2Delta()))
			{
				cc.setChecksummed(false);
			}
			sCrypto = cc.toFlags();
		}
		out.write(attribute("C", sCrypto));
		out.write(attribute("Y", type));

		String exMailID = file.getExMailId();
		exMailID = exMailID == null ? "" : exMailID;
		out.write(attribute("MID", exMailID));

		String exMailFrom = file.getExMailFrom();
		if ((includeLinks) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailFrom))))
		{
			out.write(attribute("EMFROM", "Y"));
			out.write(attribute("MFROM", exMailFrom == null ? "" : encodeValue(exMailFrom)));
		}
		else
		{
			out.write(attribute("EMFROM", "N"));
			out.write(attribute("MFROM", exMailFrom == null ? "" : exMailFrom));
		}

		String exMailTo = file.getExMailTo();
		if ((includeLinks) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailTo))))
		{
			out.write(attribute("EMTO", "Y"));
			out.write(attribute("MTO", exMailTo == null ? "" : encodeValue(exMailTo)));
		}
		else
		{
			out.write(attribute("EMTO", "N"));
			out.write(attribute("MTO", exMailTo == null ? "" : exMailTo));
		}

		String exMailSubject = file.getExMailSubject();
		exMailSubject = exMailSubject == null ? "" : exMailSubject;
		if ((includeAttributes) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(exMailSubject))))
		{
			out.write(attribute("EMSUB", "Y"));
			out.write(attribute("MSUB", encodeValue(exMailSubject)));
		}
		else
		{
			out.write(attribute("EMSUB", "N"));
			out.write(attribute("MSUB", exMailSubject));
		}

		String exMailRecievedDate = file.getExMailRecievedDate();
		exMailRecievedDate = exMailRecievedDate == null ? "" : exMailRecievedDate;
		out.write(attribute("MRDATE", exMailRecievedDate));

		String exMailSentDate = file.getExMailSentDate();
		exMailSentDate = exMailSentDate == null ? "" : exMailSentDate;
		out.write(attribute("MSDATE", exMailSentDate));

		String filePermission = file.getFilePermission();
		filePermission = StringUtil.hasInvalidXmlChars(filePermission) ? "" : filePermission;
		filePermission = filePermission == null ? "" : filePermission;
		out.write(attribute("FPMIT", filePermission));
		String extType = file.getExtType();
		extType = extType == null ? "" : extType;
		out.write(attribute("ETYPE", extType));

		String displayName = file.getDisplayName();
		displayName = StringUtil.hasInvalidXmlChars(displayName) ? "" : displayName;
		displayName = displayName == null ? "" : encodeValue(displayName);
		out.write(attribute("EDN", displayName));
		String sAOSize = file.getActualOrgFileSize();
		sAOSize = sAOSize == null ? "" : sAOSize;
		out.write(attribute("AOSIZE", sAOSize));
		String sEncryptKey = file.getEncryptKey();
		sEncryptKey = sEncryptKey == null ? "" : sEncryptKey;
		out.write(attribute("ENCRYPT_KEY", sEncryptKey));

		writeFileSystemObject(file, out, resolveLinks);

		// MERGE_DELTA is Y only for a delta or link-to-delta written while merging.
		out.write(booleanAttribute("MERGE_DELTA", (!mergeDelta) || (!(file.isDeltaFile()) && (!file.isLink2Delta())) ? false : true));

		String cn = file.getFullPath();
		// CN is encoded only when dirPass is on and the path has invalid XML characters; the debug
		// switch does not force it here.
		if ((dirPass) && (StringUtil.hasInvalidXmlChars(cn)))
		{
			out.write(attribute("ENCRYPT_CN", "Y"));
			out.write(attribute("CN", encodeValue(cn)));
		}
		else
		{
			out.write(attribute("ENCRYPT_CN", "N"));
			out.write(attribute("CN", cn));
		}

		writeChecksum(file, out);

		out.write("/>");
		// Link targets follow this entry as separate F elements, only when the selection follows
		// links, a store is present and the file is a file system object.
		if (!selection.isFollowLink())
		{
			return false;
		}
		if (bfs == null)
		{
			return false;
		}
		if (!file.isFileSystemObject())
		{
			return false;
		}
		return writeSymlinkTargets(bfs, out, jobName, file, includeAttributes, includeLinks, flagLastJobsOnly, flagLastDeltasOnly, mergeDelta, sortedChildren, bfPath, resolveLinks, dirPass, db, selection);
	}

	/**
	 * Writes the entries the link points to, returning true when targets were found or the link
	 * was handled already; with no selection it writes nothing and returns true.
	 */
	private static boolean writeSymlinkTargets(BackupFileStore bfs, Writer out, String jobName, BackupFile bfSymLink, boolean includeAttributes, boolean includeLinks, boolean flagLastJobsOnly, boolean flagLastDeltasOnly, boolean mergeDelta, Collection sortedChildren, String sRightAfterJob, boolean resolveLinks, boolean dirPass, BlockDB db, UserRestoreSelection urs)
			throws IOException
	{
		if (urs == null) return true;
		String sTarCanonicalPath = bfSymLink.getFullPath();

		IBptree$SimpleKey skey = new IBptree$SimpleKey("l" + '\uffff' + sTarCanonicalPath);
		if (db.containsKey(skey))
		{
			return true;
		}
		IBptree$SimpleValue sval = new IBptree$SimpleValue("");
		db.insert(skey, sval);
		if ((++insertCount & 0x3FF) == 0)
		{
			db.commit();
		}
		ArrayList symlinkTargetFiles = findSymlinkTargets(bfs, bfSymLink, sRightAfterJob, urs);
		// No target found: an INFO element naming the link, job and selection is written, and
		// false is returned below.
		if (symlinkTargetFiles.isEmpty())
		{
			String sBfSymLink = bfs instanceof CloudFileSystem ? bfSymLink.toString((CloudFileSystem)bfs) : bfSymLink.toString();
			String str = MessageFormat.format("[RestoreXML.getSymlinkTargetFiles] Failed to obtain symlink target for bfSymLink=''{0}'', sRightAfterJob=''{1}'', urs=''{2}''", new Object[] { sBfSymLink, sRightAfterJob, urs });
			out.write("<INFO");
			out.write(attribute("R", str));
			out.write("/>");
		}
		for (Iterator iter = symlinkTargetFiles.iterator(); iter.hasNext(); ) {
			BackupFile bfTargetFile = (BackupFile)iter.next();
			try
			{
				// Targets go through writeFile with an empty entry path, so they may in turn be
				// deltas or links; an exception from one target is swallowed so the remaining
				// targets are still written.
				writeFile(bfs, out, jobName, bfTargetFile, includeAttributes, includeLinks, flagLastJobsOnly, flagLastDeltasOnly, mergeDelta, "", sortedChildren, sRightAfterJob, resolveLinks, dirPass, db, urs);
			}
			catch (Exception e) {}
		}
		if (!symlinkTargetFiles.isEmpty()) { return true;
		}
		return false;
	}

	/**
	 * Finds the entries in the link target's parent directory whose name equals the target's file
	 * name and whose file-or-directory kind matches the link's.
	 */
	private static ArrayList findSymlinkTargets(BackupFileStore bfs, BackupFile bfSymLink, String sRightAfterJob, UserRestoreSelection urs)
			throws BfsException, LfsException
	{
		String sTarCanonicalPath = bfSymLink.getFileSystemObjectTargetCanonicalPath();
		ArrayList symlinkTargetFiles = new ArrayList(32);
		String sTargetDir = FileUtil.getParentPath(sTarCanonicalPath);
		String sTargetName = FileUtil.getFileName(sTarCanonicalPath);
		ArrayList arrDirCn = new ArrayList(10);
		// Lists the target's parent directory with the same mode rules as the main walk.
		for (Iterator it = listChildren(bfs, urs, sTargetDir, sRightAfterJob); it.hasNext(); )
		{
			BackupFile bf = (BackupFile)it.next();
			int iCompare = sTargetName.compareTo(bf.getName());
			boolean bTypesCompatible = (bfSymLink.isFile() && bf.isFile()) || (bfSymLink.isDir() && bf.isDir());
			if (!bTypesCompatible)
			{
				continue;
			}

			// Stops at the first compatible child whose name sorts after the target, which assumes
			// the listing is in ascending String.compareTo order; for target b and children a, b,
			// c it passes a, takes b and stops at c.
			if (iCompare < 0) { break;
			}
			if (iCompare == 0)
			{
				if ((bf.isDir()) && (!bf.isFileSystemObject()))
				{ // add each folder only once
					String sTarCN = bf.getFullPath();
					if (arrDirCn.contains(sTarCN))
					{
						continue;
					}
					arrDirCn.add(sTarCN);
				}
				symlinkTargetFiles.add(bf);
				// In PIT mode only the first match is kept; other modes collect every matching
				// entry.
				if (urs.getMode() == ScopeType.PIT) { break;
				}
			}
		}
		return symlinkTargetFiles;
	}

	/**
	 * Collects the backup files needed to unpack the given backup file,
	 * starting with the given file and going back to its full backup file.
	 * If the chain is broken, an ERROR entry is written and false is returned.
	 *
	 * @param dFChain list receiving the backup files of the chain
	 * @param bfLastFile the last backup file used to unpack this file.
	 * @return true if the chain reaches a full backup file.
	 */
	private static boolean collectDeltaChain(BackupFileStore bfs, Writer out, ArrayList<BackupFile> dFChain, BackupFile bfLastFile)
		throws IOException
	{
		// The starting file is always first in the chain, so a full file alone is a complete
		// one-element chain.
		dFChain.add(bfLastFile);
		if (bfLastFile.isFullBackupFile())
		{
			return true;
		}
		String sFullPath = bfLastFile.getFullPath();
		String sInJob = bfLastFile.getInBackupJob();
		String sCurrDtJob = bfLastFile.getBackupJob();
		boolean found = false;
		// Opens the entries for this path in sInJob as plain files.
		BackupFileList list = bfs.open(sInJob, sFullPath, BackupFileType.FILE.getCode(), false);
		String sFullBackupJob = bfLastFile.getFullBackupJob();
		for (BackupFile bf : (Iterable<BackupFile>) list)
		{
			if ((bf.isChecksumPairFile()) || (bf.isLinkChecksumFile()))
			{
				continue;
			}
			String sDtJob = bf.getBackupJob();
			// An entry joins the chain when its job sorts before the starting file's job and
			// equals the full-backup job expected next; for a delta in J3 pointing at J2, the J2
			// entry is added and its own full-backup job becomes the next one sought. The
			// comparison stays against the starting file's job throughout.
			if ((sCurrDtJob.compareTo(sDtJob) > 0) && (sDtJob.equals(sFullBackupJob)))
			{
				dFChain.add(bf);
				// Reaching a full file or a link to one completes the chain.
				if ((bf.isFullBackupFile()) || (bf.isLink2Full()))
				{
					found = true;
					break;
				}
				sFullBackupJob = bf.getFullBackupJob();
			}
		}
		// Running out of entries leaves the chain broken; the ERROR names the job that was still
		// being looked for.
		if (!found)
		{
			String sMsg = "[RestoreXML.getDeltaChain]  Failed to find backup file of sInJob='" + sInJob + "' sFullPath='" + sFullPath + "' Job='" + sFullBackupJob + "'" + " in file chain.";
			writeError(out, sFullPath, sMsg);
			return false;
		}
		return found;
	}

	/**
	 * Writes the flag as Y or N.
	 */
	private static String booleanAttribute(String name, boolean flag)
	{
		return attribute(name, flag ? "Y" : "N");
	}

	private static String longAttribute(String name, long num)
	{
		return attribute(name, Long.toString(num));
	}

	/**
	 * Builds name="value" with a space on both sides and the value XML-escaped by StringUtil, so
	 * attribute("J", "x") gives  J="x"  with those spaces.
	 */
	private static String attribute(String name, String value)
	{
		StringBuffer sb = new StringBuffer(100);
		sb.append(" ");
		sb.append(name);
		sb.append("=\"");
		sb.append(StringUtil.escapeXml(value));
		sb.append("\" ");
		return sb.toString();
	}

	/**
	 * Encodes the UTF-8 bytes of the value with LineCommandUtil.encode, and null as an empty
	 * string; the Y/N flags such as ENCRYPT and EMFROM tell the reader when a value is in this
	 * form.
	 */
	private static String encodeValue(String sVal)
		throws UnsupportedEncodingException
	{
		if (sVal == null)
		{
			return "";
		}
		byte[] enc = sVal.getBytes("UTF8");
		String code = LineCommandUtil.encode(enc);
		return code;
	}

	/**
	 * Writes an ERROR element with the path in N, encoded when it has invalid XML characters, and
	 * the reason in R.
	 */
	private static void writeError(Writer out, String entryPath, String message)
		throws IOException
	{
		out.write("<ERROR");
		if (StringUtil.hasInvalidXmlChars(entryPath))
		{
			out.write(attribute("ENCRYPT", "Y"));
			out.write(attribute("N", encodeValue(entryPath)));
		}
		else
		{
			out.write(attribute("ENCRYPT", "N"));
			out.write(attribute("N", entryPath));
		}
		out.write(attribute("R", message));
		out.write("/>");
	}

	/**
	 * Writes the link type, target path, target type and canonical target path; the boolean
	 * parameter only decides whether the target paths may be encoded.
	 */
	private static void writeFileSystemObject(BackupFile file, Writer out, boolean includeComponents)
			throws IOException
	{
		byte fileSystemObjectType = file.getFileSystemObjectType();
		String fileSystemObjectTargetPath = file.getFileSystemObjectTargetPath();
		byte fileSystemObjectTargetType = file.getFileSystemObjectTargetType();
		String fileSystemObjectTargetCanonicalPath = file.getFileSystemObjectTargetCanonicalPath();
		// A junction flagged incorrect is written as no link: types -1 and empty target paths.
		if (file.isIncorrectJunction())
		{
			fileSystemObjectType = -1;
			fileSystemObjectTargetPath = null;
			fileSystemObjectTargetType = -1;
			fileSystemObjectTargetCanonicalPath = null;
		}
		out.write(longAttribute("FILE_SYSTEM_OBJECT_TYPE", fileSystemObjectType));
		if ((includeComponents) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(fileSystemObjectTargetPath))))
		{
			out.write(attribute("ESLTAR", "Y"));
			out.write(attribute("FILE_SYSTEM_OBJECT_TARGET_PATH", fileSystemObjectTargetPath == null ? "" : encodeValue(fileSystemObjectTargetPath)));
		}
		else
		{
			out.write(attribute("ESLTAR", "N"));
			out.write(attribute("FILE_SYSTEM_OBJECT_TARGET_PATH", fileSystemObjectTargetPath == null ? "" : fileSystemObjectTargetPath));
		}
		out.write(longAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE", fileSystemObjectTargetType));
		if ((includeComponents) && ((BfsConfig.restoreEncodeEnforceDebug) || (StringUtil.hasInvalidXmlChars(fileSystemObjectTargetCanonicalPath))))
		{
			out.write(attribute("ESLTARC", "Y"));
			out.write(attribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", fileSystemObjectTargetCanonicalPath == null ? "" : encodeValue(fileSystemObjectTargetCanonicalPath)));
		}
		else
		{
			out.write(attribute("ESLTARC", "N"));
			out.write(attribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", fileSystemObjectTargetCanonicalPath == null ? "" : fileSystemObjectTargetCanonicalPath));
		}
	}

	private static void writeChecksum(BackupFile file, Writer out)
			throws IOException
	{
		long sCheckSum = file.getCheckSum();
		// A checksum of -1 is written as 0.
		if (sCheckSum == -1L)
		{
			out.write(attribute("CHKSUM", "0"));
		}
		else
		{
			out.write(attribute("CHKSUM", Long.toString(sCheckSum)));
		}
	}

	/**
	 * In ALL mode the store is searched under fullPath with empty extra arguments; in other modes
	 * it is listed after sRightAfterJob; both use the selection's file filter.
	 */
	private static Iterator listChildren(BackupFileStore bfs, UserRestoreSelection urs, String fullPath, String sRightAfterJob)
			throws BfsException, LfsException
	{
		NameFilter filter = urs.getFileFilter();
		Iterator iter;
		if (urs.getMode() == ScopeType.ALL) {
			iter = bfs.search(fullPath, filter, "", "");
		} else {
			iter = bfs.list(sRightAfterJob, fullPath, filter);
		}
		return iter;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast to T unchecked, so the original throwable is thrown as is; the
		// method never returns normally, and its RuntimeException return type only lets callers
		// write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
