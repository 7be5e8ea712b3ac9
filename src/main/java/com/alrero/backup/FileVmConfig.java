/*
 * Backup entry for one file of a virtual machine, classed as floppy, disk or other configuration
 * file by its path suffix. For a local entry, prepare creates the local copy at the entry's path,
 * either by downloading the physical file or by creating an empty one, and records a value from
 * the connection as the size. A non-local entry is read from the physical path directly.
 * isLocalFile and getLocalFilePath switch on the same flag, and setCreateEmpty must be called
 * before prepare to choose the empty-file route.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;

/**
 * 虚拟设备配置文件
 *
 */
public final class FileVmConfig extends ConfigFile
{
	/**
	 * 备份文件类型：虚拟设备相关配置文件
	 */
	private static final VmwareObjectType TYPE = VmwareObjectType.FileVm;
	
	/**
	 * 虚拟设备配置
	 */
	private FileEntry entry;
	
	/**
	 * 本地文件
	 */
	private boolean localFile = false;
	
	/**
	 * 是否新建空文件
	 */
	private boolean createEmpty = false;
	
	private FileVmConfig(VmInventoryHelper helper, FileEntry entry, VMHostInfo info, String dir, String name, ManagedEntityConfig parent, boolean localFile)
	{
		this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		
		this.entry = entry;
		
		String p = this.entry.getPath();
		// The suffix test is case-sensitive, so "disk.VMDK" is classed as a configuration file.
		if (p.endsWith(".flp")) // 文件类型：软盘文件
		{
			this.fileType = FileType.VmFloppyFile;
		}
		else if (p.endsWith(".vmdk")) // 文件类型：虚拟磁盘文件
		{
			this.fileType = FileType.VmHardDiskFile;
		}
		else // 文件类型：其他配置文件
		{
			this.fileType = FileType.VmConfigFile;
		}
		
		this.fileName = this.entry.getName(); // 文件名称
		// The display name is the directory above the entry's parent path, always ending in that
		// path's separator.
		p = this.entry.getParentPath(); // 获取父级目录
		String sep = FileUtil.getSeparatorString(p);
		this.name = FileUtil.getParentPath(p); // 文件显示名称（目录名称）
		if (!this.name.endsWith(sep))
		{
			this.name += sep;
		}
		this.dir = dir; // 立即所属目录
		this.subDir = name; // 次级子目录，即父级名称
		this.parent = parent; // 父节点
		this.localFile = localFile; // 本地文件
		
		setAlias(this.entry.getPath()); // 设置文件别名
		
		// info is passed on as given, null included, unlike the other file entries.
		initialize(info);
	}
	
	FileVmConfig(VmInventoryHelper helper, short format, int deviceKey, int bufferLength, String data, byte[] paramArrayOfByte)
	{
		super(helper, format, deviceKey, bufferLength, data, paramArrayOfByte);
	}
	
	/**
	 * 创建“虚拟设备配置文件”实例对象
	 * 
	 * @param helper VM辅助实例
	 * @param entry 虚拟设备配置文件信息
	 * @param info 主机信息
	 * @param dir 当前节点所属目录
	 * @param name 当前对象所属次级目录
	 * @param parent 父级
	 * @param localFile 本地文件
	 * @return 虚拟设备配置文件实例
	 */
	public static FileVmConfig create(VmInventoryHelper helper, FileEntry entry, VMHostInfo info, String dir, String name, ManagedEntityConfig parent, boolean localFile)
	{
		if ((helper == null) || (entry == null) || (dir == null) || (name == null))
		{
			return null;
		}
		
		FileVmConfig c = new FileVmConfig(helper, entry, info, dir, name, parent, localFile);
		return c;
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
	 * 获取文件的原生对象
	 * 
	 * @return 虚拟设备配置
	 */
	@Override
	public final Object getRawObject()
	{
		return this.entry;
	}
	
	/**
	 * 本地文件路径
	 */
	@Override
	public final String getLocalFilePath()
	{
		// Local entries use the path set by buildPath; others use the physical path on the host.
		if (this.localFile)
		{
			return super.getLocalFilePath();
		}
		return this.entry.getPhysicalPath();
	}
	
	/**
	 * 判断是否是本地文件
	 */
	@Override
	public final boolean isLocalFile()
	{
		return this.localFile;
	}
	
	/**
	 * 更新本地文件内容修改时间
	 */
	@Override
	public final void setLastModified(long l)
	{
		// Records the value as the size only when an empty file is to be created; otherwise the
		// call is ignored.
		if (this.createEmpty) // 设置文件大小
		{
			setSize(l);
		}
	}
	
	/**
	 * 准备本地文件（包含目录）
	 */
	@Override
	public final boolean prepare()
	{
		try
		{
			// A non-local entry is read in place and needs no local copy.
			if (!this.localFile)
			{
				return true;
			}
			
			VMHostVCenter c = getHelper().getConnection();
			File f = new File(this.path);
			// For an existing file the size is set from the connection's last-modified value for
			// the physical path, not from the local file.
			if (f.exists()) // 文件已存在，则获取设置一次文件大小
			{
				setSize(c.getLastModified(this.entry.getPhysicalPath()));
				return true;
			}
			
			File f_dir = new File(FileUtil.getParentPath(this.path));
			if (!f_dir.exists())
			{
				f_dir.mkdirs();
			}
			
			if (this.createEmpty)
			{
				f.createNewFile();
			}
			else
			{
				c.downloadFile(this.entry.getPhysicalPath(), this.path);
			}
			// The same connection value is recorded once the local file exists.
			setSize(c.getLastModified(this.entry.getPhysicalPath()));
			
			return true;
		}
		catch (Throwable t)
		{
			// Checked exceptions from the download or file creation leave unchanged, without being
			// wrapped.
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * 是否新建空文件
	 * 
	 * @param createEmpty 是否新建空文件
	 */
	public final void setCreateEmpty(boolean createEmpty)
	{
		this.createEmpty = createEmpty;
	}
	
	/**
	 * 将受检异常原样抛出，调用方无需声明
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		throw (T) t;
	}
}
