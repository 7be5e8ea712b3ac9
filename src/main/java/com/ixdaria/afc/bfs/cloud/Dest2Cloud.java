package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;

/**
 * Maps destination IDs to CloudManager objects by position in two parallel lists of equal size.
 */
public final class Dest2Cloud
{
	/**
	 * a list of destination IDs. The size of this list should equal that of alCldMgrs and their
	 * elements should map to that of alCldMgrs on a one-to-one basis
	 */
	private ArrayList<Long> alDestIDs;

	/**
	 * a list of CloudManager object. The size of this list should equal that of alDestIDs and their
	 * elements should map to that of alDestIDs on a one-to-one basis
	 */
	private ArrayList<CloudManager> alCldMgrs;

	/**
	 * Pre Poolable ID in which it is not 0 if there are any poolable cloud mapped to this Dest2Cloud Object
	 */
	private long lPrePoolableDestID;

	/**
	 * public constructor to create a new Dest2Cloud instance
	 *
	 * @param alDestIDs a destination IDs list
	 * @param alCldMgrs a corresponding list of CloudManager objects
	 * @param lPrePoolableDestID 	the destination ID of the prepoolable destination mapping.
	 * 								The value will be zero if there is no prepool destination.
	 */
	public Dest2Cloud(ArrayList<Long> alDestIDs, ArrayList<CloudManager> alCldMgrs, long lPrePoolableDestID)
	{
		if (alDestIDs == null)
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alDestIDs cannot be null");
		}

		if (alCldMgrs == null)
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs cannot be null");
		}

		// Both lists are kept by reference, so equal size holds only at construction; later
		// changes by the caller are not checked.
		if (alDestIDs.size() != alCldMgrs.size())
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs and alDestIDs do not have the same size");
		}

		this.alDestIDs = alDestIDs;
		this.alCldMgrs = alCldMgrs;
		this.lPrePoolableDestID = lPrePoolableDestID;
	}

	/**
	 * @return PrePoolable destination ID.
	 */
	public final long getPrePoolableDestID()
	{
		return lPrePoolableDestID;
	}

	/**
	 * return the element at a particular index of alDestIDs
	 */
	public final long getDestID(int index)
	{
		return alDestIDs.get(index);
	}

	/**
	 * return the CloudManager instance at a particular index of alCldMgrs
	 */
	public final CloudManager getCldMgr(int index)
	{
		return alCldMgrs.get(index);
	}

	/**
	 * return the Cloud Manager instance with a given destination ID
	 * */
	public final CloudManager getCldMgrByDestID(long lDestID)
	{
		// With no prepool destination the first manager is always returned whatever the ID, and an
		// empty list throws here.
		if (isNoPrePoolable())
		{
			return alCldMgrs.get(0);
		}
		else
		{
			// maps to prepool
			if (lDestID == 0)
			{
				// ID 0 stands for the prepool destination once one is set.
				lDestID = this.lPrePoolableDestID;
			}
		}

		for (int i = 0; i < alDestIDs.size(); i++)
		{
			// Unboxes each Long, so a null element in the list throws.
			if (lDestID == alDestIDs.get(i))
			{
				return alCldMgrs.get(i);
			}
		}
		
		// Null when no destination ID matches.
		return null;
	}

	/**
	 * return the size of alDestIDs
	 */
	public final int size()
	{
		return alDestIDs.size();
	}

	/**
	 * return true if the destination mapping does not contain prepoolable destination
	 */
	public final boolean isNoPrePoolable()
	{
		if (lPrePoolableDestID == 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * return a description of this Dest2Cloud instance
	 */
	@Override
	public final String toString()
	{
		String alDestIDs = StringUtil.join(this.alDestIDs.toArray(),",");
		String alCldMgrs = StringUtil.join(this.alCldMgrs.toArray(),",");
		
		return 
		"Dest2Cloud{" +
			"alDestIDs=" + alDestIDs +
			", alCldMgrs=" + alCldMgrs + 
			", lPrePoolableDestID=" + lPrePoolableDestID + 
		'}';
	}
}
