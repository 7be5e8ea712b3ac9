/*
 * Shows an advanced retention policy as a list item, with the policy name as title and its
 * localized policy type as subtitle.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RetentionPolicyItem
extends ListItem
{
	/**
	 * Loaded once when the class initializes and shared by every item.
	 */
	private final static Icon item_retentionPolicyIcon =
		new ImageIcon(RetentionPolicyItem.class.getResource("/images/item_retentionPolicy_32.png"));

	public RetentionPolicyItem(AdvancedRetentionPolicy policy)
	{
		// The wrapped policy becomes the item, so getPolicy, getTitle and getSubtitle re-read it
		// on each call.
		super(policy.getPolicyName(), localizeFrequency(policy), policy);

		this.setIcon(item_retentionPolicyIcon);
	}
	
	public final AdvancedRetentionPolicy getPolicy()
	{
		return (AdvancedRetentionPolicy)item;
	}
	
	public final String getTitle()
	{
		return ((AdvancedRetentionPolicy)item).getPolicyName();
	}

	public final String getSubtitle()
	{
		return localizeFrequency((AdvancedRetentionPolicy)item);
	}

	/**
	 * Known type codes map to the message with the same key, so "WEEKLY" gives the WEEKLY message;
	 * any other value, including null, is returned unchanged.
	 */
	private static String localizeFrequency(AdvancedRetentionPolicy policy)
	{
		String s = policy.getPolicyType();
		
		if ("DAILY".equals(s) )
		{
			s = UIResources.resources.getMessage("DAILY");
		}
		else if ("WEEKLY".equals(s) )
		{
			s = UIResources.resources.getMessage("WEEKLY");
		}
		else if ("MONTHLY".equals(s) )
		{
			s = UIResources.resources.getMessage("MONTHLY");
		}
		else if ("QUARTERLY".equals(s) )
		{
			s = UIResources.resources.getMessage("QUARTERLY");
		}
		else if ("YEARLY".equals(s) )
		{
			s = UIResources.resources.getMessage("YEARLY");
		}
		else if ("CUSTOM".equals(s) )
		{
			s = UIResources.resources.getMessage("CUSTOM");
		}

		return s;
	}
}
