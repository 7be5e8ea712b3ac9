/*
 * Models one cluster group as a named node with a status code, an ID, preferred owner nodes, a
 * current owner, child resources and two opaque property byte arrays, and turns it into a flat
 * byte record and back. write lays out the name, the ID, a preferred-node count with each node,
 * then the common and private property blocks, each behind a two-byte length. parseBytes reads the
 * same fields in the same order, so any change to one side must be mirrored in the other.
 * getBytesSize and write() size and fill a buffer with the same write routine.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public  class MSClusterManager$ClusterGroup extends MSClusterManager$MSCluster
{
	/**
	 * Status code read by getStatusString; 0, the default, reads as Online.
	 */
	protected int status = 0;
	protected byte[] commonProperties;
	protected byte[] privateProperties;
	private ArrayList<String> preferredNodes = new ArrayList<String>();
	private ArrayList<MSClusterManager$ClusterGroupResource> clusterResources = new ArrayList<MSClusterManager$ClusterGroupResource>();
	private String currentOwner;
	private String id;
	
	public void setID(String aID)
	{
		id = aID;
	}

	public String getID()
	{
		return id;
	}

	public void addClusterResource(String clusterResourceName)
	{
		// The new resource records this group's current ID as its group name, so set the ID first;
		// a later setID does not update resources already added.
		MSClusterManager$ClusterGroupResource clusterResource = new MSClusterManager$ClusterGroupResource(id);
		clusterResource.setName(clusterResourceName);
		addClusterResource(clusterResource);
	}

	public void addClusterResource(MSClusterManager$ClusterGroupResource clusterResource)
	{
		clusterResources.add(clusterResource);
	}

	/**
	 * Returns the live list, so callers that add or remove entries change this group.
	 */
	public ArrayList<MSClusterManager$ClusterGroupResource> getClusterResource()
	{
		return clusterResources;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	public ArrayList<String> getPreferredNode()
	{
		return preferredNodes;
	}

	public void addPreferredNode(String node)
	{
		preferredNodes.add(node);
	}

	public void setCurrentOwner(String owner)
	{
		currentOwner = owner;
	}

	public String getCurrentOwner()
	{
		return currentOwner;
	}

	public void addCommonProperties(byte[] cp)
	{
		// Copies the caller's array, so later edits to cp do not reach this group; cp must be
		// non-null.
		commonProperties = new byte[cp.length];
		System.arraycopy(cp, 0, commonProperties, 0, cp.length);
	}

	public byte[] getCommonProperties()
	{
		return commonProperties;
	}

	public void addPrivateProperties(byte[] cp)
	{
		// Same copy as addCommonProperties, for the private block.
		privateProperties = new byte[cp.length];
		System.arraycopy(cp, 0, privateProperties, 0, cp.length);
	}

	public byte[] getPrivateProperties()
	{
		return privateProperties;
	}

	public String getStatusString()
	{
		String sRt = "Unknown";

		// Codes outside 0 to 4 keep "Unknown"; for example status 7 yields "Unknown".
		switch (status)
		{
		case 0:
			sRt = "Online";
			break;
		case 1:
			sRt = "Offline";
			break;
		case 2:
			sRt = "Failed";
			break;
		case 3:
			sRt = "PartialOnline";
			break;
		case 4:
			sRt = "Pending";
			break;
		}
		return sRt;
	}

	public String getPathName()
	{
		// The group's path segment is its ID rather than its name; init sets the ID to the virtual
		// machine's Vmid.
		return getID();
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
		// Both property arrays must already be set, since their lengths are read here.
		return "Group Name=" + getName() + " Status=" + getStatusString() + " Current Owner=" + getCurrentOwner() + " PreferOwner=" + sPreferOwner + " CommonProperties=" + commonProperties.length + " PrivateProperties=" + privateProperties.length;
	}

	public int getBytesSize()
	{
		// Runs the full write from offset 0 with no target buffer; the returned end index is the
		// record length. A subclass that overrides write changes this size too, through dynamic
		// dispatch.
		return write(null, 0, Integer.MAX_VALUE);
	}

	public byte[] write()
	{

		// Sized by a pass of the same write, so the second pass fills the buffer exactly.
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
			// Each call returns the index after the bytes it wrote, which becomes the next field's
			// offset.
			iIdx = StringUtil.writeString(this.getName(), "UTF8", aoBuf, iIdx, true);
			iIdx = StringUtil.writeString(this.getID(), "UTF8", aoBuf, iIdx, true);

			int iNumberPreferedOwner = this.preferredNodes.size();
			// The count goes first so parseBytes knows how many node strings follow.
			iIdx = NumberUtil.writeInt(iNumberPreferedOwner, aoBuf, iIdx, true);
			for (int i = 0; i < iNumberPreferedOwner; i++)
			{
				String strPreferedOwner = this.preferredNodes.get(i);
				iIdx = StringUtil.writeString(strPreferedOwner, "UTF8", aoBuf, iIdx, true);
			}
			// the length of commonProperty and privateProperty may be byte[0]
			iIdx = NumberUtil.writeShort((short) this.commonProperties.length, aoBuf, iIdx, true);
			iIdx = NumberUtil.writeBytes(this.commonProperties, aoBuf, iIdx);

			// Each property block is a two-byte length followed by the raw bytes; both arrays must
			// be non-null, though an empty array writes only its zero length.
			iIdx = NumberUtil.writeShort((short) this.privateProperties.length, aoBuf, iIdx, true);
			iIdx = NumberUtil.writeBytes(this.privateProperties, aoBuf, iIdx);
		}
		catch (UnsupportedEncodingException e)
		{
			// This should not happen, as UTF8 must be supported
			throw new IOException("[BackupFile.write] Unexpected UnsupportedEncodingException, error=" + e.getMessage());
		}

		// An end index, not a byte count: with offset 10 and a 40-byte record this returns 50.
		return iIdx;
	}

	public int parseBytes(byte[] aoBuf) throws IOException
	{
		return parseBytes(aoBuf, 0, aoBuf.length);
	}

	public int parseBytes(byte[] aoBuf, int aiOffset, int aiLength) throws IOException
	{
		int iIdx = aiOffset;
		// One buffer is shared by every readString call in this method.
		StringBuffer osBuf = new StringBuffer(1024);
		try
		{
			iIdx = StringUtil.readString(aoBuf, iIdx, true, "UTF8", osBuf);
			this.setName(osBuf.toString());

			iIdx = StringUtil.readString(aoBuf, iIdx, true, "UTF8", osBuf);
			this.setID(osBuf.toString());

			int iNumberPreferedOwner = NumberUtil.readInt(aoBuf, iIdx, true);
			// readInt cannot move the caller's index, so the four bytes of the count are skipped
			// by hand; likewise two bytes after each readShort below.
			iIdx += 4;
			String strOwner;
			// Replaces the preferred-node list rather than appending, so parsing into a used
			// object drops earlier entries.
			this.preferredNodes = new ArrayList<String>(iNumberPreferedOwner);
			for (int i = 0; i < iNumberPreferedOwner; i++)
			{
				iIdx = StringUtil.readString(aoBuf, iIdx, true, "UTF8", osBuf);
				strOwner = osBuf.toString();
				this.preferredNodes.add(i, strOwner);
			}

			short commonProperitesLen = NumberUtil.readShort(aoBuf, iIdx, true);
			iIdx += 2;
			this.commonProperties = new byte[commonProperitesLen];
			iIdx = NumberUtil.readBytes(aoBuf, iIdx, this.commonProperties);

			short privateProperitesLen = NumberUtil.readShort(aoBuf, iIdx, true);
			iIdx += 2;
			this.privateProperties = new byte[privateProperitesLen];

			iIdx = NumberUtil.readBytes(aoBuf, iIdx, this.privateProperties);
			// The bound is checked only after every field is read; reading past the array before
			// that surfaces as whatever the helpers throw, which the catch below turns into an
			// IOException.
			if ((iIdx > (aiLength + aiOffset)))
			{
				throw new IOException("[ClusterGroup.parse] iIdx=" //
						+ iIdx //
						+ " > iLength+iOffset=" + (aiLength + aiOffset));
			}
		}
		catch (Exception e)
		{
			// Catches every exception, including the bounds IOException above, and rethrows an
			// IOException carrying only the message.
			throw new IOException("[ClusterGroup.parse] Error='" + e.getMessage() + "'");
		}

		return iIdx;
	}

}
