/*
 * Holds one host profile for the host profile group: its name, its reference host and associated
 * entities as InventoryLink objects, and the exported profile text. writeTo stores the name, the
 * host link and the counted entity links, and readFrom reads them in the same order; the exported
 * text is not part of that stream and is supplied through setExportedProfile. The isChecked and
 * isApplied flags let the group compare a profile against the server only once.
 */
package com.alrero.backup;

import com.vmware.vim25.mo.HostProfile;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class HostProfileItem extends SpecBase implements VimEnumValues
{
	private String name;
	private String exportedText;
	private HostProfile profile;
	private InventoryLink hostRef;
	private InventoryLink[] entityRefs;
	private boolean isChecked;
	private boolean isApplied;

	public HostProfileItem(VmInventoryHelper context, HostProfile config)
	{
		super(context);
		isChecked = false;
		isApplied = false;
		// With a null profile, as readFrom uses, the fields stay empty until the stream fills
		// them; entityRefs stays null when the profile has no entities.
		if (config != null)
		{
			exportedText = null;
			profile = config;
			name = config.getName();
			hostRef = new InventoryLink(context, config.getReferenceHost());
			ManagedEntity[] entityList;
			if ((entityList = config.getEntity()) != null && entityList.length > 0)
			{
				entityRefs = new InventoryLink[entityList.length];
				for (int i = 0; i < entityList.length; i++)
					entityRefs[i] = new InventoryLink(context, entityList[i]);
			}
		}
	}

	public final String checksum()
	{
		return name;
	}

	public final ManagedEntity getHost()
	{
		return hostRef.checksum();
	}

	public final ManagedEntity[] getEntities()
	{
		ArrayList<ManagedEntity> entityList = new ArrayList<ManagedEntity>();
		// Links that no longer resolve to an entity are dropped, and null is returned when none
		// remain.
		for (int i = 0; entityRefs != null && i < entityRefs.length; i++)
		{
			ManagedEntity obj;
			if ((obj = entityRefs[i].checksum()) != null)
				entityList.add(obj);
		}
		if (entityList.size() > 0)
		{
			ManagedEntity[] entityArray = new ManagedEntity[entityList.size()];
			entityArray = (ManagedEntity[]) entityList.toArray(entityArray);
			return entityArray;
		}
		else
			return null;
	}

	public final String getExportedProfile()
	{
		// The text is exported once and cached; after a failed export it stays null, so the next
		// call tries again.
		if (exportedText == null && profile != null)
			try
			{
				exportedText = profile.exportProfile();
			}
			catch (Exception e)
			{
				exportedText = null;
			}
		return exportedText;
	}

	public final void setExportedProfile(String profileText)
	{
		exportedText = profileText;
	}

	public final String getFileName()
	{
		// E.g. a profile named "Gold" gives "Gold.vpf".
		return name + ".vpf";
	}

	public final String getFilePath()
	{
		return VmInventoryHelper.encodeUrl(getFileName());
	}

	public final void markChecked(boolean val)
	{
		isChecked = true;
	}

	public final boolean isChecked()
	{
		return isChecked;
	}

	public final void markApplied(boolean val)
	{
		isApplied = true;
	}

	public final boolean isApplied()
	{
		return isApplied;
	}

	@Override
	public final void writeTo(DataOutput output)
	{
		writeString(output, name);
		hostRef.writeTo(output);
		if (entityRefs == null)
			writeCount(output, 0);
		else
		{
			writeCount(output, entityRefs.length);
			for (int i = 0; i < entityRefs.length; i++)

				entityRefs[i].writeTo(output);
		}
	}

	public final void readFrom(DataInput input)
	{
		name = readString(input, (String) null);
		hostRef = new InventoryLink(getContext(), (ManagedEntity) null);
		hostRef.readFrom(input);
		// Each link read is registered in children so it is handled together with this item.
		children.add(hostRef);
		short count;
		// Zero entity links leave entityRefs null.
		if ((count = readCount(input)) > 0)
		{
			entityRefs = new InventoryLink[count];
			for (int i = 0; i < count; i++)
			{
				entityRefs[i] = new InventoryLink(getContext(), (ManagedEntity) null);
				entityRefs[i].readFrom(input);
				children.add(entityRefs[i]);
			}
		}
	}
}
