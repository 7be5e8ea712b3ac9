/*
 * Describes one virtual disk for VDDK-based backup: its path, snapshot data, change filter and
 * changed-block record. readChanges opens the disk read-only through a VddkSession, fills the
 * record from vSphere change extents and closes the disk again, while writeTo and read persist
 * that record in a fixed field order. For data transfer a caller opens the disk, builds a stream
 * reader or writer from the live handle and the recorded extents, then closes it; a handle of 0
 * means no disk is open.
 */
package com.alrero.backup;

import com.ixdaria.afc.vmware.vddk.DiskStreamReader;
import com.ixdaria.afc.vmware.vddk.DiskStreamWriter;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class VddkDisk2 extends SpecBase implements VimEnumValues
{
	public VddkDisk2(VmInventoryHelper q, String diskPath, String diskLabel, VmDriveConfig vmChain, String changeId, String diskUuid)
	{
        super(q);

        this.diskPath = diskPath;
        this.uuid = diskUuid;
        this.changes = new ChangedBlocks(this);

        // A null or empty changeId becomes "*" and an empty label falls back to diskPath; without
        // a drive chain snapshotPath stays null, so open fails, and index is -1, so isValid2 is
        // false.
        if (changeId == null || "".equals(changeId))
        {
            changeId = "*";
        }
        this.filter = changeId;

        if (vmChain != null)
        {
            this.snapshotPath = vmChain.buildData();
            this.index = vmChain.getDiskKey();
        }
        else
        {
            this.snapshotPath = null;
            this.index = -1;
        }

        if (diskLabel == null || "".equals(diskLabel))
        {
            diskLabel = diskPath;
        }
        this.label = diskLabel;
        
		this.library = null;
		this.handle = 0L;
	}
	
	private String snapshotPath = null;
	private int index = -1;
	private String filter;
	private String uuid;
	private ChangedBlocks changes;
	
	private String label;
	private String diskPath;
	
	private VddkSession library = null;
	private long handle = 0L;
	
	public final String checksum()
	{
		return snapshotPath;
	}
	
	public final String getFilter()
	{
		return filter;
	}
	
	public final String getUuid()
	{
		return uuid;
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	public final ChangedBlocks getChanges()
	{
		return changes;
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	public final String getDiskPath()
	{
		return diskPath;
	}
	
	public final boolean isValid2()
	{
		// True only with a disk key, a filter, a uuid and a record that has metadata keys and at
		// least one extent.
		boolean full = (index >= 0 && filter != null && uuid != null);
		full = full && changes.hasChanges();
		return full;
	}
	
	public final void setChanges(ChangedBlocks snapshot)
	{
		this.changes = snapshot;
	}
	
	// read/write serializable
	
	@Override
	public final void writeTo(DataOutput out)
	{
		// Layout: presence marker, key count (0 when keys are null) and the keys, then the extent
		// count and each start/size pair; read must consume the fields in exactly this order.
		ChangedBlocks snapshot = this.changes;
		if (writeNonNull(out, snapshot))
		{
			if (snapshot.blockKeys == null)
			{
				writeCount(out, 0);
			}
			else
			{
				writeCount(out, snapshot.blockKeys.size());
				for (String key : snapshot.blockKeys)
				{
					writeString(out, key);
				}
			}
			int count = snapshot.sizes.size(); 
			writeCount(out, count);
			for (int i = 0; i < count; i++)
			{
				writeNullableLong(out, snapshot.starts.get(i));
				writeNullableLong(out, snapshot.sizes.get(i));
			}
		}
	}
	
	public final void read(DataInput in)
	{
		ChangedBlocks snapshot = null;
		if (readNonNull(in))
		{
			snapshot = new ChangedBlocks(this);
			short count = readCount(in);
			// A key count of 0 leaves blockKeys null, so a record written with an empty key list
			// reads back with hasChanges false; an absent marker sets changes to null.
			if (count > 0)
			{
				snapshot.blockKeys = new ArrayList<String>();
				for (int i = 0; i < count; i++)
				{
					snapshot.blockKeys.add(readString(in, null));
				}
			}
			count = readCount(in);
			for (int i = 0; i < count; i++)
			{
				snapshot.starts.add(readNullableLong(in, null));
				snapshot.sizes.add(readNullableLong(in, null));
			}
		}
		this.changes = snapshot;
	}

	public final void open(VddkSession library, VddkConnection connection, boolean isReadOnly) throws VddkException2
	{
		// Releases any disk already open so its handle is not lost when replaced.
		if (this.handle != 0L)
		{
			close();
		}
		this.library = library;
		final String path = this.snapshotPath;
		final boolean doReadOnly = isReadOnly;
		if (library == null)
		{
			throw new VddkException2("Fail to initialize library (VDDK)");
		}
		else if (connection == null)
		{
			throw new VddkException2("Fail to connect VM (VDDK)");
		}
		else if (path == null || "".equals(path))
		{
			throw new VddkException2("Fail to connect VM disk (VDDK)");
		}
		else
		{
			long diskHandle = 0L;
			// openDisk signals failure by returning 0, and the session's last error is attached to
			// the exception.
			if ((diskHandle = library.openDisk(connection, path, doReadOnly)) == 0L)
			{
				// open disk
				throw new VddkException2("Fail to connect VM disk (VDDK)", library.getLastError());
			}
			this.handle = diskHandle;
		}
	}
	
	public final void close()
	{
		VddkSession library = this.library;
		long handle = this.handle;
		if (library != null && handle != 0L)
		{
			library.closeDisk(handle);
		}
		// Reset unconditionally so later getDiskInfo or getExtentInfo calls see no open disk.
		this.handle = 0L;
	}

    public final void readChanges(VddkSession library, VddkConnection connection, ArrayList<DiskChangeInfo> changeList)
        throws VddkException2
    {
        // open throws on a null session, a null connection or an empty snapshotPath, so the checks
        // below only guard its result.
        open(library, connection, true);
        
        ChangedBlocks snapshot = this.changes;
        long handle = this.handle;
        
        if (library == null)
        {
            throw new VddkException2("Fail to initialize library (VDDK)");
        }
        else if (handle == 0L)
        {
            throw new VddkException2("Fail to connect VM disk (VDDK)");
        }
        
        snapshot.blockKeys = library.getDiskMetaData(handle);
        
        // Extents are collected only when the metadata read succeeds; starts are stored as
        // reported while each length becomes a sector count and then bytes, and entries append to
        // the existing lists.
        if (snapshot.blockKeys != null)
        {
            for (DiskChangeInfo change : changeList)
            {
                DiskChangeExtent changeArea[] = change.getChangedArea();
                
                if (changeArea != null)
                {
                    for (DiskChangeExtent ext : changeArea)
                    {
                        snapshot.starts.add(ext.getStart());
                        snapshot.sizes.add(library.sectorsToBytes(handle, library.getSectorCount(handle, ext.getLength())));
                    }
                }
            }
        }
        // Closing before the metadata check releases the handle even when the method then throws.
        close();

        if (changes.blockKeys == null)
        {
            throw new VddkException2("Fail to read meta data (VDDK)");
        }
	}

	public final DiskStreamWriter getDiskInfo()
	{
		// Null unless a disk is open; the writer gets the current keys and extent lists, which may
		// be empty.
		return ((library == null || handle == 0L) ? null : 
			new DiskStreamWriter(library, handle, changes.blockKeys, changes.starts, changes.sizes)
		);
	}
	
	public final DiskStreamReader getExtentInfo()
	{
		// Also null when the record lacks keys or extents, since hasChanges requires both.
		return ((library == null || handle == 0L || !changes.hasChanges()) ? null : 
			new DiskStreamReader(library, handle, changes.starts, changes.sizes)
		);
	}
	
	public final long getChangedLength()
	{
		// Sum of extent sizes, e.g. sizes 4096 and 65536 give 69632; 0 when the record has no keys
		// or no extents.
		long size = 0L;
		if (changes.hasChanges())
		{
			for (Long len : changes.sizes)
			{
				size += len.longValue();
			}
		}
		return size;
	}

	public static void removeDisk(VddkSession library, String filePath)
	{
		VddkSession.remove(library, filePath);
	}
}
