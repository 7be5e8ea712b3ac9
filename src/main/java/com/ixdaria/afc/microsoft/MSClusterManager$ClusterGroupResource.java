/*
 * Extends the group model into a cluster resource, adding a resource type, dependency names, a map
 * of display properties, the owning group's ID and its own status code table. Its byte record is
 * the full group record followed by the type string and a counted list of dependency strings.
 * write and parseBytes each call the group version first and then append or read the extra fields
 * in that order. getPathName uses the name here instead of the ID.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public  class MSClusterManager$ClusterGroupResource extends MSClusterManager$ClusterGroup
{
	/**
	 * Set only by the constructor and not part of the byte record, so a parsed resource keeps the
	 * value it was built with.
	 */
	private String groupName;
	private String type;
	/**
	 * Raw map of keys to values; init reads the "Vmid" entry from it for virtual machine
	 * resources.
	 */
	private HashMap displayPrivateProperties = new HashMap();
	private ArrayList<String> dependencies = new ArrayList<String>();

	public MSClusterManager$ClusterGroupResource(String groupID)
	{
		// The argument is a group ID, as passed by ClusterGroup.addClusterResource.
		groupName = groupID;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void addDisplayPrivateProperties(String pKey, String pValue)
	{
		displayPrivateProperties.put(pKey, pValue);

	}

	public HashMap getDisplayPrivateProperties()
	{
		return displayPrivateProperties;
	}

	public ArrayList<String> getDependencies()
	{
		return dependencies;
	}

	public void addDependencies(String dependencies)
	{
		this.dependencies.add(dependencies);
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getStatusString()
	{
		String sRt = "Unknown";
		// Uses a different table from the group: 0, the inherited default, and any unlisted code
		// such as 5 read as "Unknown"; 128 to 130 are the pending states.
		switch (status)
		{
		case 1:
			sRt = "Initializing";
			break;
		case 2:
			sRt = "Online";
			break;
		case 3:
			sRt = "Offline";
			break;
		case 4:
			sRt = "Failed";
			break;
		case 128:
			sRt = "Pending";
			break;
		case 129:
			sRt = "OnlinePending";
			break;
		case 130:
			sRt = "OfflinePending";
			break;

		}
		return sRt;
	}

	public String getPathName()
	{
		// Resources are keyed by name, unlike groups, which use their ID.
		return getName();
	}

	public String toString()
	{
		String sPreferOwner = "";
		ArrayList<String> geneOwernProperty = getPreferredNode();
		int i = 0;
		for (i = 0; i < geneOwernProperty.size(); i++)
		{
			sPreferOwner += geneOwernProperty.get(i);
			sPreferOwner += " ";
		}
		ArrayList<String> dependenciesProperty = getDependencies();
		String sDependenciesNode = "";
		for (i = 0; i < dependenciesProperty.size(); i++)
		{
			sDependenciesNode += dependenciesProperty.get(i);
			sDependenciesNode += " ";
		}
		HashMap displayPrivateProperties = getDisplayPrivateProperties();
		return "Resource Name=" + getName() + " Type=" + getType() + " Status=" + getStatusString() + " Current Owner=" + getCurrentOwner() + " PreferOwner=" + sPreferOwner + " Dependencies= " + sDependenciesNode + " Properies=" + displayPrivateProperties.toString() + " CommonProperties=" + commonProperties.length
				+ " PrivateProperties=" + privateProperties.length;
	}

	public byte[] write()
	{
		// getBytesSize calls write on this object, so dispatch reaches the override below and the
		// size covers the type and dependencies as well.
		byte[] RetBuff = new byte[getBytesSize()];

		write(RetBuff, 0, RetBuff.length);
		return RetBuff;
	}

	@SneakyThrows
	public int write(byte[] aoBuf, int aiOffset, int aiLength)
	{
		int iIdx = aiOffset;

		try
		{
			// Group fields come first, so a buffer written here begins with a complete group
			// record.
			iIdx = super.write(aoBuf, iIdx, aiLength);
			iIdx = StringUtil.writeString(this.getType(), "UTF8", aoBuf, iIdx, true);

			int iNumberDependencies = this.dependencies.size();
			// The dependency count precedes the strings, mirroring the preferred-node list in the
			// group record.
			iIdx = NumberUtil.writeInt(iNumberDependencies, aoBuf, iIdx, true);
			for (int i = 0; i < iNumberDependencies; i++)
			{
				String strDependencies = this.dependencies.get(i);
				iIdx = StringUtil.writeString(strDependencies, "UTF8", aoBuf, iIdx, true);
			}

			return iIdx;
		}
		catch (UnsupportedEncodingException e)
		{
			// This should not happen, as UTF8 must be supported
			throw new IOException("[BackupFile.write] Unexpected UnsupportedEncodingException, error=" + e);
		}

	}

	public int parseBytes(byte[] aoBuf) throws IOException
	{
		return parseBytes(aoBuf, 0, aoBuf.length);
	}

	public int parseBytes(byte[] aoBuf, int aiOffset, int aiLength) throws IOException
	{

		StringBuffer osBuf = new StringBuffer(1024);
		try
		{
			// The group parse returns the index just after the private property block, where the
			// type string starts, and has already checked the bound for its own fields.
			int iIdx = super.parseBytes(aoBuf, aiOffset, aiLength);

			iIdx = StringUtil.readString(aoBuf, iIdx, true, "UTF8", osBuf);
			this.setType(osBuf.toString());

			int iNumberDependencies = NumberUtil.readInt(aoBuf, iIdx, true);
			// Skips the four bytes of the count by hand, as readInt cannot move the index.
			iIdx += 4;
			String strDependencies;
			// Replaces any earlier dependencies rather than appending.
			this.dependencies = new ArrayList<String>(iNumberDependencies);
			for (int i = 0; i < iNumberDependencies; i++)
			{
				iIdx = StringUtil.readString(aoBuf, iIdx, true, "UTF8", osBuf);
				strDependencies = osBuf.toString();
				this.dependencies.add(i, strDependencies);
			}

			// Checked after all reads; the IOException thrown here is caught just below and
			// rewrapped.
			if ((iIdx > (aiLength + aiOffset)))
			{
				throw new IOException("[ClusterGroup.parse] iIdx=" //
						+ iIdx //
						+ " > iLength+iOffset=" + (aiLength + aiOffset));
			}
			else
			{
				return iIdx;
			}
		}
		catch (Exception e)
		{
			throw new IOException("[ClusterGroup.parse] Error='" + e.getMessage() + "'");
		}

	}

}
