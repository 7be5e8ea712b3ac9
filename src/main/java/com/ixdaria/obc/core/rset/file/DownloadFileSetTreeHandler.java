/*
 * Builds DownloadFileSet groups from an XML file listing. startElement turns each F or D element's
 * attributes into a RestoreFile and pushes it on pendingFiles. endElement pops it and either
 * starts a directory set (type T) or adds the file to a file set, handing finished sets to
 * treeSink. Directory sets stay on setStack while later paths fall under them. popSetsUntil
 * flushes those that no longer do, and a ROOT end flushes them all. ERROR and INFO elements go to
 * the status listener, and context.commit runs every 1024 start tags.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LineCommandUtil;
import com.alrero.backup.PathTree;
import com.alrero.backup.RestoreJob;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class DownloadFileSetTreeHandler extends DefaultHandler
{
	/**
	 * Pushed at each F/D start and popped at its end, so its depth is the number of F/D elements
	 * still open.
	 */
	private ElementStack pendingFiles;

	/**
	 * Receives sets through insertFileSet, both newly started sets and the closing copies made by
	 * popSetsUntil.
	 */
	private DownloadFileSetTree treeSink;

	/**
	 * Most recently created set; file entries with the same path as currentDir are added to it.
	 */
	private DownloadFileSet currentSet;

	/**
	 * Path of the file set still accepting entries; "" forces the next file entry to start a new
	 * set.
	 */
	private String currentDir;

	private int elementCount;

	/**
	 * Directory sets whose subtree may still receive entries, innermost on top.
	 */
	private KeyPath setStack;

	/**
	 * Set of an element that ended while an enclosing F/D element was still open; the next element
	 * to end makes it the target of its own set.
	 */
	private DownloadFileSet pendingTarget;

	/**
	 * Supplies commit, downloadFiles, the status listener, the restore set and the path separator.
	 */
	private final DownloadFileSetTree context;

	public DownloadFileSetTreeHandler(DownloadFileSetTree instance, DownloadFileSetTree sink)
	{
		context = instance;
		pendingFiles = new ElementStack(this);
		currentDir = "";
		elementCount = 0;
		setStack = new PathTree();
		pendingTarget = null;
		treeSink = sink;
	}

	public final void startElement(String url, String str1, String str2, Attributes att) throws SAXException
	{
		try
		{
			RestoreJob.isLoggingEnabled();
			// With the counter starting at 0, this is true on start tags 1, 1025, 2049 and so on,
			// so the very first tag also commits.
			if ((elementCount++ & 0x3ff) == 0)
				context.commit();
			// Uses the local name, falling back to the qualified name when the parser is not
			// namespace-aware and leaves it empty.
			String str = str1;
			if ("".equals(str))
				str = str2;
			if ("ERROR".equals(str))
			{
				// Without attributes the element is skipped entirely, including the currentDir
				// reset.
				if (att == null)
					return;
				String name = "";
				String reason = "";
				int attc = att.getLength();
				for (int i = 0; i < attc; i++)
				{
					String n = att.getQName(i);
					if ("N".equals(n))
						name = att.getValue(i);
					else if ("R".equals(n))
						reason = att.getValue(i);
				}
				String errMsg = DownloadFileSetTree.getResource().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", name, reason);
				context.context.statusListener.reportError(errMsg) ;
				// Resetting stops the next file entry from joining the set that was open before
				// the error.
				currentDir = "";
			}
			if ("INFO".equals(str))
			{
				if (att == null)
					return;
				String mesg = "";
				int attc = att.getLength();
				for (int i = 0; i < attc; i++)
				{
					String n = att.getQName(i);
					if ("R".equals(n))
					{
						mesg = att.getValue(i);
						break;
					}
				}
				// Only the first R attribute is logged; with none, an empty message is logged.
				context.context.statusListener.logInfo(mesg) ;
				currentDir = "";
			}
			else if ("ROOT".equals(str))
				;
			else if ("F".equals(str) || "D".equals(str))
			{
				int attc = att.getLength();
				for (int i = 0; i < attc; i++)
				{
					String n = att.getQName(i);
					if ("N".equals(n))
					{
						att.getValue(i);
						break;
					}
				}

				// Attributes missing from the element keep these empty, zero or false values.
				String aName = "";
				String aJob = "";
				String aSize = "";
				String aLastModified = "";
				String aC = "";
				String aY = "";
				String aOriginalSize = "";
				String aB = "";
				String aR = "";
				long aZ = 0;
				String aJ = "";
				boolean aSltMailEnc = false;
				boolean aSltEnc = false;
				String aMid = "", aMFrom = "", aMTo = "", aMSubject = "", aMRecieveDate = "", aMSentDate = "";
				String aFileProcessMonitorInformationMIT = "";
				String aExceptionType = "";
				long aChecksum = 0;
				long aAOS = 0;

				boolean isMergeDelta = false;
				String aFSOType = "";
				String aFSOTargetPath = "";
				String aFSOTargetCanonicalPath = "";
				String aFSOTargetType = "";
				String aCanonicalPath = "";
				String aHashedPath = "";
				String aHashedName = "";
				String aDisplayName = "";
				boolean aFSOTargetPathEnc = false;
				boolean aFSofCanonicalPathEnc = false;

				// Unknown attribute names are ignored, and a repeated name overwrites the earlier
				// value.
				for (int i = 0; i < attc; i++)
				{
					String n = att.getQName(i);
					if ("N".equals(n))
						aName = att.getValue(i);
					else if ("ENCRYPT".equals(n))
						aSltEnc = "Y".equals(att.getValue(i));
					else if ("ENCRYPT_CN".equals(n))
						aSltMailEnc = "Y".equals(att.getValue(i));
					else if ("E".equals(n))
						att.getValue(i);
					else if ("J".equals(n))
						aJ = att.getValue(i);
					else if ("S".equals(n))
						aSize = att.getValue(i);
					else if ("T".equals(n))
						aLastModified = att.getValue(i);
					else if ("C".equals(n))
						aC = att.getValue(i);
					else if ("Y".equals(n))
						aY = att.getValue(i);
					else if ("O".equals(n))
						aOriginalSize = att.getValue(i);
					else if ("D".equals(n))
						"Y".equals(att.getValue(i));
					else if ("B".equals(n))
						aB = att.getValue(i);
					else if ("R".equals(n))
						aR = att.getValue(i);
					else if ("Z".equals(n))
					{
						String tFullBackupFileSize = att.getValue(i);
						// A missing or empty Z gives 0; non-numeric text throws
						// NumberFormatException, which the catch below wraps.
						aZ = (tFullBackupFileSize == null || "".equals(tFullBackupFileSize)) ? 0 : Long.parseLong(tFullBackupFileSize);
					}
					else if ("FT".equals(n))
						att.getValue(i);
					else if ("DJOB".equals(n))
						aJob = att.getValue(i);
					else if ("MID".equals(n))
					{
						String tmp = att.getValue(i);
						// The literal text "null" is treated like an absent value and stored as
						// "".
						aMid = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("MFROM".equals(n))
					{
						String tmp = att.getValue(i);
						aMFrom = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("MTO".equals(n))
					{
						String tmp = att.getValue(i);
						aMTo = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("MSUB".equals(n))
					{
						String tmp = att.getValue(i);
						aMSubject = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("MRDATE".equals(n))
					{
						String tmp = att.getValue(i);
						aMRecieveDate = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("MSDATE".equals(n))
					{
						String tmp = att.getValue(i);
						aMSentDate = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("FPMIT".equals(n))
					{
						String tmp = att.getValue(i);
						aFileProcessMonitorInformationMIT = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("ETYPE".equals(n))
					{
						String tmp = att.getValue(i);
						aExceptionType = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? "" : att.getValue(i);
					}
					else if ("AOSIZE".equals(n))
					{
						String tmp = att.getValue(i);
						aAOS = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? 0 : Long.parseLong(tmp);
					}
					else if ("FILE_SYSTEM_OBJECT_TYPE".equals(n))
						aFSOType = att.getValue(i);
					else if ("FILE_SYSTEM_OBJECT_TARGET_PATH".equals(n))
						aFSOTargetPath = att.getValue(i);
					else if ("FILE_SYSTEM_OBJECT_TARGET_TYPE".equals(n))
						aFSOTargetType = att.getValue(i);
					else if ("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH".equals(n))
						aFSOTargetCanonicalPath = att.getValue(i);
					else if ("MERGE_DELTA".equals(n))
						isMergeDelta = "Y".equals(att.getValue(i));
					else if ("CN".equals(n))
						aCanonicalPath = att.getValue(i);
					else if ("HP".equals(n))
						aHashedPath = att.getValue(i);
					else if ("HM".equals(n))
						aHashedName = att.getValue(i);
					else if ("EDN".equals(n))
					{
						String tmp = att.getValue(i);
						// The encoded display name is turned back into bytes and read as UTF-8.
						aDisplayName = new String(LineCommandUtil.decodeBytes(tmp), "UTF8");
					}
					else if ("ESLTAR".equals(n))
						aFSOTargetPathEnc = "Y".equals(att.getValue(i));

					else if ("ESLTARC".equals(n))
						aFSofCanonicalPathEnc = "Y".equals(att.getValue(i));

					else if ("CHKSUM".equals(n))
					{
						String tmp = att.getValue(i);
						aChecksum = ("null".equals(tmp) || tmp == null || "".equals(tmp)) ? 0 : Long.parseLong(tmp);
					}
				}

				// Decoding waits until after the loop, so the flag attributes may appear before or
				// after the values they apply to.
				if (aSltEnc)
					aName = new String(LineCommandUtil.decodeBytes(aName), "UTF8");
				if (aSltMailEnc)
					aCanonicalPath = new String(LineCommandUtil.decodeBytes(aCanonicalPath), "UTF8");

				if (aFSOTargetPathEnc)
					aFSOTargetPath = new String(LineCommandUtil.decodeBytes(aFSOTargetPath), "UTF8");

				if (aFSofCanonicalPathEnc)
					aFSOTargetCanonicalPath = new String(LineCommandUtil.decodeBytes(aFSOTargetCanonicalPath), "UTF8");

				// A missing O attribute gives 0.
				long f = "".equals(aOriginalSize) ? 0 : Long.parseLong(aOriginalSize);
				long s = "".equals(aOriginalSize) ? 0 : Long.parseLong(aSize);
				RestoreFile ctag = new RestoreFile(aY, aJob, aName, aLastModified, aChecksum, aC, true, "", s, f, aJ, 0, 0, aB, aMid, aMFrom, aMTo, aMSubject,
						aMRecieveDate, aMSentDate, aFileProcessMonitorInformationMIT, aExceptionType, Long.toString(aAOS), "", System.currentTimeMillis(), 0l, -1l, false, -1l, aDisplayName);
				// -1 marks "no type given" until the default below replaces it.
				byte FSOType;
				if (aFSOType != null && !"".equals(aFSOType))
					FSOType = Byte.parseByte(aFSOType);
				else
					FSOType = -1;
				// no type given: 0 for a directory, 2 for a file
				if (FSOType == -1)
					FSOType = ctag.isDir() ? (byte) 0 : (byte) 2;

				byte FSOTargetType;
				// Target type falls back to 1 when no target type text was given.
				if (aFSOTargetPath == null || "".equals(aFSOTargetType))
					FSOTargetType = 1;
				else
					FSOTargetType = Byte.parseByte(aFSOTargetType);

				ctag.setFileSystemObjectType(FSOType);
				// Types 16, 17, 18, 33 and 50 count as containers; the first one seen sets the
				// context's interrupted flag to true, and later ones leave it set.
				boolean isContainer = FSOType == 17 || FSOType == 18 || FSOType == 16 || FSOType == 33 || FSOType == 50;
				if (!DownloadFileSetTree.wasInterrupted(context) && isContainer)
					DownloadFileSetTree.setInterrupted(context, true);
				ctag.setFileSystemObjectTargetPath(aFSOTargetPath);
				ctag.setFileSystemObjectTargetCanonicalPath(aFSOTargetCanonicalPath);
				ctag.setFileSystemObjectTargetType(FSOTargetType);
				ctag.setCanonicalPath(aCanonicalPath);
				ctag.setFullBackupFileSize(aZ);
				ctag.setFullCrypto(aR);
				ctag.setHashedName(aHashedName);
				ctag.setHashedPath(aHashedPath);
				// Records whether an enclosing F/D element was still open at push time; endElement
				// reads it back as hasPendingParent. A top-level F therefore gets false.
				boolean hasPendingSiblings = this.pendingFiles.items.size() > 0;
				this.pendingFiles.push(new PendingFile(this, hasPendingSiblings, ctag, isContainer, isMergeDelta));
			}
		}
		catch (Throwable t)
		{
			// Any failure, such as a bad number or an encoding error, stops the parse as a
			// SAXException that keeps the original cause.
			SAXException sax = new SAXException("[DownloadFileSetTree.DownloadFileSetTreeHandler.startElement]" + " Unknown " + "Throwable");
			sax.initCause(t);
			throw sax;
		}
	}

	public final void endElement(String url, String str1, String str2) throws SAXException
	{
		try
		{
			// lets the handler below compile
			if (false) throw (IOException) null;
			// Matches on the qualified name only. At the end of ROOT, a null path flushes every
			// directory set still on setStack.
			if ("ROOT".equals(str2))
				popSetsUntil(null);
			if ("F".equals(str2) || "D".equals(str2))
			{
				// If pop yields null there is no element to finish.
				PendingFile pf = this.pendingFiles.pop();
				if (pf == null)
					return;
				// True when the element just ended is outermost, with no enclosing F/D element
				// left open.
				boolean hasPendingSiblings = this.pendingFiles.isEmpty();
				boolean hasPendingParent = pf.hasPendingSiblings;
				RestoreFile ctag = pf.file;
				boolean isSpecialType = pf.isContainer;
				boolean isMergeDelta = pf.isMergeDelta;
				// For container types, a clone pointed at the target canonical path is added to
				// downloadFiles unless an equal entry is already there.
				if (isSpecialType)
				{
					RestoreFile modFile = (RestoreFile) ctag.clone();
					modFile.setFullPath(ctag.getFileSystemObjectTargetCanonicalPath());
					modFile.setCanonicalPath(ctag.getFileSystemObjectTargetCanonicalPath());
					boolean rFileDuplicate = false;
					Iterator it = context.downloadFiles.iterator();
					while (it.hasNext())
					{
						RestoreFile tempFile = (RestoreFile) it.next();
						if (tempFile.equals(modFile))
						{
							rFileDuplicate = true;
							break;
						}
					}
					synchronized (context.downloadFiles)
					{
						if (!rFileDuplicate)
							context.downloadFiles.add(modFile);
					}
				}
				String path = ctag.getFullPath();
				String mtime = ctag.getLastModified();
				String exMailId = ctag.getExMailId();
				String exMailFrom = ctag.getExMailFrom();
				String exMailTo = ctag.getExMailTo();
				String exMailSubject = ctag.getExMailSubject();
				String exMailRecievedDate = ctag.getExMailRecievedDate();
				String exMailSentDate = ctag.getExMailSentDate();
				String filePermission = ctag.getFilePermission();
				String extType = ctag.getExtType();
				long actualOrgFileSize = ctag.getActualOrgFileSizeLong();
				String type = ctag.getType();
				String job = ctag.getBackupJob();
				byte fsotype = ctag.getFileSystemObjectType();
				String fsoTargetPath = ctag.getFileSystemObjectTargetPath();
				String fsoTargetCanonicalPath = ctag.getFileSystemObjectTargetCanonicalPath();
				byte fsoTargetType = ctag.getFileSystemObjectTargetType();
				String cPath = ctag.getCanonicalPath();
				String displayName = ctag.getDisplayName();

				// Restore sets of any other type always pass. For the named type, an entry is
				// skipped only when the version is the 2010-or-above kind, the entry is not
				// selected and its path ends in components or writers.
				if (!"Microsoft Exchange Server".equals(context.context.restoreSet.getType())
						|| ctag != null && (!MSExchangeBackupManager.isExchange2010orAboveType(context.context.restoreSet.getVersion()) || context.context.restoreSet.isSelected(ctag)
								|| (!path.endsWith("components") && !path.endsWith("writers"))))
				{
					// Only entries without an open enclosing element close the directory sets
					// whose subtree does not hold this path.
					if (!hasPendingParent)
						popSetsUntil(path);
					if ("T".equals(type))
					{
						// set the last xml saved under the directory
						DownloadFileSetTree.setLastXmlDir(context, path) ;

						// Each T entry starts its own set marked as a start directory and holding
						// the entry itself.
						currentSet = new DownloadFileSet(path, mtime, exMailId, exMailFrom, exMailTo, exMailSubject, exMailRecievedDate, exMailSentDate,
								filePermission, extType, actualOrgFileSize, type, job, fsotype, fsoTargetPath, fsoTargetCanonicalPath, fsoTargetType,
								isMergeDelta, cPath, displayName, context.context);
						currentSet.setStartDir(true);
						DownloadFileSetTree.log("Add Set Dir =" + ctag.getFullPath());
						currentSet.addFile(ctag);
						// Only sets from outermost elements go straight to the sink; nested ones
						// are linked through pendingTarget instead.
						if (hasPendingSiblings)
							treeSink.insertFileSet(currentSet);
						boolean isSpecialFile = 18 == fsotype || 17 == fsotype || 16 == fsotype || 33 == fsotype || 34 == fsotype || 50 == fsotype
								|| 49 == fsotype;
						// Special types and nested entries are not pushed, so later paths never
						// nest under them.
						if (!hasPendingParent && !isSpecialFile)
							setStack.push(currentSet);
						currentDir = "";
					}
					else
					{
						// set the last xml saved
						DownloadFileSetTree.setLastXmlFile(context, path) ;

						// Consecutive entries with the same path share one set, but only while
						// currentDir keeps that path.
						boolean newSet = currentDir == null || !currentDir.equals(path);
						if (newSet)
						{
							currentSet = new DownloadFileSet(path, mtime, exMailId, exMailFrom, exMailTo, exMailSubject, exMailRecievedDate, exMailSentDate,
									filePermission, extType, actualOrgFileSize, "F", job, fsotype, fsoTargetPath, fsoTargetCanonicalPath, fsoTargetType,
									isMergeDelta, cPath, displayName, context.context);
							currentDir = path;
						}
						currentSet.addFile(ctag);
						if (newSet && hasPendingSiblings)
							treeSink.insertFileSet(currentSet);
						// Example: a full backup job of 100 and a backup job of 105 make a delta,
						// so currentDir keeps the path and the next entry for that path joins this
						// set. A full job of -1, or one equal to the backup job, resets it.
						boolean isDeltaSet = ctag.getLongFullBackupJob() != -1L && ctag.getLongFullBackupJob() != ctag.getLongBackupJob();
						if (!isDeltaSet)
							currentDir = "";
					}
				}
				// The set from the element that ended before this one becomes the target of the
				// current set, unless they are the same set. The link is then cleared.
				if (pendingTarget != null)
				{
					if (currentSet != pendingTarget)
						currentSet.setTarget(pendingTarget);
					pendingTarget = null;
				}
				// A nested element's set waits here to become the target of the next set that
				// ends.
				if (!hasPendingSiblings)
					pendingTarget = currentSet;
			}
		}
		catch (IOException t)
		{
			// Only IOException is wrapped here; unchecked exceptions leave the method as they are.
			SAXException sax = new SAXException("[DownloadFileSetTree.DownloadFileSetTreeHandler.endElement]" + " Unknown " + "IOException");
			sax.initCause(t);
			throw sax;
		}
	}

	/**
	 * Pops every directory set that neither equals path nor is an ancestor of it, and stops at the
	 * first that is. The separator is added so that "/a/b" is an ancestor of "/a/b/x" but not of
	 * "/a/bc". A null path pops them all.
	 */
	private void popSetsUntil(String path)
	{
		DownloadFileSet currentSet;
		while ((currentSet = (DownloadFileSet) setStack.peek()) != null)
		{
			String currentPath = currentSet.getCanonicalPath();
			String currentAncestorsPath = currentPath.endsWith("" + DownloadFileSetTree.getPathSeparator(context)) ? currentPath : currentPath + DownloadFileSetTree.getPathSeparator(context);
			if (path != null && (path.equals(currentPath) || path.startsWith(currentAncestorsPath)))
				break;
			// The sink gets a copy marked as not a start directory and with no key, leaving the
			// copy inserted earlier unchanged.
			currentSet = (DownloadFileSet)currentSet.clone();
			currentSet.setStartDir(false);
			currentSet.setKey(null);
			treeSink.insertFileSet(currentSet);
			setStack.pop();
		}
	}
}
