/*
 * Describes one virtual disk of a VM inventory: its path, index, size, and adapter and disk types.
 * It can validate these fields, serialize them, derive file names from a base name, move its path
 * to another datastore and recreate the disk on a host. The path is kept in decoded form. The
 * context encodes it for display and writing, and decodes it on reading or remapping. recreate
 * deletes any disk already at the path, makes the parent folder if it is missing, and creates a
 * new disk through the virtual disk manager, waiting for each task to finish.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.vmware.vim25.FileBackedVirtualDiskSpec;
import com.vmware.vim25.VirtualDiskAdapterType;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualDiskManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class VddkDisk extends SpecBase implements VmConstants, VimEnumValues
{
	private String baseName;      // excluding .vmdk extension
	private String path = null;
	private int diskIndex = -1;
	private long capacityKb = 0;
	private String adapterType = null;
	private String diskType = null;

	public VddkDisk(VmInventoryHelper context, String baseName, String path, int diskIndex, long capacityKb, String adapterType, String diskType)
	{
		super(context);
		this.baseName = baseName;
		this.path = path;
		this.diskIndex = diskIndex;
		this.capacityKb = capacityKb;
		this.adapterType = adapterType;
		this.diskType = diskType;

		// The suffix is stripped so that derived names come out as disk.cfg rather than
		// disk.vmdk.cfg; a null base name stays null.
		if (this.baseName != null && this.baseName.endsWith(".vmdk"))
		{
			this.baseName = StringUtil.removeSuffix(this.baseName, ".vmdk");
		}

	}

	/**
	 * True only when capacity is positive and both the adapter type and the disk type are set; the
	 * path is not checked.
	 */
	public final boolean checksum()
	{
		boolean result = true;

		if (capacityKb <= 0)
			result = false;
		else if (adapterType == null)
			result = false;
		else if (diskType == null)
			result = false;

		return result;
	}

	/**
	 * Empty string when valid; otherwise the message for the first failing check, tested in the
	 * same order as checksum.
	 */
	public final String getValidationError()
	{
		String result = "";

		if (!checksum())
		{
			if (capacityKb <= 0) return "Invalid Disk Size";
			else if (adapterType == null) return "Unknown Adapter Type";
			else if (diskType == null) return "Unknown Disk Type";
		}

		return result;
	}

	public final int getDiskIndex()
	{
		return diskIndex;
	}

	public final String getPath()
	{
		return path;
	}

	public final String getDisplayPath()
	{
		return getContext().encodePath(path);
	}

	public final String getConfigFileName()
	{
		return baseName + ".cfg";
	}

	/**
	 * Non-empty job id and job type are appended as dot-separated parts: base disk, job 7 and type
	 * full give disk.7.full.vddk, and both null or empty give disk.vddk.
	 */
	public final String getVddkFileName(String jobId, String jobType)
	{
		String fileName = baseName;

		if (jobId != null && !"".equals(jobId))
			fileName += "." + jobId;

		if (jobType != null && !"".equals(jobType))
			fileName += "." + jobType;

		return fileName + ".vddk";
	}

	@Override
	public final void writeTo(final DataOutput out)
	{
		// The field order must match readFrom: path, index, capacity, adapter type, disk type.
		// baseName is not written, so it survives only through the constructor.
		writeString(out, getContext().encodePath(path));
		writeInt(out, diskIndex);
		writeLong(out, capacityKb);
		writeString(out, adapterType);
		writeString(out, diskType);
	}

	public final void readFrom(final DataInput in)
	{
		// The stored path is decoded and then passed through the context's replacements. Null or 0
		// is passed to the read helpers as the default for each field.
		path = getContext().applyReplacements(getContext().decodePath(readString(in, null)));
		diskIndex = readInt(in, 0);
		capacityKb = readLong(in, 0);
		adapterType = readString(in, null);
		diskType = readString(in, null);
	}

	/**
	 * Matching is done on the encoded display path. srcStores and destStores are parallel lists.
	 * With destStore /vmfs/volumes/ and entry ds1→ds2, the first ds1 becomes /vmfs/volumes/ds2,
	 * while an entry already starting with /vmfs is used as is. Only the first matching store is
	 * applied, and no match leaves the path unchanged.
	 */
	public final void remapPath(String destStore, ArrayList<String> srcStores, ArrayList<String> destStores)
	{
		String displayPath = getDisplayPath();

		for (int i = 0; i < srcStores.size(); i ++)
		{
			String srcStore = srcStores.get(i);
			if (displayPath.contains(srcStore))
			{
				String remapped = null;
				String srcDs    = destStores.get(i);

				if (!srcDs.startsWith("/vmfs")) srcDs = destStore + srcDs;

				remapped = StringUtil.replace(displayPath, srcStore, srcDs, 1);
				path = getContext().decodePath(remapped);

				break;
			}
		}
	}

	public final boolean exists()
	{
		return fileExists(path);
	}

	/**
	 * Any failure while querying the connection is swallowed and reported as not existing.
	 */
	private boolean fileExists(String filePath)
	{
		boolean exists = false;

		try
		{
			exists = getContext().getConnection().pathExists(filePath);
		}
		catch (Exception ignored)
		{
		}

		return exists;
	}

	public final void recreate(ManagedEntity host)
	{
		try
		{
			VMHostVCenter vc = getContext().getConnection();
			try
			{
				Datacenter datacenter = getContext().getDatacenter(host);
				VirtualDiskManager vdiskMgr = getService().getVirtualDiskManager();

				// An existing disk is deleted first so that the create call does not find a file
				// already at the path.
				if (exists())
				{
					vc.logVddk("Delete vmdk: " + path);
					Task task = vdiskMgr.deleteVirtualDisk_Task(path, datacenter);

					if (!getContext().waitForTask(task))
						throw new Exception("Delete virtual disk: " + task.getTaskInfo().getError().getLocalizedMessage());
				}

				// The parent folder is created when absent, before the disk is created inside it.
				String folder = FileUtil.getParentPath(path);

				if (!fileExists(folder))
				{
					if (!vc.mkdirs(folder))
						throw new Exception("Cannot create folder: " + folder);
				}
				
				vc.logVddk("Create vmdk: " + path + " (" + diskType + ")");
				
				FileBackedVirtualDiskSpec spec = new FileBackedVirtualDiskSpec();
				
				// pvscsi is passed as lsiLogic; every other adapter type is passed unchanged.
				if(adapterType != null && "pvscsi".equals(adapterType))
				{
					spec.setAdapterType(VirtualDiskAdapterType.lsiLogic.toString());
				}
				else
				{
					spec.setAdapterType(adapterType);
				}
				
				spec.setDiskType(diskType);
				spec.setCapacityKb(capacityKb);

				Task task = vdiskMgr.createVirtualDisk_Task(path, datacenter, spec);
				// A false result from waitForTask counts as failure, and the task's own error
				// message is raised.
				if (!getContext().waitForTask(task))
					throw new Exception("Create virtual disk: " + task.getTaskInfo().getError().getLocalizedMessage());
			}
			catch (Exception e)
			{
				// Failures from any step above are rewrapped as VddkException2, keeping only the
				// message.
				throw new VddkException2(e.getMessage());
			}
		}
		catch (Throwable t)
		{
			// Rethrows whatever reached here without declaring it, including the VddkException2
			// and failures from getting the connection.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

}
