/*
 * Base for backup entries that stand for files rather than managed entities: entity lookups return
 * null or false, and only the naming, path, selection and size fields carry meaning. Subclasses
 * set fileType, name, dir and subDir, which writeState and readState add after the base fields;
 * fileName, path, size and selected are not serialized here. buildPath sets the local path that
 * getLocalFilePath, getFileLength and the remote lookups use. getLength and getFileLength pick
 * local or remote values through isLocalFile, which subclasses override.
 */
package com.alrero.backup;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.util.ArrayList;

/**
 * 配置文件
 *
 */
public class ConfigFile extends ManagedEntityConfig<ManagedEntity>
{
	/**
	 * 本地文件缓存类型
	 */
	private static final VmwareObjectType TYPE = VmwareObjectType.File; // 文件
	
	/**
	 * 文件名称
	 */
	protected String fileName = "";
	
	/**
	 * 文件类型
	 */
	protected FileType fileType;
	
	/**
	 * 文件显示名称
	 */
	protected String name = "";
	
	/**
	 * 目录名称
	 */
	protected String dir = "";
	
	/**
	 * 子目录名称
	 */
	protected String subDir = "";
	
	/**
	 * 父节点
	 */
	protected ManagedEntityConfig parent;
	
	/**
	 * 本地路径
	 */
	protected String path = "";
	
	/**
	 * 是否选中
	 */
	protected boolean selected = false;
	
	/**
	 * 文件大小
	 */
	protected long size = 0L;

	/**
	 * Only stored and returned here; subclasses may override the setter to use the value
	 * differently.
	 */
	protected long lastModified = 0L;
	
	ConfigFile(VmInventoryHelper helper, short format, int deviceKey, int bufferLength, String data, byte[] paramArrayOfByte)
	{
		super(helper, format, deviceKey, bufferLength, data, paramArrayOfByte);
	}
	
	/**
	 * 获取对象类型。
	 * 
	 * @return VmwareObjectType 实例
	 */
	@Override
	public VmwareObjectType getEntityType()
	{
		return TYPE;
	}
	
	/**
	 * 获取父节点名称
	 * 
	 * @return 库存类型名称
	 */
	@Override
	public String getParentName()
	{
		return InventoryType.File.toString();
	}
	
	/**
	 * 获取搜索路径
	 * 
	 * @return String 实例
	 */
	@Override
	public final String getSearchPath()
	{
		return "";
	}
	
	/**
	 * 获取实体对象（文件没有实体对象）
	 * 
	 * @return null
	 */
	@Override
	public final ManagedEntity getEntity2()
	{
		return null;
	}
	
	/**
	 * 查找实体对象（文件没有实体对象）
	 * 
	 * @return null
	 */
	@Override
	public final ManagedEntity findEntity()
	{
		return null;
	}
	
	/**
	 * 匹配实体对象
	 */
	@Override
	public final boolean matchesEntity(ManagedEntity e)
	{
		return false;
	}
	
	/**
	 * 获取子节点列表
	 * 
	 * @return 子节点列表
	 */
	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean filter)
	{
		return null;
	}
	
	/**
	 * 判断实体对象是否支持。
	 * 
	 * @return 是/否
	 */
	@Override
	public final boolean isSupported()
	{
		return false;
	}
	
	/**
	 * 判断实体对象是否同步。
	 * 
	 * @return 是/否
	 */
	@Override
	public final boolean isSynced()
	{
		return true;
	}
	
	/**
	 * Reports success without changing anything.
	 */
	@Override
	public final boolean applyEntity(ManagedEntity e, boolean strict, boolean autoCreate)
	{
		return true;
	}
	
	/**
	 * 判断文件是否必须备份
	 */
	@Override
	public final boolean isRequired()
	{
		return false;
	}
	
	/**
	 * 加载自定义字段
	 */
	@Override
	public final void loadFields()
	{
		super.loadFields();
	}
	
	/**
	 * 将当前实例对象参数写入输出流
	 * 
	 * @param stream 输出流
	 */
	@Override
	public void writeState(DataOutput stream)
	{
		super.writeState(stream);
		// These four values follow the base fields in the same order readState reads them.
		writeEnum(stream, this.fileType);
		writeNullableString(stream, this.name);
		writeNullableString(stream, this.dir);
		writeNullableString(stream, this.subDir);
	}
	
	/**
	 * 从输入流读取实例对象参数
	 * 
	 * @param stream 输入流
	 */
	@Override
	public void readState(DataInput stream)
	{
		super.readState(stream);
		// The local name stays null and shadows the field; it is only passed as the second
		// argument of the read helper.
		String name = null;
		
		// The stored ordinal is turned back into a FileType.
		this.fileType = FileType.fromOrdinal(readEnumOrdinal(stream));
		this.name = readNullableString(stream, name);
		this.dir = readNullableString(stream, name);
		this.subDir = readNullableString(stream, name);
	}
	
	/**
	 * 判断当前对象是否相等
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof ConfigFile))
		{
			return false;
		}
		
		ConfigFile h = (ConfigFile) obj;
		// Two file entries are equal when their checksums match, whatever their paths or names.
		return getChecksum() == h.getChecksum();
	}
	
	/**
	 * 判断配置项是否可编辑。
	 */
	@Override
	public final boolean isEditable()
	{
		return false;
	}
	
	/**
	 * 获取底层对象
	 */
	public Object getRawObject()
	{
		return null;
	}
	
	/**
	 * 获取文件类型
	 * 
	 * @return FileType 类型
	 */
	public final FileType getFileType()
	{
		return this.fileType;
	}
	
	/**
	 * 获取文件名称
	 * 
	 * @return 文件名称
	 */
	public final String getFileName()
	{
		return this.fileName;
	}
	
	/**
	 * 获取文件显示名称
	 * 
	 * @return 文件显示名称
	 */
	public final String getName()
	{
		return this.name;
	}
	
	/**
	 * 获取文件全路径
	 * 
	 * @return 文件全路径
	 */
	public final String getFullPath()
	{
		String d = this.dir;
		// dir "backup" with subDir "vm1" gives "backup" + separator + "vm1"; an empty subDir
		// returns dir alone, and a null subDir throws.
		if (this.subDir.length() > 0)
		{
			d = d + File.separator + this.subDir;
		}
		return d;
	}
	
	/**
	 * 获取目录路径
	 * 
	 * @return 目录路径
	 */
	public final String getDir()
	{
		return this.dir;
	}
	
	/**
	 * 获取次子目录路径
	 * 
	 * @return 次子目录路径
	 */
	public final String getSubDir()
	{
		return this.subDir;
	}
	
	/**
	 * 获取本地文件路径
	 * 
	 * @return 本地文件路径
	 */
	public String getLocalFilePath()
	{
		return this.path;
	}
	
	/**
	 * 构造文件路径
	 * 
	 * @param parentPath 父节点路径
	 * @param fileName 文件名称
	 * @param extension 扩展名称
	 */
	public final void buildPath(String parentPath, String fileName, String extension)
	{
		// Parent path "/data", empty file name and extension "cfg" give "/data/" + getName2() +
		// ".cfg" with a "/" separator.
		this.path = (parentPath + File.separator);
		if ((fileName != null) && (!"".equals(fileName)))
		{
			this.path += fileName;
		}
		else
		{
			this.path += getName2();
		}
		if ((extension != null) && (!"".equals(extension)))
		{
			this.path = (this.path + "." + extension);
		}
	}
	
	/**
	 * 设置选中状态标识
	 * 
	 * @param flag 选中标识：true/false
	 */
	public final void setSelected(boolean flag)
	{
		this.selected = flag;
	}
	
	/**
	 * 设置文件大小
	 * 
	 * @param length 文件大小
	 */
	public final void setSize(long length)
	{
		this.size = length;
	}
	
	public final long getSize()
	{
		return this.size;
	}

	/**
	 * 更新本地文件内容修改时间。
	 * 
	 * @param l 修改时间（long类型）
	 */
	public void setLastModified(long l)
	{
		this.lastModified = l;
	}

	public long getLastModified()
	{
		return this.lastModified;
	}
	
	/**
	 * 本地文件返回已记录的值，否则返回远程值
	 * 
	 * @return 记录值
	 */
	public final long getLength()
	{
		// Local entries return the recorded size; others return getRemoteLength, which in this
		// class is the remote modification time.
		if (isLocalFile())
		{
			return this.size;
		}
		return getRemoteLength();
	}
	
	/**
	 * 获取文件长度
	 * 
	 * @return 文件长度
	 */
	public final long getFileLength()
	{
		// Local entries measure the file on disk now (File.length gives 0 for a missing file);
		// others ask getRemoteFileLength.
		if (isLocalFile())
		{
			File localFile = new File(getLocalFilePath());
			return localFile.length();
		}
		return getRemoteFileLength();
	}
	
	/**
	 * 获取远程文件的修改时间
	 * 
	 * @return 远程文件的修改时间
	 */
	public long getRemoteLength()
	{
		// Despite the name, returns the connection's last-modified time for the local file path.
		VMHostVCenter c = getHelper().getConnection();
		return c.getLastModified(getLocalFilePath());
	}
	
	/**
	 * 获取远程文件长度
	 * 
	 * @return 远程文件长度
	 */
	public long getRemoteFileLength()
	{
		VMHostVCenter c = getHelper().getConnection();
		// Asks the connection for the size of the path returned by getLocalFilePath.
		return c.getSize(getLocalFilePath());
	}
	
	/**
	 * 构造过滤字符串
	 */
	@Override
	protected final String buildFilter()
	{
		if (this.parent != null)
		{
			// With a parent, the filter is the parent's entity id, "/", then getName2().
			return this.parent.getEntityId() + "/" + getName2();
		}
		return getName2();
	}
	
	/**
	 * 获取当前设置是否应用
	 * 
	 * @param forced 是否强制执行当前设置
	 * @return 是/否
	 */
	@Override
	public final boolean shouldApply(boolean forced)
	{
		// Applies when the entry is selected or the caller forces it.
		if ((this.selected) || (forced))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public final String getOwnerPath()
	{
		return super.getOwnerPath();
	}
	
	/**
	 * 获取覆盖归档路径
	 */
	@Override
	public final String getOverridePath()
	{
		return null;
	}
	
	/**
	 * 用于备份的文件是否来源于本地
	 * 
	 * @return 是/否
	 */
	public boolean isLocalFile()
	{
		// Default for plain files; subclasses override it with their own flag.
		return true;
	}
	
	/**
	 * 准备本地文件
	 */
	public boolean prepare()
	{
		// The default has nothing to prepare and reports success.
		return true;
	}
	
	@Override
	public final ExtensibleManagedObject getManagedObject()
	{
		return null;
	}
}
