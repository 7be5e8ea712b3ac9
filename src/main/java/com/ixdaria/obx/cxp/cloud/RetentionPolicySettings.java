/*
 * Holds a backup retention policy as a single-instance settings key: plain type, unit, period and
 * overlap values, plus a list of AdvancedRetentionPolicy objects stored as sub-keys. preWrite
 * writes the fields as values and each policy as a sub-key, and postRead rebuilds the fields and
 * the list from them. The static helpers indexOfPolicy and addOrReplacePolicy match policies by ID
 * for postRead and copyInto, and copyInto uses them to reuse the target's existing policy objects
 * where IDs match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * <code>RetentionPolicySettings</code> is a class that contains retention policy related settings.
 * 
 * <code>RetentionPolicySettings</code> is defined by the following parameters:
 * <ul>
 * <li>Type</li>
 * <li>Unit</li>
 * <li>Period</li>
 * <li>Overlap sensitive</li>
 * <li>Advanced retention policies</li>
 * </ul>
 */
public class RetentionPolicySettings extends Key
{
	private String type;
	private String unit;
	private int period;
	private boolean overlapSensitive;
	/**
	 * This list may be null; preWrite, postRead and copyInto each handle a null list.
	 */
	private ArrayList<AdvancedRetentionPolicy> advancedRetentionPolicies;

	// Sorts strings in reversed case-insensitive alphabetical order.
	private Comparator policyNameComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			// A null on either side compares as equal. Otherwise the arguments are swapped, so
			// "beta" orders before "Alpha".
			if ((o1 == null) || (o2 == null))
			{
				return 0;
			}
			return ((String)o2).compareToIgnoreCase((String)o1);
		}
	};

	/**
	 * Define <code>RetentionPolicySettings</code> with default values.
	 * 
	 * @see com.ixdaria.afc.cxp.Key
	 */
	public RetentionPolicySettings()
	{
		// Defaults are the SIMPLE type, a period of 7 DAYS, overlap off, and an empty, non-null
		// policy list.
		this("SIMPLE", "DAYS", 7, false, new ArrayList<AdvancedRetentionPolicy>());
	}

	/**
	 * Define <code>RetentionPolicySettings</code> object with the specified values.
	 * 
	 * @param type - Backup retention type.
	 * @param unit - Backup retention unit.
	 * @param period - Backup retention period in units.
	 * @param overlapSensitive - Determine whether overlap sensitive is enabled of not. <b>true</b>
	 *            enables overlap sensitive.
	 * @param advancedRetentionPolicies - A list of <code>AdvancedRetentionPolicy</code>.
	 * @see com.ixdaria.afc.cxp.Key
	 * @see AdvancedRetentionPolicy
	 */
	public RetentionPolicySettings(String type, String unit, int period, boolean overlapSensitive,
								   ArrayList<AdvancedRetentionPolicy> advancedRetentionPolicies)
	{
		super(RetentionPolicySettings.class.getName());
		setAllowMultiple(false);
		this.type = type;
		this.unit = unit;
		this.period = period;
		this.overlapSensitive = overlapSensitive;
		// The caller's list is kept as is rather than copied, so later changes the caller makes to
		// it show up here.
		this.advancedRetentionPolicies = advancedRetentionPolicies;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}

	public final String getUnit()
	{
		return unit;
	}

	public final void setUnit(String unit)
	{
		this.unit = unit;
	}

	public final int getPeriod()
	{
		return period;
	}

	public final void setPeriod(int period)
	{
		this.period = period;
	}

	private static int indexOfPolicy(ArrayList<AdvancedRetentionPolicy> policyList, String policyId)
	{
		// Scans the list in order by policy ID. A null or empty list, or a null ID, gives -1, and
		// when IDs repeat the first match wins.
		if ((policyList == null) || policyList.isEmpty() || (policyId == null))
		{
			return -1;
		}
		for (int i = 0; i < policyList.size(); ++i)
		{
			if (policyId.equals(policyList.get(i).getPolicyId()))
			{
				return i;
			}
		}
		return -1;
	}

	private static void addOrReplacePolicy(ArrayList<AdvancedRetentionPolicy> policyList,
										   AdvancedRetentionPolicy policy)
	{
		if ((policyList == null) || (policy == null))
		{
			return;
		}
		int pos = indexOfPolicy(policyList, policy.getPolicyId());
		// Replacing at the same index keeps the list order. For example, [A(id 1), B(id 2)] plus
		// B' with id 2 gives [A, B'], while a policy with id 3 would be appended.
		if (pos != -1)
		{
			policyList.remove(pos);
			policyList.add(pos, policy);
		}
		else
		{
			policyList.add(policy);
		}
	}

	public final ArrayList<AdvancedRetentionPolicy> getAdvancedRetentionPolicies()
	{
		// Returns the live list, so changes the caller makes alter these settings and what the
		// next preWrite writes.
		return advancedRetentionPolicies;
	}

	protected void preWrite()
	{
		// The key is cleared before writing. Policies then become sub-keys in list order, and a
		// null list writes none.
		clear();

		updateValue("type", type);
		updateValue("unit", unit);
		updateValue("period", period);
		updateValue("overlap-sensitive", overlapSensitive);

		if (advancedRetentionPolicies != null)
		{
			for (AdvancedRetentionPolicy policy : advancedRetentionPolicies)
			{
				addSubKey(policy);
			}
		}
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		type = getStringValue("type");
		unit = getStringValue("unit");
		period = getIntegerValue("period");
		overlapSensitive = getBooleanValue("overlap-sensitive");

		// The list is emptied in place when present, so a reference handed out earlier by
		// getAdvancedRetentionPolicies sees the reloaded policies.
		if (advancedRetentionPolicies != null)
		{
			advancedRetentionPolicies.clear();
		}
		else
		{
			advancedRetentionPolicies = new ArrayList<AdvancedRetentionPolicy>();
		}
		Collection subKeys = null;
		try
		{
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt expt)
		{
			// When getSubKeys reports no such element, postRead returns with the list left empty
			// rather than null.
			return;
		}

		if (subKeys != null)
		{
			for (Iterator iter = subKeys.iterator(); iter.hasNext();)
			{
				Key subKey = (Key)iter.next();
				// Sub-keys of other classes are skipped. A policy whose ID is already in the list
				// replaces the earlier entry at its position.
				if (subKey instanceof AdvancedRetentionPolicy)
				{
					AdvancedRetentionPolicy policy = ((AdvancedRetentionPolicy)subKey).createDefault();
					if (advancedRetentionPolicies == null)
					{
						advancedRetentionPolicies = new ArrayList<AdvancedRetentionPolicy>();
					}
					addOrReplacePolicy(advancedRetentionPolicies, policy);
				}
			}
		}
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.obx.cxp.cloud.RetentionPolicySettings"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.RetentionPolicySettings");
		}
	}

	public boolean equals(Object o)
	{
		if ((o == null) || !(o instanceof RetentionPolicySettings))
			return false;
		RetentionPolicySettings that = (RetentionPolicySettings)o;
		if (!StringUtil.isEqual(this.type, that.type))
			return false;
		if (!StringUtil.isEqual(this.unit, that.unit))
			return false;
		if (this.period != that.period)
			return false;
		if (this.overlapSensitive != that.overlapSensitive)
			return false;
		if (!BackupSetActions.areListsEqual(this.advancedRetentionPolicies,
											that.advancedRetentionPolicies))
			return false;
		return true;
	}

	public String toString()
	{
		return new StringBuffer().append("Retention Policy Settings: ")
				.append("Type").append(" = ")
				.append(type).append(", ")
				.append("Unit").append(" = ")
				.append(unit).append(", ")
				.append("Period").append(" = ")
				.append(period).append(", ")
				.append("Overlap Sensitive").append(" = ")
				.append(overlapSensitive).append(", ")
				.append("Advanced Retention Policy List")
				.append(" = [")
				.append(BackupSetActions.listToString(advancedRetentionPolicies)).append("]")
				.toString();
	}

	public final RetentionPolicySettings copy()
	{
		return copyInto(new RetentionPolicySettings());
	}

	public final RetentionPolicySettings copyInto(RetentionPolicySettings copy)
	{
		if (copy == null)
		{
			return copy();
		}

		copy.setAllowMultiple(isAllowMultiple());

		copy.type = type;
		copy.unit = unit;
		copy.period = period;
		copy.overlapSensitive = overlapSensitive;

		// Reuse the target's existing policy objects with the same ID where possible.
		ArrayList<AdvancedRetentionPolicy> source = advancedRetentionPolicies;
		ArrayList<AdvancedRetentionPolicy> target = copy.advancedRetentionPolicies;
		ArrayList<AdvancedRetentionPolicy> result;
		// A null source list leaves the copy with a null list, discarding whatever the target
		// held.
		if (source == null)
		{
			result = null;
		}
		else
		{
			if (target == null)
			{
				target = new ArrayList<AdvancedRetentionPolicy>(source.size());
			}
			ArrayList<AdvancedRetentionPolicy> copied = new ArrayList<AdvancedRetentionPolicy>(source.size());
			for (AdvancedRetentionPolicy policy : source)
			{
				// Removing a matched target entry means each target policy is reused at most once,
				// even if the source repeats an ID.
				int pos = indexOfPolicy(target, policy.getPolicyId());
				AdvancedRetentionPolicy policyCopy;
				if (pos == -1)
				{
					// No target policy has this ID, so a new object comes from createDefault.
					// copy() always takes this path, because a new instance starts with an empty
					// list.
					policyCopy = policy.createDefault();
				}
				else
				{
					policyCopy = policy.copyTo(target.remove(pos));
				}
				copied.add(policyCopy);
			}
			// The target list object is kept, but its contents are replaced by the copies in
			// source order, so target policies whose IDs are absent from the source are dropped.
			// For example, source [P1, P2] and target [T2, T3] end as [new P1, T2 filled from P2].
			target.clear();
			target.addAll(copied);
			result = target;
		}
		copy.advancedRetentionPolicies = result;

		return copy;
	}

	public Object clone()
	{
		return copy();
	}
}
