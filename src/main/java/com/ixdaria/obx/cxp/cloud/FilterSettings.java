/*
 * Holds a settings key made of an enabled flag and an ordered list of Filter sub-keys, and
 * converts between those fields and the key's stored values. preWrite clears the key, then writes
 * the flag and each filter as a sub-key. postRead reads the flag back and rebuilds the list from
 * duplicated sub-keys, keeping one filter per ID. copy and copyInto make a deep copy that reuses
 * the target's filter objects when their IDs match, and both paths share the ID lookup in
 * indexOfFilter.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;

public class FilterSettings extends Key
{
	private boolean        enabled = false;
	/**
	 * May be null after copyInto from a source whose list is null; preWrite, postRead and
	 * indexOfFilter each check for that.
	 */
	private ArrayList<Filter> filters;

	public FilterSettings()
	{
		this(false, new ArrayList<Filter>());
	}

	public FilterSettings(boolean flag, ArrayList<Filter> filterList)
	{
		super("com.ixdaria.obx.cxp.cloud.FilterSettings");
		this.setAllowMultiple(false);
		enabled = flag;
		filters = filterList;
	}

	public final boolean getEnabled()
	{
		return this.enabled;
	}

	public final void setEnabled(final boolean value)
	{
		this.enabled = value;
	}

	/**
	 * Get the index of the filter with the specified filter ID
	 * 
	 * @param filters Filter list
	 * @param id Filter ID of a filter
	 * 
	 * @return Index of the filter with the specified filter ID; -1 if not found.
	 */
	private static int indexOfFilter(ArrayList<Filter> filters, final String id)
	{
		// A null or empty list, or a null ID, yields -1; a filter whose own ID is null never
		// matches.
		if (filters != null && !filters.isEmpty() && id != null)
		{
			for (int i = 0; i < filters.size(); i++)
			{
				Filter filter = filters.get(i);
				if (id.equals(filter.getId()))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Adds the filter to the list of filters or replace the existing filter in the list.
	 * (Same filter ID)
	 * 
	 * @param filters Filter list
	 * @param filter Filter to be added/replaced
	 */
	private static void addOrReplaceFilter(ArrayList<Filter> filters, final Filter filter)
	{
		if (filters != null && filter != null)
		{
			int index;
			// Replacing in place keeps the original position, so duplicate IDs collapse into the
			// first slot holding the last value: IDs x, y, x give [x (second), y].
			if ((index = indexOfFilter(filters, filter.getId())) != -1)
			{
				filters.remove(index);
				filters.add(index, filter);
			}
			else
			{
				filters.add(filter);
			}
		}
	}

	public final ArrayList<Filter> getFilters()
	{
		return this.filters;
	}

	protected void preWrite()
	{
		// Clearing first drops sub-keys from an earlier write, so filters removed from the list
		// are not written again.
		clear();

		updateValue("enable", this.enabled);

		if (filters != null)
		{
			for (Filter filter : filters)
			{
				this.addSubKey(filter);
			}
		}
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		this.enabled = getBooleanValue("enable");

		if (filters != null)
		{
			filters.clear();
		}
		else
		{
			filters = new ArrayList<Filter>();
		}

		Collection<Key> fList = null;
		try
		{
			// A missing sub-key group is treated as no filters, which leaves the list empty.
			fList = getSubKeys(Filter.class.getName());
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
			// ignore
		}

		if (fList != null)
		{
			for (Key key : fList)
			{
				if (key instanceof Filter)
				{
					// Duplicating keeps the list's filters separate from the key's stored
					// sub-keys.
					Filter filter = ((Filter)key).duplicate();

					if (filters == null)
					{
						filters = new ArrayList<Filter>();
					}
					addOrReplaceFilter(filters, filter);
				}
			}
		}
	}

	public void validate() throws SettingException
	{
		String ns = this.getKeyName();
		// The key name must still be the one passed to the parent constructor.
		if (!ns.equals("com.ixdaria.obx.cxp.cloud.FilterSettings"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.FilterSettings");
		}
	}

	public boolean equals(Object object)
	{
		if (object == null || !(object instanceof FilterSettings))
		{
			return false;
		}

		FilterSettings other = (FilterSettings)object;
		if (this.enabled != other.enabled)
		{
			return false;
		}
		if (!BackupSetActions.areListsEqual(this.filters, other.filters))
		{
			return false;
		}

		return true;
	}

	public String toString()
	{
		return new StringBuffer("Filter Settings: ").append("Enabled = ").append(this.enabled).append(", ").append("Filter List = [").append(BackupSetActions.listToString(filters)).append("]")
																																 .toString();
	}

	public final FilterSettings copy()
	{
		return copyInto(new FilterSettings());
	}

	/**
	 * Deep-copies into other and returns it; a null other gets a new instance via copy. A null
	 * source list leaves other with a null list; otherwise other keeps its own list object and its
	 * filters are matched by ID. Example: source [A, B] and target [B', C'] give [copy of A, B'
	 * updated from B], and C' is dropped.
	 */
	public final FilterSettings copyInto(FilterSettings other)
	{
		if (other == null)
		{
			return copy();
		}

		other.setAllowMultiple(this.isAllowMultiple());
		other.enabled = this.enabled;

		ArrayList<Filter> src = this.filters;
		ArrayList<Filter> dst = other.filters;
		if (src == null)
		{
			dst = null;
		}
		else
		{
			if (dst == null)
			{
				dst = new ArrayList<Filter>(src.size());
			}
			// Built separately so the target list is only rewritten after every source filter is
			// handled, and the result follows source order.
			ArrayList<Filter> temp = new ArrayList<Filter>(src.size());

			for (Filter filter : src)
			{
				Filter filtercopy = null;

				int index = indexOfFilter(dst, filter.getId());
				if (index == -1)
				{
					filtercopy = filter.duplicate();
				}
				else
				{
					Filter dstFilter = dst.remove(index);
					filtercopy = filter.copyTo(dstFilter);
				}
				temp.add(filtercopy);
			}
			dst.clear();
			dst.addAll(temp);
		}
		other.filters = dst;

		return other;
	}

	public Object clone()
	{
		return this.copy();
	}
}
