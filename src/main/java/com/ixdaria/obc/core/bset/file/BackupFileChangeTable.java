package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.BlockWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * The changes found by a backup that are still to be sent, one row per file, ordered by upload
 * type (in the order of FileUploadType) and then by the file's directory index, so that folders
 * come before their files and the FINISH rows come last. New files and deleted files are also
 * kept by name, size and modified time, so that a file deleted in one place and added in another
 * can be sent as a move.
 */
public class BackupFileChangeTable
{
	private static final int MAX_MEMORY_ROWS = 10000;

	private BlockDB table;
	private BlockDB newFileDb;
	private BlockDB deletedFileDb;
	private boolean saveOnDisk;
	private final EnumSet<FileUploadType> extraUploadTypes = EnumSet.noneOf(FileUploadType.class);

	public BackupFileChangeTable()
	{
	}

	/**
	 * Opens the tables in dir under the given name; rows beyond what memory holds go to disk.
	 */
	public synchronized void open(File dir, String name, boolean cloudBackup) throws BdbException
	{
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		table = BlockDB.getDefaultBDB(dir, name, BackupFileChangeKey.class, BackupFileLocal.class, true, true, MAX_MEMORY_ROWS, MAX_MEMORY_ROWS / 2);
		newFileDb = BlockDB.getDefaultBDB(dir, name + "_new", CalculateMoveFileKey.class, CalculateMoveFileValue.class, true, false, MAX_MEMORY_ROWS, MAX_MEMORY_ROWS / 2);
		deletedFileDb = BlockDB.getDefaultBDB(dir, name + "_del", CalculateMoveFileKey.class, CalculateMoveFileValue.class, true, false, MAX_MEMORY_ROWS, MAX_MEMORY_ROWS / 2);
	}

	/**
	 * Whether the table files are kept when the table is closed
	 */
	public synchronized void setSaveOnDisk(boolean saveOnDisk)
	{
		this.saveOnDisk = saveOnDisk;
	}

	/**
	 * Registers an upload type beyond the fixed ones, such as CONTINUOUS for a continuous backup set.
	 */
	public synchronized void addUploadType(FileUploadType type)
	{
		extraUploadTypes.add(type);
	}

	private void add(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		BackupFileChangeKey key = new BackupFileChangeKey(file.getUploadType(), dirIdx);
		table.insert(key, file);
	}

	public synchronized void addNewFile(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
		if (file.getUploadType() == FileUploadType.NEW_FILE)
		{
			CalculateMoveFileKey key = new CalculateMoveFileKey(file);
			newFileDb.insert(key, new CalculateMoveFileValue(dirIdx));
		}
	}

	public synchronized void addUpdatedFile(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	public synchronized void addDelta(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	public synchronized void addDeleted(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
		if (file.getUploadType() == FileUploadType.DELETE_FILE)
		{
			CalculateMoveFileKey key = new CalculateMoveFileKey(file);
			deletedFileDb.insert(key, new CalculateMoveFileValue(dirIdx));
		}
	}

	public synchronized void addHeaderUpdate(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	public synchronized void addPermissionUpdate(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	public synchronized void addCopy(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	public synchronized void addFinish(BackupFileLocal file, ArrayList<Integer> dirIdx)
	{
		add(file, dirIdx);
	}

	/**
	 * The first change still to be sent, or null when there is none. It stays in the table until
	 * it is removed.
	 */
	public synchronized BackupFileLocal nextEntry()
	{
		if (table == null)
		{
			return null;
		}
		Iterator it = table.iterator();
		return it.hasNext() ? (BackupFileLocal) it.next() : null;
	}

	public synchronized BackupFileLocal getEntry(FileUploadType type, ArrayList<Integer> dirIdx)
	{
		return (BackupFileLocal) table.getFirst(new BackupFileChangeKey(type, dirIdx));
	}

	public synchronized void remove(BackupFileLocal file)
	{
		table.delete((IBptree.IKey) file.getKey());
	}

	/**
	 * Removes every change of the given upload type
	 */
	public synchronized void clear(FileUploadType type)
	{
		ArrayList<BackupFileLocal> rows = new ArrayList<BackupFileLocal>();
		for (Iterator it = table.iterator(); it.hasNext();)
		{
			BackupFileLocal file = (BackupFileLocal) it.next();
			if (file.getUploadType() == type)
			{
				rows.add(file);
			}
		}
		for (BackupFileLocal file : rows)
		{
			remove(file);
		}
	}

	public synchronized boolean isEmpty()
	{
		return table == null || table.isEmpty();
	}

	public BlockDB getNewFileDb()
	{
		return newFileDb;
	}

	public BlockDB getDeletedFileDb()
	{
		return deletedFileDb;
	}

	/**
	 * Closes the tables; their files are deleted unless they are to be saved on disk.
	 */
	public synchronized void close()
	{
		BlockDB[] dbs = {table, newFileDb, deletedFileDb};
		for (BlockDB db : dbs)
		{
			if (db == null)
			{
				continue;
			}
			if (saveOnDisk)
			{
				db.close();
			}
			else
			{
				db.deleteTable();
			}
		}
		table = newFileDb = deletedFileDb = null;
	}

	private static void writeDirIdx(BlockWriter bw, ArrayList<Integer> dirIdx)
	{
		bw.write(dirIdx.size());
		for (Integer idx : dirIdx)
		{
			bw.write(idx.intValue());
		}
	}

	private static int readDirIdx(byte[] buf, int offset, ArrayList<Integer> dirIdx)
	{
		int count = NumberUtil.readInt(buf, offset, true);
		offset += 4;
		dirIdx.clear();
		for (int i = 0; i < count; i++)
		{
			dirIdx.add(Integer.valueOf(NumberUtil.readInt(buf, offset, true)));
			offset += 4;
		}
		return offset;
	}

	private static int compareDirIdx(ArrayList<Integer> a, ArrayList<Integer> b)
	{
		int n = Math.min(a.size(), b.size());
		for (int i = 0; i < n; i++)
		{
			int c = a.get(i).compareTo(b.get(i));
			if (c != 0)
			{
				return c;
			}
		}
		return a.size() - b.size();
	}

	/**
	 * Key of a change: its upload type, then the directory index of the file.
	 */
	public static class BackupFileChangeKey implements IBptree.IKey<BackupFileChangeKey>
	{
		private int uploadType;
		private ArrayList<Integer> dirIdx = new ArrayList<Integer>();

		public BackupFileChangeKey()
		{
		}

		public BackupFileChangeKey(FileUploadType type, ArrayList<Integer> dirIdx)
		{
			this.uploadType = type.ordinal();
			this.dirIdx = new ArrayList<Integer>(dirIdx);
		}

		public ArrayList<Integer> getDirIdx()
		{
			return dirIdx;
		}

		public BlockWriter getBytes()
		{
			BlockWriter bw = new BlockWriter();
			bw.write(uploadType);
			writeDirIdx(bw, dirIdx);
			return bw;
		}

		public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
		{
			uploadType = NumberUtil.readInt(block, offset, true);
			return readDirIdx(block, offset + 4, dirIdx);
		}

		public IBptree.IKey copy()
		{
			BackupFileChangeKey key = new BackupFileChangeKey();
			key.uploadType = uploadType;
			key.dirIdx = new ArrayList<Integer>(dirIdx);
			return key;
		}

		public int compareTo(BackupFileChangeKey other)
		{
			if (uploadType != other.uploadType)
			{
				return uploadType < other.uploadType ? -1 : 1;
			}
			return compareDirIdx(dirIdx, other.dirIdx);
		}

		public boolean equals(Object other)
		{
			return other instanceof BackupFileChangeKey && compareTo((BackupFileChangeKey) other) == 0;
		}

		public int hashCode()
		{
			return uploadType * 31 + dirIdx.hashCode();
		}

		public String toString()
		{
			return "BackupFileChangeKey{type=" + FileUploadType.BY_ORDINAL[uploadType] + ", dirIdx=" + dirIdx + "}";
		}
	}

	/**
	 * Key of a new or deleted file by its name, size and modified time, then the hash of its
	 * full path. A key that ignores the hash code matches the same file at any path.
	 */
	public static class CalculateMoveFileKey implements IBptree.IKey<CalculateMoveFileKey>
	{
		private String name = "";
		private long size;
		private String lastModified = "";
		private int pathHash;
		private boolean ignoreHashCode;

		public CalculateMoveFileKey()
		{
		}

		CalculateMoveFileKey(BackupFileLocal file)
		{
			name = String.valueOf(file.getName());
			size = file.getFileSize();
			lastModified = String.valueOf(file.getLastModified());
			pathHash = String.valueOf(file.getFullPath()).hashCode();
		}

		public void setIgnoreHashCode(boolean ignoreHashCode)
		{
			this.ignoreHashCode = ignoreHashCode;
		}

		public CalculateMoveFileKey copyKey()
		{
			CalculateMoveFileKey key = new CalculateMoveFileKey();
			key.name = name;
			key.size = size;
			key.lastModified = lastModified;
			key.pathHash = pathHash;
			key.ignoreHashCode = ignoreHashCode;
			return key;
		}

		public IBptree.IKey copy()
		{
			return copyKey();
		}

		public BlockWriter getBytes()
		{
			BlockWriter bw = new BlockWriter();
			bw.write(name);
			bw.write(size);
			bw.write(lastModified);
			bw.write(pathHash);
			return bw;
		}

		public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
		{
			try
			{
				StringBuffer sb = new StringBuffer();
				offset = StringUtil.readString(block, offset, sb);
				name = sb.toString();
				size = NumberUtil.readLong(block, offset, true);
				offset = StringUtil.readString(block, offset + 8, sb);
				lastModified = sb.toString();
				pathHash = NumberUtil.readInt(block, offset, true);
				return offset + 4;
			}
			catch (Exception e)
			{
				throw new RuntimeException("[BackupFileChangeTable.CalculateMoveFileKey.parseBytes] " + e.getMessage(), e);
			}
		}

		public int compareTo(CalculateMoveFileKey other)
		{
			int c = name.compareTo(other.name);
			if (c == 0)
			{
				c = Long.compare(size, other.size);
			}
			if (c == 0)
			{
				c = lastModified.compareTo(other.lastModified);
			}
			if (c == 0 && !ignoreHashCode && !other.ignoreHashCode)
			{
				c = Integer.compare(pathHash, other.pathHash);
			}
			return c;
		}

		public boolean equals(Object other)
		{
			return other instanceof CalculateMoveFileKey && compareTo((CalculateMoveFileKey) other) == 0;
		}

		public int hashCode()
		{
			return name.hashCode() ^ (int) size;
		}
	}

	/**
	 * Row of a new or deleted file: the directory index of its change.
	 */
	public static class CalculateMoveFileValue implements IBptree.IValue<CalculateMoveFileKey>
	{
		private ArrayList<Integer> dirIdx = new ArrayList<Integer>();
		private CalculateMoveFileKey key;
		private RowID rowID;

		public CalculateMoveFileValue()
		{
		}

		CalculateMoveFileValue(ArrayList<Integer> dirIdx)
		{
			this.dirIdx = new ArrayList<Integer>(dirIdx);
		}

		public ArrayList<Integer> getDirIdx()
		{
			return dirIdx;
		}

		public int write(BlockWriter block)
		{
			writeDirIdx(block, dirIdx);
			return block.getLength();
		}

		public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
		{
			return readDirIdx(value, headerOffset, dirIdx);
		}

		public RowID getRowID()
		{
			return rowID;
		}

		public void setRowID(RowID id)
		{
			rowID = id;
		}

		public CalculateMoveFileKey getKey()
		{
			return key;
		}

		public void setKey(CalculateMoveFileKey key)
		{
			this.key = key;
		}

		public Object copy()
		{
			CalculateMoveFileValue value = new CalculateMoveFileValue(dirIdx);
			value.key = key == null ? null : key.copyKey();
			value.rowID = rowID;
			return value;
		}
	}
}
