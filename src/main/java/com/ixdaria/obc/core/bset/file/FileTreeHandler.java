package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.obc.core.DebugLog;
import com.alrero.backup.LineCommandUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a remote file list and inserts its entries into the block database.
 */

final class FileTreeHandler extends DefaultHandler
{
	private BlockDB blockDb;

	private int elementCount = 0;

	private final RemoteBDB owner;

	/**
	 * Class constructor.
	 *
	 * @param owner RemoteBDB The parent RemoteBDB object.
	 * @param db BlockDB The index file object.
	 */
	public FileTreeHandler(RemoteBDB owner, BlockDB db)
	{
		this.owner = owner;

		if(DebugLog.debugEnabled)
		{
			DebugLog.debugFiltered("FileTreeHandler", "init", db.toString());
		}

		blockDb = db;
	}

	/**
	 * Receive notification of the start of an element.
	 *
	 * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if
	 *            Namespace processing is not being performed.
	 * @param localName The local name (without prefix), or the empty string if Namespace processing
	 *            is not being performed.
	 * @param qName The qualified name.
	 * @param attr The attributes attached to the element. If there are no attributes, it shall be
	 *            an empty Attributes object.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException
	{
		String tag = RemoteBDB.isPrintOut() ? "[RemoteBDB.FileTreeHandler.startElement] " : "";

		// Checked on every element so that a stop request aborts the parse on the next element.
		if(owner.stopped)
		{
			throw new RuntimeException("User Interrupted");
		}

		// elementCount is incremented on every element, and the mask is zero once per 1024,
		// starting with the first element. A commit failure is ignored, so parsing continues.
		if(((elementCount++) & 0x3FF) == 0)
		{
			try
			{
				// commit every 1024 elements
				blockDb.commit();
			}
			catch(Exception e)
			{
			}

			System.gc();
			System.runFinalization();
		}

		try
		{
			String tagValue = localName;
			if(DebugLog.debugEnabled) DebugLog.debugFiltered("FileTreeHandler", "startElement qName", qName);
			if(DebugLog.debugEnabled) DebugLog.debugFiltered("FileTreeHandler", "startElement lName", localName);

			// Without namespace processing localName is empty, so the qualified name is used.
			if("".equals(tagValue))
			{
				tagValue = qName;
			}
			if("ROOT".equals(tagValue))
			{
				if(DebugLog.debugEnabled)
				{
					DebugLog.debugFiltered("FileTreeHandler", "startElement", "ROOT");
				}
			}
			else if("F".equals(tagValue) || "D".equals(tagValue))
			{
				if(DebugLog.debugEnabled)
				{
					DebugLog.debugFiltered("FileTreeHandler", "startElement Tag is", "F");
				}

				String encode = attr.getValue("E");
				boolean isEncode = "Y".equals(encode);
				String path = null;

				if("D".equals(tagValue))
				{
					path = attr.getValue("N");
					// Only D elements name their path in N; F elements use FFULLPATH.
					RemoteBDB.setLastXmlDir(owner, path);
				}
				else
				{
					path = attr.getValue("FFULLPATH");
				}

				if(isEncode) path = new String(LineCommandUtil.decode(path), "UTF8");

				String type = attr.getValue("T");

				String mtime_str = attr.getValue("R");
				// A missing R means modification time 0; a missing or empty S gives checksum -1.
				long mtime = mtime_str == null ? 0 : Long.parseLong(mtime_str);

				String orgPath = attr.getValue("V");

				String ver = attr.getValue("C");

				String chksum_str = attr.getValue("S");
				long chksum = (chksum_str == null || "".equals(chksum_str)) ? -1 : Long.parseLong(chksum_str);

				String dLevel_str = attr.getValue("D");
				int dLevel = (dLevel_str == null || "".equals(dLevel_str)) ? 0 : Integer.parseInt(dLevel_str);

				String dBlkCount_str = attr.getValue("B");
				int dBlkCount = (dBlkCount_str == null || "".equals(dBlkCount_str)) ? 0 : Integer.parseInt(dBlkCount_str);

				String msgId = attr.getValue("MID") == null ? "" : attr.getValue("MID");
				String msgFrom = attr.getValue("MFROM") == null ? "" : attr.getValue("MFROM");
				boolean emfrom = "Y".equals(attr.getValue("EMFROM"));
				if(emfrom) msgFrom = new String(LineCommandUtil.decode(msgFrom), "UTF8");
				String msgTo = attr.getValue("MTO") == null ? "" : attr.getValue("MTO");
				boolean emto = "Y".equals(attr.getValue("EMTO"));
				if(emto) msgTo = new String(LineCommandUtil.decode(msgTo), "UTF8");
				boolean emsub = "Y".equals(attr.getValue("EMSUB"));
				String msgSub = attr.getValue("MSUB") == null ? "" : attr.getValue("MSUB");
				if(emsub) msgSub = new String(LineCommandUtil.decode(msgSub), "UTF8");
				String msgRecDate = (attr.getValue("MRDATE") == null || "".equals(attr.getValue("MRDATE"))) ? "" : attr.getValue("MRDATE");
				String msgSentDate = (attr.getValue("MSDATE") == null || "".equals(attr.getValue("MSDATE"))) ? "" : attr.getValue("MSDATE");
				String msgFPMIT = attr.getValue("FPMIT") == null ? "" : attr.getValue("FPMIT");
				String msgEType = attr.getValue("ETYPE") == null ? "" : attr.getValue("ETYPE");
				long msgAOSize = (attr.getValue("AOSIZE") == null || "".equals(attr.getValue("AOSIZE"))) ? 0 : Long.parseLong(attr.getValue("AOSIZE"));
				String sBackupJob = attr.getValue("BJOB") == null ? "" : attr.getValue("BJOB");
				long dSize = (attr.getValue("FSIZE") == null || "".equals(attr.getValue("FSIZE"))) ? 0 : Long.parseLong(attr.getValue("FSIZE"));
				String msgINBJOB = attr.getValue("INBJOB") == null ? "" : attr.getValue("INBJOB");
				String msgFULLINBJOB = attr.getValue("FULLINBJOB") == null ? "" : attr.getValue("FULLINBJOB");
				String msgWITHDEL = attr.getValue("Y") == null ? "" : attr.getValue("Y");

				RemoteBDB.setLastXmlFile(owner, path);
				String displayName = "";

				if((displayName = attr.getValue("EDN")) != null) displayName = displayName;
				else displayName = "";

				// EDN is always decoded, so a missing display name must become "" first rather
				// than null.
				displayName = new String(LineCommandUtil.decode(displayName), "UTF8");

				BackupFile bf = new BackupFile(null, msgWITHDEL, sBackupJob, path, type, mtime,
											   ver, true, orgPath, dSize, chksum, msgINBJOB, dLevel, dBlkCount, msgFULLINBJOB,
						msgId, msgFrom, msgTo, msgSub, msgRecDate, msgSentDate, msgFPMIT, msgEType,
						Long.toString(msgAOSize), "", System.currentTimeMillis(),
						0,
						-1,
						false,
						-1,
						displayName);

				// File system object type and target path
				String fsType = attr.getValue("FILE_SYSTEM_OBJECT_TYPE");
				String fsTargetPath = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_PATH");
				String fsCanoPath = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
				String fsTargetType = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_TYPE");
				boolean fsIsInBackupset = "Y".equals(attr.getValue("BJOB"));

				String fsTargetCPath = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
				String target = attr.getValue("TARGET");
				String reverseLink = attr.getValue("REVERSELINK");

				// -1 means no type was given; it is then derived from the directory flag
				byte fileSystemObjectType = fsType == null || "".equals(fsType) ? (byte) -1 : Byte.parseByte(fsType);
				if(fileSystemObjectType == -1) fileSystemObjectType = bf.isDir() ? (byte) 0 : (byte) 2;
				// The target type defaults to 1 when the target path is null or the target type is
				// null or empty.
				byte fileSystemObjectTargetType = fsTargetPath == null || fsTargetType == null || "".equals(fsTargetType) ? (byte) 1 : Byte.parseByte(fsTargetType);
				bf.setFileSystemObjectType(fileSystemObjectType);

				boolean isSymLinkFullTargetPathInUtf8 = "Y".equals(attr.getValue("ESLTAR"));
				boolean isSymLinkCanoPathInUtf8 = "Y".equals(attr.getValue("ESLTARC"));

				if(isSymLinkFullTargetPathInUtf8) fsTargetPath = new String(LineCommandUtil.decode(fsTargetPath), "UTF8");
				if(isSymLinkCanoPathInUtf8) fsTargetCPath = new String(LineCommandUtil.decode(fsTargetCPath), "UTF8");

				bf.setFileSystemObjectTargetPath(fsTargetPath);
				bf.setFileSystemObjectTargetCanonicalPath(fsTargetCPath);
				bf.setFileSystemObjectTargetType(fileSystemObjectTargetType);

				bf.setCanonicalPath(fsCanoPath);
				bf.setTarget(target);

				bf.setReverseLink(reverseLink);

				String debugMsg = owner.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", owner.resource.getMessage("BS_REBUILD_INDEX"));
				BackupLogEvent be = new BackupLogEvent();
				be.message = debugMsg;
				be.fullPath = bf.getFullPath();
				be.status = -1;
				owner.backupSetEvent.fireLogBackupEvent(be);

				// Every entry is stored under the "Current" session, matching the session name
				// that CloudFileIndex queries.
				BackupFileKey fileKey = new BackupFileKey("Current", bf);

				blockDb.insert(fileKey, bf);
			}
			else if("ERROR".equals(tagValue))
			{
				if(DebugLog.debugEnabled)
				{
					DebugLog.debugFiltered("RemoteBDB.FileTreeHandler", "startElement Tag is", "ERROR");
				}

				String reason = attr.getValue("REASON");

				String errorMsg = new StringBuffer(tag).append(owner.resource.getMessage("FAIL_TO_GET_REMOTE_FILE_LIST", reason)).toString();
				// An ERROR element from the server ends the parse with the server's reason in the
				// message.
				throw new SAXException(errorMsg);
			}
		}
		catch(SAXException sax)
		{
			throw sax;
		}
		catch(Exception e)
		{
			throw new SAXException(new StringBuffer(tag).append("Unknown exception").toString(), e);
		}
	}

	/**
	 * Receive notification of the end of an element.
	 *
	 * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if
	 *            Namespace processing is not being performed.
	 * @param localName The local name (without prefix), or the empty string if Namespace processing
	 *            is not being performed.
	 * @param qName The qualified name.
	 */
	public void endElement(String uri, String localName, String qName)
	{
		boolean isDone = "".equals(localName);
	}
}
