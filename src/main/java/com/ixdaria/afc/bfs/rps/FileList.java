package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.CbException;

import lombok.SneakyThrows;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses a file list and stores the full path and basic information of all files/directories.
 */
public final class FileList extends DefaultHandler implements BfsConfig, IRps
{
	// the parent directory infos
	private Stack stkFileInfo;    

	// the file list for each directory level
	private BlockDB[] bdbFileList;

	// Basic information on the current directory
	private FileInfo fiInfo;

	private int iFileCount;

	// the connection supplying the configuration directory and the event broadcaster
	private SendHandler connHdr;

	/**
	 * Separator on both sides, so only a whole "files" path component matches.
	 */
	private static String sFilesSegment = File.separator + "files" + File.separator;

	public static String getRemoteFileListKey(String sPath)
	{
		if (DEBUG_LOCAL_FILE_LIST)
		{ 
			System.out.println("[FileList.getRemoteFileListKey] Path = '" + sPath + "'");
		}
		
		// The last occurrence is used, so a nested "files" folder takes precedence.
		int iId = sPath.lastIndexOf(sFilesSegment);
		if (iId < 0)
		{
			String sName = FileUtil.getFileName(sPath);
			if (sName == null)
			{
				// Paths without a files segment use only the file name, or empty when none exists.
				return "";
			}
						
			return sName;
		}

		String sSegment = sPath.substring(iId + sFilesSegment.length());
		String sFolder = FileUtil.getExtension(sSegment);

		String[] aArray = FileUtil.split(sSegment, sFolder);
		// With more than two parts, leading components before the folder name are dropped from the
		// key.
		if (aArray.length > 2)
		{
			// start the key at the folder name
			int iIndex = sSegment.indexOf(sFolder);
			sSegment = sSegment.substring(iIndex);
		}

		// Separators, dashes and "0x" are stripped, so differently formatted forms of one path
		// give the same key.
		sSegment = StringUtil.replace(sSegment, "\\", "");
		sSegment = StringUtil.replace(sSegment, "/", "");
		sSegment = StringUtil.replace(sSegment, "-", "");
		return StringUtil.replace(sSegment, "0x", "");
	}

	/**
	 * Process the start tag
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public final void startElement(String sUri, String sLocalName, String sQName, Attributes attrib)
	{
		String sElemName = sLocalName; // element name
		if ("".equals(sElemName))
		{
			sElemName = sQName; // namespaceAware = false
		}
		
		// Children sit one level below the current directory, whose level is on fiInfo.
		int iLvl = fiInfo.getDirLevel() + 1; // directory level under the target
		try
		{
			// lets the handler below compile
			if (false) throw (CbException) null;
			long lStartTime = 0;

			if ("D".equals(sElemName))
			{
				/*
				 * <D N="abc" L="Y" />
				 * N is the name relative to the target.
				 */
				String sName = "";
				boolean bLinked = false;

				for (int i = 0; attrib != null && i < attrib.getLength(); i++)
				{
					String sAttr = attrib.getQName(i);
					if ("N".equals(sAttr))
					{
						sName = attrib.getValue(i);
					}
					else if ("L".equals(sAttr))
					{
						bLinked = "Y".equals(attrib.getValue(i)) ? true : false;
					}
				}

				FileInfo fiNew = new FileInfo(sName, false, 0, 0, 0, bLinked, iLvl);

				if (DEBUG_TIME_USED)
				{
					lStartTime = System.currentTimeMillis();
				}

				// A BlockDB is created for the level on its first element and reused afterwards.
				if (bdbFileList[iLvl] == null)
				{
					bdbFileList[iLvl] = createBlockDB("rps-remote-file-list-level" + iLvl);
				}
				
				bdbFileList[iLvl].insert(new FileInfoKey(fiNew, null), fiNew);

				if (DEBUG_TIME_USED)
				{
					long lDiffTime = System.currentTimeMillis() - lStartTime;
					if (lDiffTime > 30)
					{
						System.out.println("Time used to add file " + fiNew.sFullPath + " = " + lDiffTime);
					}
				}

				// The parent is pushed so the matching closing D tag can restore it.
				stkFileInfo.push(fiInfo);
				fiInfo = fiNew;
			}
			else if ("F".equals(sElemName))
			{
				/*
				 * <F N="ttt.txt" Y="F" M="2592" T="1303da814b9" S="cb29ff10c" />
				 */
				String sName = ""; // file name
				String sIsFile = "";

				String sSize = ""; // size = file length

				String sTime = ""; // mod time
				String sChksum = ""; // checksum value

				for (int i = 0; attrib != null && i < attrib.getLength(); i++)
				{
					String sAttr = attrib.getQName(i);

					if ("N".equals(sAttr))
					{
						// File names are made absolute by joining them to the current directory's
						// full path.
						sName = fiInfo.sFullPath + File.separator + attrib.getValue(i);
					}
					else if ("Y".equals(sAttr))
					{
						sIsFile = attrib.getValue(i);
					}
					else if ("M".equals(sAttr))
					{
						sSize = attrib.getValue(i);
					}
					else if ("T".equals(sAttr))
					{
						sTime = attrib.getValue(i);
					}
					else if ("S".equals(sAttr))
					{
						sChksum = attrib.getValue(i);
					}
				}

				// Size is decimal while time and checksum are hex; a missing attribute leaves an
				// empty string and parseLong throws NumberFormatException.
				FileInfo fiNew = new FileInfo(sName, "F".equals(sIsFile), Long.parseLong(sSize), Long.parseLong(sTime, 16), Long.parseLong(sChksum, 16), true, iLvl);

				if (DEBUG_TIME_USED)
				{
					lStartTime = System.currentTimeMillis();
				}

				if (bdbFileList[iLvl] == null)
				{
					bdbFileList[iLvl] = createBlockDB("rps-remote-file-list-level" + iLvl);
				}
				
				bdbFileList[iLvl].insert(new FileInfoKey(fiNew, null), fiNew);

				if (DEBUG_TIME_USED)
				{
					long lDiffTime = System.currentTimeMillis() - lStartTime;
					if (lDiffTime > 30)
					{
						System.out.println("Time used to add file " + fiNew.sFullPath + " = " + lDiffTime);
					}
				}
			}

			iFileCount++;
			// Progress is reported once every 4096 elements, when the low 12 bits of the count are
			// zero.
			if ((iFileCount & 0xFFF) != 0)
			{
				return;
			}

			connHdr.updateLastRead();
			connHdr.getBroadcaster().dispatchEvent("Added " + iFileCount + " files to remote file list");

			if (!DEBUG_SLOW_DOWN)
			{
				return;
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		catch (CbException e)
		{
			throw new RuntimeException("[FileList.startElement]", e);
		}
	}

	/**
	 * Handle the end tag
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final void endElement(String sUri, String sLocalName, String sQName) throws SAXException
	{
		int iLvl = fiInfo.getDirLevel();
		try
		{
			// lets the handler below compile
			if (false) throw (CbException) null;
			String sElemName = sLocalName; // element name
			if ("".equals(sElemName))
			{
				sElemName = sQName; // namespaceAware = false
			}

			if ("D".equals(sElemName))
			{
				/*
				 * </D> tag
				 */

				fiInfo = (FileInfo)stkFileInfo.pop();
			}
			
			if ("Files".equals(sElemName))
			{
				// The count is reset so a later parse starts reporting from zero.
				iFileCount = 0;

				// throw an exception because that's how we terminate the parsing
				throw new SAXException("XML_END");
			}

			return;
		}
		catch (CbException e)
		{
			throw new RuntimeException("[FileList.endElement]", e);
		}
	}

	/**
	 * Each level is stored under the configuration directory in a database named by level.
	 */
	@SneakyThrows
	private BlockDB createBlockDB(String sName)
	{
		BlockDB bdbFileList = new BlockDB(null, connHdr.getConfDir(), sName, FileInfoKey.class, FileInfo.class,
			true, true, "rw", 128, 128, (short)64, 20, (byte)8, 8, 2,
			20000, 5000);
		return bdbFileList;
	}

	/**
	 * Data structure to store file info
	 */
	public static class FileInfo extends IBptree$SimpleValue
	{
		// full path name
		String sFullPath;

		// Directory level in the path.
		int iDirLvl;

		// Is this a file? Otherwise, it's a directory.
		private boolean bIsFile;

		// Length of the file
		private long lLength;

		// Last modified time
		private long lLastModified;

		// The checksum value of the file
		private long lChecksum;

		// TRUE if the path contains symbolic link
		private boolean bLink;

		public FileInfo()
		{
			super();
		}

		public FileInfo(FileInfo fiOrig)
		{
			super(fiOrig);
			sFullPath = fiOrig.sFullPath;
			bIsFile = fiOrig.bIsFile;
			lLength = fiOrig.lLength;
			lLastModified = fiOrig.lLastModified;
			lChecksum = fiOrig.lChecksum;
			bLink = fiOrig.bLink;
			iDirLvl = fiOrig.iDirLvl;
		}

		public FileInfo(String sFullPath, boolean bIsFile, long lLength, long lLastModified, long iChecksum, boolean bLink, int iDirLvl)
		{
			this.sFullPath = sFullPath;
			this.bIsFile = bIsFile;
			this.lLength = lLength;
			this.lLastModified = lLastModified;
			this.lChecksum = iChecksum;
			this.bLink = bLink;
			this.iDirLvl = iDirLvl;
		}

		public int getDirLevel()
		{
			return iDirLvl;
		}

		@Override
		public String toString()
		{
			return "[FileInfo] Full path = " + this.sFullPath + ", dir level = " + this.iDirLvl;
		}

		/**
		 * Field order must match parseBytes and the DataOutput methods, or stored records read
		 * back wrongly.
		 */
		@Override
		public int write(BlockWriter writer)
		{
			writer.writeString(sFullPath);
			writer.writeBoolean(bIsFile);
			writer.writeLong(lLength);
			writer.writeLong(lLastModified);
			writer.writeLong(lChecksum);
			writer.writeBoolean(bLink);
			writer.writeInt(iDirLvl);
			return writer.getLength();
		}

		@Override
		public int parseBytes(byte[] abBuf, int iOffset, int iLength) throws BdbException
		{
			StringBuffer sbReadStr = new StringBuffer(1024);

			try
			{
				int iIdx = iOffset; // index of abBuf

				// File Name
				iIdx = StringUtil.readString(abBuf, iIdx, true, "UTF8", sbReadStr);
				sFullPath = sbReadStr.toString();

				// Is file indicator
				bIsFile = NumberUtil.readBoolean(abBuf, iIdx++);

				// Length
				lLength = NumberUtil.readLong(abBuf, iIdx, true);
				// Each long takes 8 bytes and the int takes 4, so the offset moves by these fixed
				// widths.
				iIdx += 8;

				// Last modified
				lLastModified = NumberUtil.readLong(abBuf, iIdx, true);
				iIdx += 8;

				// Checksum
				lChecksum = NumberUtil.readLong(abBuf, iIdx, true);
				iIdx += 8;

				// Linked
				bLink = NumberUtil.readBoolean(abBuf, iIdx++);

				// Dir Level
				iDirLvl = NumberUtil.readInt(abBuf, iIdx, true);
				iIdx += 4;
				
				// Reading past the record's declared end means a corrupt or short record.
				if (iIdx > iLength + iOffset)
				{
					throw new BdbException("[FileList.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset));
				}

				// Returns the start offset, not the position after the record.
				return iOffset;
			}
			catch (Exception e)
			{
				throw new BdbException("[FileList.parse] Error='" + e.getMessage() + "'", e);
			}
		}

		public void parse(DataInput oDataInput) throws CbException
		{
			try
			{
				// read in the file full path
				sFullPath = oDataInput.readUTF();
				// read in the file type (file or directory)
				bIsFile = oDataInput.readBoolean();
				// read in the file length
				lLength = oDataInput.readLong();
				// read in the file last modified time
				lLastModified = oDataInput.readLong();
				// read in the file checksum value
				lChecksum = oDataInput.readLong();
				// read in the file symbolic link indicator
				bLink = oDataInput.readBoolean();
				// read in the directory level under target
				iDirLvl = oDataInput.readInt();
			}
			catch (IOException e)
			{
				throw new CbException("[BackupJobRow.parse] Unable to parse DataInput.", e);
			}
		}

		public void write(DataOutput oDataOutput) throws CbException
		{
			try
			{
				// write out the file full path
				oDataOutput.writeUTF(this.sFullPath);
				// write out the file type (file or directory)
				oDataOutput.writeBoolean(bIsFile);
				// write out the file length
				oDataOutput.writeLong(this.lLength);
				// write out the file last modified time
				oDataOutput.writeLong(lLastModified);
				// write out the file checksum value
				oDataOutput.writeLong(lChecksum);
				// write out the file symbolic link indicator
				oDataOutput.writeBoolean(bLink);
				// write out the directory level under target
				oDataOutput.writeInt(iDirLvl);
			}
			catch (IOException e)
			{
				throw new CbException("[BackupJobRow.write] Unable to write DataOutput.", e);
			}
		}

		@Override
		public Object clone()
		{
			return copy();
		}

		@Override
		public Object copy()
		{
			return new FileInfo(this);
		}
	}

	// compound key of file full path and directory level 
	public static class FileInfoKey extends IBptree$SimpleKey<FileInfoKey>
	{
		public FileInfoKey()
		{
			super();
		}

		public FileInfoKey(FileInfoKey oOrig)
		{
			super(oOrig.getKey());
		}

		public FileInfoKey(FileInfo fiInfo, RpsPacket pktAuth)
		{
			this(getTruncatedPath(fiInfo.sFullPath, pktAuth), fiInfo.iDirLvl);
		}

		public FileInfoKey(String sFullName, int iDirLvl)
		{
			super(getKey(sFullName, iDirLvl));
		}

		// prefix the key with the directory level padded to 3 digits
		private static String getKey(String sFullName, int iDirLvl)
		{
			// Padding the level to three digits makes keys sort by level first, e.g. level 7 and
			// "a/b" gives "007a/b".
			if (iDirLvl < 10)
			{
				return "00" + iDirLvl + sFullName;
			}

			if (iDirLvl < 100)
			{
				return "0" + iDirLvl + sFullName;
			}

			// not allowed to have 1000 or more directory levels
			if (iDirLvl >= 1000)
			{
				// Four digits would break the fixed three-digit prefix and the ordering.
				throw new RuntimeException("[FileList.getKey] iDirLvl=" + iDirLvl + " >=1000 not allowed");
			}

			return iDirLvl + sFullName;
		}

		// get truncated path name used in the key
		public static String getTruncatedPath(String sFullName, RpsPacket pktAuth)
		{
			String sPath = FileUtil.getParentPath(sFullName);
			if (sPath == null)
			{
				return "";
			}
			
			// Packet ID 16 with option value 3 selects the remote key form; a null pktAuth uses
			// the local key form.
			if (pktAuth != null && pktAuth.id == 16 && pktAuth.data[0] == 3)
			{
				if (DEBUG_LOCAL_FILE_LIST)
				{
					System.out.println("[FileList.getTruncatedPath] Full path = '" + sFullName + "', key = '" + getRemoteFileListKey(sFullName) + "'");
				}

				return getRemoteFileListKey(sFullName);
			}

			// prefix local key with the parent folder name
			int iPos = sPath.lastIndexOf(File.separator);
			// The local key keeps only the last parent folder, e.g. "/x/y/z.txt" becomes "y" plus
			// separator plus "z.txt".
			String sTruncate = sPath.substring(iPos + 1, sPath.length());
			if ("".equals(sTruncate))
			{
				return FileUtil.getFileName(sFullName);
			}

			return sTruncate + File.separator + FileUtil.getFileName(sFullName);
		}

		@Override
		public FileInfoKey clone()
		{
			return new FileInfoKey(this);
		}

		@Override
		public FileInfoKey copy() {
		     return clone();
		   }
		
	} // end of class FileInfoKey
}
