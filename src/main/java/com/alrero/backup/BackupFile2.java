/*
 * Represents one virtual disk's changed-block data as a backup entry and moves that data between a
 * VDDK disk and a local file. The private constructor, reached through create, fills the
 * ConfigFile naming fields from the VddkDisk2 and initializes the entry. writeState and readState
 * extend the parent serialization by appending the disk record after the inherited fields.
 * download streams the disk's changed blocks into getLocalFilePath and logs percentage progress
 * through the helper's connection. upload and restoreDisk push a local file back to a drive
 * through a VddkOutputStream, and loadDisk rebuilds a disk from a stored entry's change list for
 * the "1.0" format that download writes.
 */
package com.alrero.backup;

import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkHeader;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.afc.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * 虚拟磁盘增量修改块文件
 *
 */
public final class BackupFile2 extends ConfigFile
{
	/**
	 * 备份文件类型：虚拟磁盘增量修改块
	 */
	private static final VmwareObjectType TYPE = VmwareObjectType.FileVmVddkDelta;
	
	/**
	 * 虚拟磁盘信息
	 */
	private VddkDisk2 disk;
	
	/**
	 * 备份源路径
	 */
	private String sourcePath = "";
	
	/**
	 * 备份目标路径
	 */
	private String targetPath = "";
	
	/**
	 * 增量修改块的文件路径
	 */
	private String deltaPath = "";
	
	/**
	 * 是否是本地文件
	 */
	private boolean localFile = false;
	
	/**
	 * 远程文件总长度
	 */
	private long remoteLength = 0L;
	
	/**
	 * Transfer type of the entry: "F" full, "D" or "I" delta
	 */
	private String deltaType = "F";
	
	private BackupFile2(VmInventoryHelper helper, VddkDisk2 disk, VMHostInfo info, String dir, String name, ManagedEntityConfig parent)
	{
		// The base constructor receives placeholder values ("<INIT>", zero format, key and length,
		// EMPTY_BYTES), so the fields assigned below are what identify this entry.
		super(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.disk = disk;
		
		this.fileType = FileType.VmVddkDeltaFile; // 设置文件类型：虚拟磁盘增量修改块
		
		this.fileName = ""; // 文件名称
		this.name = ""; // 显示名称
		this.dir = dir; // 立即所属目录
		this.subDir = name; // 次级子目录，即父级名称
		this.parent = parent; // 父级
		
		// The alias is the disk path, so this.disk must already be assigned when this runs.
		setAlias(this.disk.getDiskPath());
		
		// create always passes null here, so every entry built through create gets a new host info
		// whose text is the disk label.
		if (info == null)
		{
			info = VMHostInfo.create();
			info.setText(this.disk.getLabel());
		}
		
		initialize(info);
	}
	
	/**
	 * Hands the stored values straight to the base; disk stays null until readState supplies it,
	 * so members that read disk need readState to run first.
	 */
	BackupFile2(VmInventoryHelper helper, short format, int deviceKey, int bufferLength, String data, byte[] paramArrayOfByte)
	{
		super(helper, format, deviceKey, bufferLength, data, paramArrayOfByte);
	}
	
	/**
	 * 创建“虚拟磁盘增量修改块文件”实例对象
	 * 
	 * @param helper VM辅助实例
	 * @param disk 虚拟磁盘信息
	 * @param info 主机信息
	 * @param dir 当前节点所属目录
	 * @param name 当前对象所属次级目录
	 * @param parent 父级
	 * @return 虚拟磁盘增量修改块文件实例
	 */
	public static BackupFile2 create(VmInventoryHelper helper, VddkDisk2 disk, VMHostInfo info, String dir, String name, ManagedEntityConfig parent)
	{
		// Returns null instead of throwing when a required argument is missing; parent alone may
		// be null.
		if ((helper == null) || (disk == null) || (dir == null) || (name == null))
		{
			return null;
		}
		
		BackupFile2 f = new BackupFile2(helper, disk, null, dir, name, parent);
		return f;
	}
	
	/**
	 * 获取对象类型。
	 * 
	 * @return VmwareObjectType 实例
	 */
	@Override
	public final VmwareObjectType getEntityType()
	{
		return TYPE;
	}
	
	/**
	 * 获取父节点名称
	 * 
	 * @return 库存类型名称
	 */
	@Override
	public final String getParentName()
	{
		return InventoryType.VddkFile.toString();
	}
	
	/**
	 * 将当前实例对象参数写入输出流
	 * 
	 * @param stream 输出流
	 */
	@Override
	public final void writeState(DataOutput stream)
	{
		// The inherited fields go first and the disk record last, the same order readState reads
		// them; swapping either side would misalign the stream.
		super.writeState(stream);
		this.disk.writeTo(stream);
	}
	
	/**
	 * 从输入流读取实例对象参数
	 * 
	 * @param stream 输入流
	 */
	@Override
	public final void readState(DataInput stream)
	{
		super.readState(stream);
		// Any previous disk is replaced by an empty VddkDisk2 bound to the helper, which the
		// stream then fills.
		this.disk = new VddkDisk2(getHelper(), null, null, null, null, null);
		this.disk.read(stream);
	}
	
	/**
	 * 获取虚拟磁盘缓存对象
	 * 
	 * @return 虚拟磁盘缓存对象
	 */
	public final VddkDisk2 getDisk()
	{
		return this.disk;
	}
	
	/**
	 * 判断虚拟磁盘是否有效
	 * 
	 * @return 是/否
	 */
	public final boolean isValid()
	{
		return this.disk.isValid2();
	}
	
	/**
	 * 获取磁盘唯一标识uuid
	 * 
	 * @return uuid
	 */
	public final String getUuid()
	{
		return this.disk.getUuid();
	}
	
	/**
	 * 获取虚拟磁盘的索引
	 * 
	 * @return 虚拟磁盘的索引
	 */
	public final int getIndex()
	{
		return this.disk.getIndex();
	}
	
	/**
	 * 获取备份源路径
	 * 
	 * @return 备份源路径
	 */
	public final String getSourcePath()
	{
		return this.sourcePath;
	}
	
	/**
	 * 设置备份源路径
	 * 
	 * @param path 备份源路径
	 */
	public final void setSourcePath(String path)
	{
		this.sourcePath = path;
	}
	
	/**
	 * 获取备份目标文件
	 * 
	 * @return 备份目标文件
	 */
	public final String getTargetPath()
	{
		return this.targetPath;
	}
	
	/**
	 * 设置备份目标文件
	 * 
	 * @param path 备份目标文件
	 */
	public final void setTargetPath(String path)
	{
		this.targetPath = path;
	}
	
	/**
	 * 获取增量修改块的文件路径
	 * 
	 * @return 增量修改块的文件路径
	 */
	public final String getDeltaPath()
	{
		return this.deltaPath;
	}
	
	/**
	 * 设置增量修改块的文件路径
	 * 
	 * @param path 增量修改块的文件路径
	 */
	public final void setDeltaPath(String path)
	{
		this.deltaPath = path;
	}
	
	/**
	 * Returns "F" until setDriveData stores another transfer kind.
	 */
	public final String getDeltaType()
	{
		return this.deltaType;
	}
	
	public final void setDriveData(String type)
	{
		this.deltaType = type;
	}
	
	/**
	 * 设置远程文件长度
	 * 
	 * @param length 远程文件长度
	 */
	public final void setRemoteFileLength(long length)
	{
		this.remoteLength = length;
	}
	
	/**
	 * 返回当前时间
	 * 
	 * @return 当前时间（毫秒）
	 */
	@Override
	public final long getRemoteLength()
	{
		// Gives the current wall-clock time in milliseconds rather than a remote lookup, so
		// ConfigFile.getLength returns the time of the call while this entry is not local.
		return Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * 获取远程文件长度
	 * 
	 * @return 远程文件长度
	 */
	@Override
	public final long getRemoteFileLength()
	{
		// Only the value stored by setRemoteFileLength, 0 until it is set.
		return this.remoteLength;
	}
	
	/**
	 * 用于备份的文件是否来源于本地
	 * 
	 * @return 是/否
	 */
	@Override
	public final boolean isLocalFile()
	{
		// Starts false and turns true only when download reaches the point of creating the local
		// file.
		return this.localFile;
	}
	
	/**
	 * 准备本地文件
	 */
	@Override
	public final boolean prepare()
	{
		// No preparation happens here; the local file is written by download.
		return false;
	}
	
	/**
	 * 下载虚拟磁盘增量的修改块
	 * 
	 * @param session VDDK会话实例
	 * @param connection VDDK连接实例
	 * @return 是/否
	 * @throws VddkException2
	 * @throws IOException
	 */
	public final boolean download(VddkSession session, VddkConnection connection)
		throws VddkException2, IOException
	{
		// The entry's data, formatted as a line value, travels with the stream as its additional
		// bytes; getSpaceRequired counts the same bytes.
		byte[] additional = LineCommandUtil.formatValue(getData()).getBytes();
		
		// The "1.0" passed here is the same string getVersion returns and loadDisk accepts.
		VddkInputStream in = new VddkInputStream(session, connection, this.disk, "1.0", additional, getLocalFilePath());
		
		byte[] buf = new byte[500];
		BufferedOutputStream out = null;
		// Starting at -1 makes the first computed percentage always differ, so it is always
		// logged.
		int progress = -1;
		try
		{
			File file = new File(getLocalFilePath());
			// An existing file is kept as it is and reported as success; the finally block still
			// closes the input stream and logs 100 percent.
			if (file.exists()) // 文件已存在
			{
				return true;
			}
			
			File file_dir = new File(FileUtil.getParentPath(file.getAbsolutePath()));
			if (!file_dir.exists())
			{
				// If directory creation fails, opening the output file below throws.
				file_dir.mkdirs();
			}
			
			// Set before the output is opened, so isLocalFile reports true from here on even if
			// the copy later fails.
			this.localFile = true;
			out = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
			while (true)
			{
				// Checked before every read, so a cancelled connection stops the copy with a
				// VddkException2.
				if (getHelper().getConnection().isInterrupted())
				{
					throw new VddkException2("Interrupted (VDDK)");
				}
				// A negative count ends the copy; a zero count writes nothing but still recomputes
				// progress.
				int c = in.read(buf);
				if (c < 0)
				{
					break;
				}
				if (c > 0)
				{
					out.write(buf, 0, c);
					out.flush();
				}
				// Multiplies in long before the int cast: position 250 of total 1000 gives 25. A
				// total size of 0 makes this throw ArithmeticException.
				int p = (int) (in.getPosition() * 100L / in.getTotalSize());
				// Progress is logged only when the integer percentage changes, keyed by the disk
				// checksum.
				if (progress != p)
				{
					progress = p;
					VMHostVCenter vcenter = getHelper().getConnection();
					vcenter.logProgress(this.disk.checksum(), progress);
				}
			}
			return true;
		}
		finally
		{
			// out is still null when the method returned early or the output file failed to open.
			if (out != null)
			{
				out.flush();
				out.close();
			}
			in.close();
			VMHostVCenter vcenter = getHelper().getConnection();
			// 100 percent is logged on every exit, including the early return and exceptions.
			vcenter.logProgress(this.disk.checksum(), 100);
		}
	}
	
	public static String getVersion()
	{
		return "1.0";
	}
	
	/**
	 * 计算增量文件所需空间：头部、附加数据与修改块长度之和
	 */
	public final long getSpaceRequired()
	{
		// For a 30-byte formatted data value and 1,048,576 changed bytes, the result is the header
		// buffer size plus 1,048,606.
		long n = VddkHeader.getBufferSize();
		n += LineCommandUtil.formatValue(getData()).getBytes().length;
		n += this.disk.getChangedLength();
		return n;
	}
	
	/**
	 * 根据版本与附加数据查找对应文件，并以其修改块信息构造虚拟磁盘对象
	 */
	public static VddkDisk2 loadDisk(String version, byte[] meta, VMHostVCenter vcenter, VmDriveConfig drive)
	{
		VddkDisk2 disk = null;
		// Only version "1.0" is recognised; any other version yields null, and a null version
		// throws NullPointerException.
		if (version.equals("1.0"))
		{
			// The metadata bytes, decoded with the platform charset, are the lookup key; the cast
			// throws ClassCastException if the stored entry is another type.
			BackupFile2 f = (BackupFile2) vcenter.getConfigInstance(new String(meta), "");
			if (f != null)
			{
				// The new disk is bound to the given drive and takes over only the stored change
				// list.
				disk = new VddkDisk2(f.getHelper(), null, null, drive, null, null);
				disk.setChanges(f.disk.getChanges());
			}
		}
		return disk;
	}
	
	/**
	 * 将本地增量文件写回虚拟磁盘
	 */
	public static void upload(VMHostVCenter vcenter, VddkSession session, VddkConnection connection, VmDriveConfig drive, String path)
		throws VddkException2, IOException
	{
		// Support is checked before the arguments; both failures are reported as VddkException2.
		if ((vcenter == null) || (!vcenter.isVddkSupported()))
		{
			throw new VddkException2("VDDK not support (OS)");
		}
		if ((path == null) || (drive == null))
		{
			throw new VddkException2("Fail to prepare delta file (VDDK)");
		}
		// The output stream opens before the input file, so if the file cannot be opened the
		// finally block still closes it and logs 100 percent.
		VddkOutputStream out = new VddkOutputStream(vcenter, session, connection, drive, path);
		
		byte[] buf = new byte[500];
		
		BufferedInputStream in = null;
		int progress = -1;
		try
		{
			in = new BufferedInputStream(new FileInputStream(path));
			int len;
			while ((len = in.read(buf, 0, buf.length)) >= 0)
			{
				out.write(buf, 0, len);
				// Same percentage formula as download, taken from the output stream's written and
				// total sizes.
				int p = (int) (out.getCurrentSize() * 100L / out.getTotalSize());
				if (progress != p)
				{
					progress = p;
					vcenter.logProgress(drive.buildData(), progress);
				}
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			out.close();
			// Logs 100 percent on every exit, keyed by drive.buildData().
			vcenter.logProgress(drive.buildData(), 100);
		}
	}

	/**
	 * Writes a downloaded VDDK delta file onto the drive's virtual disk, the same way the streamed
	 * restore does, but reading the data from the local file.
	 */
	public static void restoreDisk(VMHostVCenter host, com.ixdaria.afc.vmware.vddk.VddkSession session, com.ixdaria.afc.vmware.vddk.VddkConnection connection, VmDriveConfig drive, String localPath) throws java.io.IOException
	{
		// Does not check VDDK support, the arguments or progress, unlike upload, and copies in 64
		// KiB chunks.
		com.ixdaria.afc.vmware.vddk.VddkOutputStream out = new com.ixdaria.afc.vmware.vddk.VddkOutputStream(host, session, connection, drive, localPath);
		java.io.InputStream in = new java.io.FileInputStream(localPath);
		try
		{
			byte[] buf = new byte[64 * 1024];
			int n;
			// Copying stops when read returns 0 or -1.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
