/*
 * Captures every host profile of the server as one singleton group and recreates missing profiles
 * on restore. applyConfig lists the profiles through HostProfileManager, sorts them by name and
 * wraps each in a HostProfileItem; writeTo stores a count and the items, and readConfig reads them
 * back. The exported profile text travels as separate files, exposed through getFiles2 and handed
 * back through setProfileConfig. matchesEntity and applyEntity look up an existing profile by name
 * and compare each item only once, with isChecked and isApplied caching the outcome between the
 * two calls.
 */
package com.alrero.backup;

import com.vmware.vim25.HostProfileSerializedHostProfileSpec;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.HostProfile;
import com.vmware.vim25.mo.HostProfileManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Profile;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class HostProfileGroup extends ManagedEntityConfig<ManagedEntity>
{
	private static final VmwareObjectType TYPE = VmwareObjectType.VCenterHostProfiles;

	/**
	 * Null until applyConfig or a non-empty readConfig fills it.
	 */
	private HostProfileItem[] profiles = null;
	/**
	 * Prefix used by buildFilter; may be null.
	 */
	private String parentPath = null;

	private HostProfileGroup(VmInventoryHelper context, VMHostInfo config, String parentName)
	{
		this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		parentPath = parentName;
		super.initialize(config);
	}

	HostProfileGroup(VmInventoryHelper context, short shortValue, int conduitId, int injectId, String injectName, byte[] bootBytes)
	{
		super(context, shortValue, conduitId, injectId, injectName, bootBytes);
	}

	public static HostProfileGroup create(VmInventoryHelper context, VMHostInfo config, String parentName)
	{
		// Returns null when context or config is missing; parentName may be null.
		if (context != null && config != null)
			return new HostProfileGroup(context, config, parentName);
		else
			return null;
	}

	@Override
	public final VmwareObjectType getEntityType()
	{
		return TYPE;
	}

	@Override
	public final String getParentName()
	{
		return InventoryType.VCenterHostProfiles.toString();
	}

	@Override
	public final String getSearchPath()
	{
		// The group maps to no single entity: the search path is empty, getEntity2 yields null and
		// findEntity uses the root folder.
		return "";
	}

	@Override
	public final ManagedEntity getEntity2()
	{
		return null;
	}

	@Override
	public final ManagedEntity findEntity()
	{
		return getServiceInstance().getRootFolder();
	}

	@Override
	public final boolean matchesEntity(ManagedEntity target)
	{
		// Starts as matched and turns false for any item with exported text that has no identical
		// profile on the server; with no manager or no profiles the group counts as matched.
		boolean flag = true;
		HostProfileManager manager;
		if ((manager = getServiceInstance().getHostProfileManager()) != null && profiles != null)
			for (HostProfileItem item : profiles)
			{
				String checksum = item.checksum();
				String json;
				// Items without exported text are skipped and do not affect the result.
				if ((json = item.getExportedProfile()) == null || json.length() == 0)
					continue;

				try
				{
					Profile[] existList = manager.getProfile();
					for (int i = 0; existList != null && i < existList.length; i++)
						if (existList[i].getName().equals(checksum))
						{
							boolean flag2 = item.isApplied();
							// The first lookup compares metadata and exported text and marks the
							// item checked; later calls reuse the stored applied flag instead of
							// exporting again.
							if (!item.isChecked())
							{
								item.markChecked(true);
								HostProfileItem item2 = new HostProfileItem(getHelper(), toHostProfile(existList[i]));
								flag2 = item.isSameAs(item2) && json.equals(item2.getExportedProfile());
							}
							if (flag2)
								item.markApplied(true);
							break;
						}
					if (!item.isApplied())
						flag = false;
				}
				catch (Exception e)
				{
					// A failed lookup counts as a mismatch whenever there are profiles to check.
					if (profiles != null && profiles.length > 0)
						flag = false;
				}
			}
		return flag;
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean needsMore)
	{
		// The group has no child entities; its profiles are exposed as files instead.
		return null;
	}

	/**
	 * The host profiles are stored as files of this group.
	 */
	@Override
	protected final ArrayList<ConfigFile> getFiles2()
	{
		// Items that fail to convert are skipped; the files are sorted, and null is returned when
		// none remain.
		ArrayList<ConfigFile> result = new ArrayList<ConfigFile>();
		for (int i = 0; profiles != null && i < profiles.length; i++)
			try
			{
				result.add(ChildFactory.create(getHelper(), profiles[i], null, getDisplayName(), "", this));
			}
			catch (Exception e)
			{
			}
		if (result.size() > 0)
		{
			sortFiles(result);
			return result;
		}
		else
			return null;
	}

	@Override
	public final boolean isSynced()
	{
		// Nothing needs creating for the group itself; the individual profiles are handled in
		// applyEntity.
		return true;
	}

	@Override
	public final boolean applyEntity(ManagedEntity target, boolean shouldSkipCheck, boolean needsMore)
	{
		try
		{
			HostProfileManager manager;
			if ((manager = getServiceInstance().getHostProfileManager()) != null && profiles != null)
				for (HostProfileItem item : profiles)
				{
					boolean flag = true;
					String checksum = item.checksum();
					String json = item.getExportedProfile();
					ManagedEntity[] entityList = item.getEntities();
					if (json != null && json.length() != 0)
					{
						// An item that fails isValid is logged as a broken link and not recreated.
						if (!item.isValid())
						{
							getHelper().log("brokenLink",
								getReferenceName(), getDisplayName(), null);
							continue;

						}
						try
						{
							Profile[] existList = manager.getProfile();
							for (int i = 0; existList != null && i < existList.length; i++)
								if (existList[i].getName().equals(checksum))
								{
									boolean flag2 = item.isApplied();
									if (!item.isChecked())
									{
										item.markChecked(true);
										HostProfileItem item2 = new HostProfileItem(getHelper(), toHostProfile(existList[i]));
										flag2 = item.isSameAs(item2) && json.equals(item2.getExportedProfile());
									}
									if (flag2)
									{
										// An identical profile already exists, so creation is
										// skipped for this item.
										flag = false;
										break;
									}
									// A different profile with this name exists: ask whether to rename or overwrite
									getHelper().setDuplicateFound(false);
									// A different profile holds the name. "rename" creates the
									// item under the name plus getRestoredSuffix, "overwrite"
									// deletes the existing profile first, and any other answer
									// skips the item.
									String newName = checksum + getRestoredSuffix();
									String result = getHelper().reportDuplicated(getHelper().combineKey(
										getDisplayName(), checksum), checksum, null, true, newName);
									if ("rename".equals(result))
									{
										getHelper().logWithTag("rename", getHelper().combineKey(
											getDisplayName(), checksum), checksum, null, newName);
										checksum = newName;
									}
									else if ("overwrite".equals(result))
										try
										{
											// If deletion fails, the error is logged and creation
											// under the original name is still attempted.
											existList[i].destroyProfile();
										}
										catch (Exception e)
										{
											String key = "del host profile : \"" + checksum + "\"";
											logConfigError(e, key);
										}
									else
										flag = false;
									break;
								}
						}
						catch (Exception e)
						{
						}
						// Lookup failures above are swallowed, so flag stays true and creation
						// still runs.
						if (flag)
							try
							{
								HostSystem host = (HostSystem) item.getHost();
								// The exported text becomes the new profile, validated against the
								// reference host when it resolves.
								HostProfileSerializedHostProfileSpec configSpec = new HostProfileSerializedHostProfileSpec();
								configSpec.setName(checksum);
								configSpec.setProfileConfigString(json);
								if (host != null)
									configSpec.setValidatorHost(host.getMOR());
								Profile profile = manager.createProfile(configSpec);
								// Associated entities that still resolve are reattached, and the
								// reference host is set again on the created profile.
								if (entityList != null)
									profile.associateProfile(entityList);
								if (host != null)
								{
									HostProfile hostProfile = toHostProfile(profile);
									hostProfile.updateReferenceHost(host);
								}
							}
							catch (Exception e)
							{
								String key = "";
								logConfigError(e, key);
							}
					}
				}
		}
		catch (Exception e)
		{
			String key = "";
			logConfigError(e, key);
		}
		// Reports success in every case; failures are only logged.
		return true;
	}

	@Override
	public final boolean isRequired()
	{
		return false;
	}

	@Override
	public final void applyConfig()
	{
		super.applyConfig();
		// Cleared first so a failed listing leaves no stale items.
		profiles = null;
		HostProfileManager manager;
		if ((manager = getServiceInstance().getHostProfileManager()) != null)
			try
			{
				Profile[] e;
				if ((e = manager.getProfile()) != null)
				{
					ArrayList<HostProfile> entityList = new ArrayList<HostProfile>();
					for (Profile profile : e)
						entityList.add(toHostProfile(profile));
					// Sorts by name; entries that are not host profiles, or whose names cannot be
					// read, compare as equal.
					Collections.sort(entityList, new Comparator()
					{
						@Override
						public int compare(Object host1, Object host2)
						{
							try
							{
								if (!(host1 instanceof HostProfile) || !(host2 instanceof HostProfile))
									return 0;
								return ((HostProfile) host1).getName().compareTo(((HostProfile) host2).getName());
							}
							catch (Exception inner)
							{
								return 0;
							}
						}
					});
					profiles = new HostProfileItem[entityList.size()];
					for (int j = 0; j < entityList.size(); j++)
						profiles[j] = new HostProfileItem(getHelper(), (HostProfile) entityList.get(j));
				}
			}
			catch (Exception e)
			{
				profiles = null;
			}
	}

	@Override
	public final void writeTo(DataOutput output)
	{
		super.writeTo(output);
		// The item count is written as a short, and zero stands for no profiles.
		if (profiles == null)
			writeShort(output, 0);
		else
		{
			writeShort(output, profiles.length);
			for (HostProfileItem item : profiles)
				item.writeTo(output);
		}
	}

	@Override
	public final void readConfig(DataInput input)
	{
		super.readConfig(input);
		short count;
		// A count of zero or less leaves profiles unchanged.
		if ((count = readShortQuiet(input)) > 0)
		{
			profiles = new HostProfileItem[count];
			for (int j = 0; j < count; j++)
			{
				profiles[j] = new HostProfileItem(getHelper(), null);
				profiles[j].readFrom(input);
			}
		}
	}

	@Override
	public final boolean isSingleton()
	{
		return true;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if ((!(obj instanceof HostProfileGroup)))
			return false;
		HostProfileGroup rhs = (HostProfileGroup) obj;
		if (getChecksum() == rhs.getChecksum())
			return true;
		return false;
	}

	@Override
	protected final String buildFilter()
	{
		// E.g. parentPath "Profiles" and display name "Hosts" give "Profiles/Hosts".
		if (parentPath != null)
			return parentPath + "/" + getDisplayName();
		else
			return getDisplayName();
	}

	public final void setProfileConfig(String profileName, String profileJson)
	{
		if (profileName != null && profileJson != null)
		{
			// Matches on the encoded file path, name plus ".vpf", and updates only the first
			// match; null arguments are ignored.
			for (int i = 0; profiles != null && i < profiles.length; i++)
				if (profiles[i].getFilePath().equals(profileName))
				{
					profiles[i].setExportedProfile(profileJson);
					break;
				}
		}
	}

	private HostProfile toHostProfile(Profile profile)
	{
		// Rebinds the generic profile reference as a HostProfile on the same server connection.
		return new HostProfile(getServiceInstance().getServerConnection(), profile.getMOR());
	}

	@Override
	public final ExtensibleManagedObject getManagedObject()
	{
		// No managed object stands behind the group.
		return null;
	}
}
