/*
 * Backup entry for one host profile, whose content is the profile's exported text. create checks
 * its arguments and builds the entry from a HostProfileItem. getRawObject returns the exported
 * text, and prepare writes that text once to the entry's local path and records the file size.
 * Checked exceptions from prepare leave unwrapped through a generic rethrow helper.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 主机配置文件
 * 
 */
public final class ChildFactory extends ConfigFile
{
	/**
	 * 备份文件类型：主机配置文件
	 */
	private static final VmwareObjectType TYPE = VmwareObjectType.FileHostProfile;
	
	/**
	 * 主机配置文件信息
	 */
	private HostProfileItem profile;
	
	/**
	 * The profile's file path serves as both file name and alias; when info is null, a new host
	 * info labelled with the profile's file name is created before initialize.
	 */
	private ChildFactory(VmInventoryHelper helper, HostProfileItem profile, VMHostInfo info, String dir, String name, ManagedEntityConfig parent)
	{
		this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.profile = profile;
		
		this.fileType = FileType.HostProfile; // 设置文件类型：主机配置文件
		this.fileName = this.profile.getFilePath(); // 文件名称
		this.name = ""; // 显示名称
		this.dir = dir; // 立即所属目录
		this.subDir = name; // 次级子目录，即父级名称
		this.parent = parent; // 父级
		
		setAlias(this.fileName);
		
		if (info == null)
		{
			info = VMHostInfo.create();
			info.setText(this.profile.getFileName());
		}
		
		initialize(info);
	}
	
	ChildFactory(VmInventoryHelper helper, short format, int deviceKey, int bufferLength, String data, byte[] paramArrayOfByte)
	{
		super(helper, format, deviceKey, bufferLength, data, paramArrayOfByte);
	}
	
	/**
	 * 创建主机配置文件实例对象
	 * 
	 * @param helper VM辅助实例
	 * @param profile 主机配置文件信息
	 * @param info 主机信息
	 * @param dir 当前节点所属目录
	 * @param name 当前对象所属次级目录
	 * @param parent 父级
	 * @return 主机配置文件实例
	 */
	public static ChildFactory create(VmInventoryHelper helper, HostProfileItem profile, VMHostInfo info, String dir, String name, ManagedEntityConfig parent)
	{
		if ((helper == null) || (profile == null) || (dir == null) || (name == null))
		{
			return null;
		}
		ChildFactory f = new ChildFactory(helper, profile, null, dir, name, parent);
		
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
	 * 获取文件的原生对象
	 * 
	 * @return 导出的主机配置内容
	 */
	@Override
	public final Object getRawObject()
	{
		// A null export is treated as empty; an empty export marks the entry not ready but is
		// still returned.
		String d = this.profile.getExportedProfile();
		if (d == null)
		{
			d = "";
		}
		if ("".equals(d))
		{
			this.ready = false;
		}
		return d;
	}
	
	/**
	 * 准备本地文件（包含目录）
	 */
	@Override
	public final boolean prepare()
	{
		try
		{
			File f = new File(this.path);
			// When the file already exists, the recorded size is set to 0 rather than to the
			// file's length.
			if (f.exists()) // 文件已存在，则获取设置一次文件大小
			{
				setSize(0L);
				return true;
			}
			
			File f_dir = new File(FileUtil.getParentPath(this.path));
			if (!f_dir.exists())
			{
				f_dir.mkdirs();
			}
			
			// A missing host or an empty export returns false after the directory may already have
			// been created.
			if (this.profile.getHost() == null)
			{
				return false;
			}
			
			String d = this.profile.getExportedProfile();
			if ((d == null) || (d.length() == 0))
			{
				return false;
			}
			
			// FileWriter encodes the text with the platform default charset.
			PrintWriter writer = new PrintWriter(new FileWriter(this.path));
			writer.print(d);
			writer.close();
			
			// f was created before the write, so length() reads the file now on disk.
			setSize(f.length());
			
			return true;
		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * 将受检异常原样抛出，调用方无需声明
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		// The cast is erased at runtime, so t leaves unchanged while callers need not declare it;
		// the return type lets callers write "throw".
		throw (T) t;
	}
}
