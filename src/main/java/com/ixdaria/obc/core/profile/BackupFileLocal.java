package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.File;

/**
 * The backup file object for marshalling of backup data.
 */
public class BackupFileLocal extends BackupFile
{
	/**
	 * Defaults to an empty path, so getFile() on a fresh object yields a File for the empty path
	 * rather than failing on null.
	 */
	private String filePath = "";
	private String checksumPath = "";

	private boolean uploaded = false;
	/**
	 * Both keys start as "ROOT_KEY" until setPrevKey or setNextKey replaces them, and that value
	 * is written out as is.
	 */
	private String prevKey = "ROOT_KEY";
	private String nextKey = "ROOT_KEY";

	private boolean uploadChecksumOnly = false;
	/**
	 * Stored on disk by ordinal, so the order of FileUploadType constants is part of the record
	 * format.
	 */
	private FileUploadType uploadType = FileUploadType.UNKNOWN;
	private boolean extraFlag = false;
	private boolean localFile = false;
	private String ranges = "";

	public BackupFileLocal()
	{
	}

	/**
	 * Create new BackupFileLocal object from an existing BackupFile object.
	 * 
	 * @param backup The existing BackupFile object.
	 */
	public BackupFileLocal(BackupFile backup)
	{
		super(backup);
	}

	/**
	 * Create new BackupFileLocal object from attribute parameters.
	 */
	public BackupFileLocal(String sIdx, String BackupSetIdx, String backupJobIdx, String FileSystemId, long Size, String Type, boolean isLink, String LinkTarget, long CreateTime, long lastModifiedTime, String Checksum, int ClientVersion, int ClientSubVersion, String Owner, String Group, String Permission, String Extension, String Alias, String LockKey, String StorageKey, String EncKey, String Mac, String sHash, String sHashMethod, String Extra, String filePath, String sRanges)
	{
		// Delegates with objectType and objectSubType of -1 and empty operation mode and file
		// create format.
		this(sIdx, BackupSetIdx, backupJobIdx, FileSystemId, Size, Type, isLink, LinkTarget, CreateTime, lastModifiedTime, Checksum, ClientVersion, ClientSubVersion, Owner, Group, Permission, Extension, Alias, LockKey, StorageKey, EncKey, Mac, sHash, sHashMethod, Extra, filePath, (byte) -1, "", "", (byte) -1, sRanges);
	}

	public BackupFileLocal(String sIdx, String backupSetIdx, String backupJobIdx, String FileSystemId, long Size, String Type, boolean isLink, String LinkTarget, long CreateTime, long lastModifiedTime, String Checksum, int ClientVersion, int ClientSubVersion, String Owner, String Group, String Permission, String Extension, String Alias, String LockKey, String StorageKey, String EncKey, String Mac, String sHash, String sHashMethod, String Extra, String filePath, byte objectType, String sOpMode, String sFileCreateFormat, byte objectSubType, String sRanges)
	{
		// The base class is given the current time plus fixed defaults for the attributes not
		// taken as parameters, so two objects built from the same arguments can still differ in
		// that timestamp.
		super(null, sIdx, backupSetIdx, backupJobIdx, FileSystemId, Size, Type, isLink, LinkTarget, CreateTime, lastModifiedTime, Checksum, ClientVersion, ClientSubVersion, Owner, Group, Permission, Extension, Alias, LockKey, StorageKey, EncKey, Mac, sHash, sHashMethod, System.currentTimeMillis(), 0L, -1L, false, -1L, Extra, "", 0L, true, false, 0L, false, "", "", "", "", null, objectType, sOpMode, sFileCreateFormat, objectSubType, "", "-1");
		this.filePath = filePath;
		this.ranges = sRanges;
	}

	/**
	 * Create new BackupFileLocal object that is identical to an existing BackupFileLocal object.
	 * 
	 * @param file The existing BackupFileLocal object.
	 */
	public BackupFileLocal(BackupFileLocal file)
	{
		// Every local field is copied here; a new field must be added here, in
		// copy(BackupFileLocal), in write and in parseBytes, or it is silently lost on copy or
		// reload.
		super(file);
		this.filePath = file.filePath;
		this.checksumPath = file.checksumPath;
		this.uploaded = file.uploaded;
		this.prevKey = file.prevKey;
		this.nextKey = file.nextKey;
		this.uploadChecksumOnly = file.uploadChecksumOnly;
		this.uploadType = file.uploadType;
		this.extraFlag = file.extraFlag;
		this.localFile = file.localFile;
		this.ranges = file.ranges;
	}

	/**
	 * Set the file which keep the checksums
	 * 
	 * @param checksumPath
	 *            The path associated with the checksum file for this backupFile
	 */
	public void setChecksumPath(String checksumPath)
	{
		this.checksumPath = checksumPath;
	}

	/**
	 * Returns the file which keep the checksums
	 * 
	 * @return The path associated with the checksum file for this backupFile. return an empty String if there is no checksumPath
	 */
	public String getChecksumPath()
	{
		return checksumPath;
	}

	/**
	 * Returns the file which keep the checksums
	 * 
	 * @return The file associated with the checksum file for this backupFile. return null if there is no checksumPath
	 */
	public File getChecksumFile()
	{
		File fChecksumFile = null;
		// Both null and empty count as "no checksum file", so callers only need to test for null.
		if (this.checksumPath != null && !("".equals(this.checksumPath)))
		{
			fChecksumFile = new File(this.checksumPath);
		}

		return fChecksumFile;
	}

	/**
	 * Override function to write out the object into byte array.
	 * 
	 * @param bw The BlockWriter used to serialize the object into bytes.
	 */
	public int write(BlockWriter bw) throws com.ixdaria.afc.db.bdb.BdbException
	{
		// The local fields follow the base record in a fixed order that parseBytes reads back in
		// exactly the same order; reordering, inserting or removing a field breaks every record
		// already stored.
		super.write(bw);
		bw.writeString(filePath);
		bw.writeString(checksumPath);
		bw.writeBoolean(this.uploaded);
		bw.writeString(this.prevKey);
		bw.writeString(this.nextKey);
		bw.writeBoolean(this.uploadChecksumOnly);
		// One byte holds the ordinal, which is enough for up to 256 constants; parseBytes maps it
		// back through FileUploadType.BY_ORDINAL.
		bw.writeByte((byte) this.uploadType.ordinal());
		bw.writeBoolean(extraFlag);
		bw.writeBoolean(this.localFile);
		bw.writeString(ranges);
		return bw.getLength();
	}

	/**
	 * Override function to construct the object from bytes.
	 * 
	 * @param bytes Bytes buffer representing the object.
	 * @param iOffset Offset of the data in the buffer.
	 * @param iLength Length of the data in the buffer.
	 */
	public int parseBytes(byte[] bytes, int iOffset, int iLength)
	{
		int iIdx = 0;
		try
		{
			StringBuffer sb = new StringBuffer(1024);
			try
			{
				iIdx = super.parseBytes(bytes, iOffset, iLength);
				// The same buffer is reused for every string, and each read starts at the index
				// returned by the previous read.
				iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
				this.filePath = sb.toString();
				iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
				this.checksumPath = sb.toString();
				// Each boolean takes exactly one byte, hence the post-increment.
				this.uploaded = NumberUtil.readBoolean(bytes, iIdx++);
				iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
				this.prevKey = sb.toString();
				iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
				this.nextKey = sb.toString();
				this.uploadChecksumOnly = NumberUtil.readBoolean(bytes, iIdx++);
				// A stored byte that is negative or past the last constant throws an array index
				// exception, which is wrapped below as a BdbException.
				this.uploadType = FileUploadType.BY_ORDINAL[bytes[iIdx++]];
				this.extraFlag = NumberUtil.readBoolean(bytes, iIdx++);
				this.localFile = NumberUtil.readBoolean(bytes, iIdx++);
				iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
				this.ranges = sb.toString();

				// This only runs after all reads are done, so a record that is too short is caught
				// late; any read error before this point is still caught below.
				if (iIdx > iLength + iOffset)
				{
					throw new BdbException("[BackupFileLocal.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset));
				}
			}
			catch (Exception e)
			{
				// Every failure, including index and format errors, reaches the caller as a
				// BdbException with the original as its cause.
				BdbException ex = new BdbException("[BackupFileLocal.parse] Error='" + e.getMessage() + "'");
				ex.initCause(e);
				throw ex;
			}
		}
		catch (Throwable t)
		{
			// the parse exception is passed on without being declared
			throw rethrowUnchecked(t);
		}

		return iIdx;
	}

	/**
	 * Clone the object
	 * 
	 * @return The clone object.
	 */
	public Object clone()
	{
		// Returns a full copy made through the copy constructor, so the local fields are carried
		// over as well.
		return copy();
	}

	/**
	 * Create clone of the object.
	 * 
	 * @return The copied object.
	 */
	public Object copy()
	{
		BackupFileLocal file = new BackupFileLocal(this);
		return file;
	}

	/**
	 * Override function to return the file object represented by the object.
	 * 
	 * @return The file object represented by the object.
	 */
	public File getFile()
	{
		return new File(filePath);
	}

	/**
	 * The path file object represented by the object.
	 *
	 * @return The path file object represented by the object.
	 */
	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Set the file object represented by this object.
	 *
	 * @param file The file object to be represented by this object.
	 */
	public void setFile(File file)
	{
		// Stores the absolute path, so a relative File is resolved against the current working
		// directory at the moment of this call.
		setFilePath(file.getAbsolutePath());
	}

	/**
	 * Set the file object represented by this object.
	 * 
	 * @param filePath The path of the file to be represented by this object.
	 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * Indicate only checksum file will be uploaded for this BackupFile. This will happen if the testing has verified that the local copy have
	 * the same checksum as the destination copy.
	 */
	public void setUploadChecksumOnly()
	{
		// There is no way to clear this flag other than copy(BackupFileLocal) or parsing a stored
		// record.
		this.uploadChecksumOnly = true;
	}

	/**
	 * Whether the #BackupFileLocal has the flag for uploading checksum only
	 * 
	 * @return true if the flag for uploading checksum only has been set. Otherwise, false.
	 */
	public boolean isUploadCheckSumOnly()
	{
		return this.uploadChecksumOnly;
	}

	/**
	 * Returns string representation of this object.
	 * 
	 * @return The string.
	 */
	public String toString()
	{
		StringBuffer sbBfl = new StringBuffer("[BackupFileLocal] ");
		sbBfl.append(getFullPath()).append(" Type=").append(getType()).append(" FileSystemObjectType=").append(getFileSystemObjectType());
		return sbBfl.toString();
	}

	/**
	 * To indicate whether this #BackupFileLocal has been uploaded to the destination.
	 * 
	 * @param isUploaded true if it is uploaded. Otherwise false.
	 */
	public void setUploaded(boolean isUploaded)
	{
		this.uploaded = isUploaded;
	}

	/**
	 * Whether the #BackupFileLocal has been uploaded.
	 * 
	 * @return true if it is uploaded. Otherwise false.
	 */
	public boolean isUploaded()
	{
		return this.uploaded;
	}

	/**
	 * To retrieve the object key of the #BackupFileLocal object.
	 * 
	 * @return The object key of the #BackupFileLocal object.
	 */
	public String getPrevKey()
	{
		return this.prevKey;
	}

	/**
	 * To retrieve the next object key of the #BackupFileLocal object.
	 * 
	 * @return The next object key of the #BackupFileLocal object.
	 */
	public String getNextKey()
	{
		return this.nextKey;
	}

	/**
	 * To remember the object key of the previous created object of the same relative path.
	 * 
	 * @param key The object key of the previous created object of the same relative path.
	 */
	public void setPrevKey(String key)
	{
		this.prevKey = key;
	}

	/**
	 * To remember the object key of the next created object of the same relative path.
	 * 
	 * @param key The object key of the next created object of the same relative path.
	 */
	public void setNextKey(String key)
	{
		this.nextKey = key;
	}

	/**
	 * Method to retrieve the upload type.
	 * 
	 * @return Type of upload.
	 */
	public FileUploadType getUploadType()
	{
		return uploadType;
	}

	/**
	 * Method to store the upload type.
	 */
	public void setUploadType(FileUploadType type)
	{
		this.uploadType = type;
	}

	/**
	 * Copy the remaining BackupFileLocal attributes to this new object.
	 * 
	 * @param copySource The object to copy the attributes from.
	 */
	public void copy(BackupFileLocal copySource)
	{
		// Overwrites every local field of this object with the source's values, matching the copy
		// constructor.
		super.copy(copySource);

		this.filePath = copySource.filePath;
		this.checksumPath = copySource.checksumPath;
		this.uploaded = copySource.uploaded;
		this.prevKey = copySource.prevKey;
		this.nextKey = copySource.nextKey;
		this.uploadChecksumOnly = copySource.uploadChecksumOnly;
		this.uploadType = copySource.uploadType;
		this.extraFlag = copySource.extraFlag;
		this.localFile = copySource.localFile;
		this.ranges = copySource.ranges;
	}

	/**
	 * Indicate the given file is a file inside an EFS folder.
	 * 
	 * @param controlIndicator Control indicator of the backup file.
	 */
	public static boolean isEFSFile(byte controlIndicator)
	{
		// Only control indicator 19 counts as an EFS file.
		if (19 == controlIndicator)
		{
			return true;
		}
		return false;
	}

	/**
	 * To indicate whether this #BackupFileLocal represents a local copy of the #BackupFileLocal object or is just a dummy copy.
	 * 
	 * @param isLocal true if the object can be found in the local disk. Otherwise false.
	 */
	public void setLocalFile(boolean isLocal)
	{
		this.localFile = isLocal;
	}

	/**
	 * Whether the #BackupFileLocal represents a local copy of the #BackupFileLocal object or is just a dummy copy.
	 * 
	 * @return true if the object can be found in the local disk. Otherwise false.
	 */
	public boolean isLocalFile()
	{
		return this.localFile;
	}

	public static boolean isFileSystemObject(byte bUploadType)
	{
		// True only for the seven listed codes; every other byte value returns false.
		if (17 != bUploadType
				&& 18 != bUploadType
				&& 50 != bUploadType
				&& 33 != bUploadType
				&& 16 != bUploadType
				&& 49 != bUploadType
				&& 34 != bUploadType
		)
		{
			return false;
		}
		return true;
	}

	public String getRanges()
	{
		return ranges;
	}

	/**
	 * Java generics make the unchecked cast to T disappear at runtime, so the original throwable
	 * is rethrown unchanged with no checked exception declared; the RuntimeException return type
	 * only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
