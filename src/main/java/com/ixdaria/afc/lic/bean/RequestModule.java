/*
 * Models one requested license module as a settings key: a module id and a quantity, plus child
 * usage items. preWrite and postRead copy the two fields to and from the key's named values, so
 * both must use the same value names. Usage items are stored as ModuleUsageItem sub keys. When
 * there are none, getUsageItems builds them from older RequestHostName sub keys, splitting a known
 * version suffix off each host string. validate accepts only a key whose name is this class's
 * namespace.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VmConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RequestModule extends Key implements ShpConstant
{
	/**
	 * Both fields stay 0 until they are set by the two-argument constructor, setQuantity or
	 * postRead.
	 */
	private long moduleId = 0;
	private int quantity = 0;

	public RequestModule()
	{
		// The namespace passed here is the one validate later requires.
		super("com.ixdaria.afc.lic.bean.RequestModule");
	}

	public RequestModule(long aModuleId, int aQuantity)
	{
		// Chains to the no-argument constructor so the namespace is set before the fields are
		// assigned.
		this();

		moduleId = aModuleId;
		quantity = aQuantity;
	}

	public final void addUsageItem(ModuleUsageItem aModuleUsageItem)
	{
		addSubKey(aModuleUsageItem);
	}

	/**
	 * Returns the ModuleUsageItem sub keys, or, if there are none, items built from the
	 * RequestHostName sub keys; those built items are returned only and are not added to this key.
	 */
	public final Collection getUsageItems()
	{
		Collection c = null;
		try
		{
			c = getSubKeys("com.ixdaria.afc.lic.bean.ModuleUsageItem");
		}
		catch(ElementNotFoundExpt e)
		{
			// 如果没有ModuleUsageItem，则把旧的RequestHostName转换成ModuleUsageItem。
			c = buildUsageItemsFromHostNames();
		}
		return c;
	}

	private ArrayList<ModuleUsageItem> buildUsageItemsFromHostNames()
	{
		Collection c = null;
		try
		{
			// If there are no RequestHostName sub keys, c stays null and the method returns an
			// empty list.
			c = getSubKeys("com.ixdaria.afc.lic.bean.RequestHostName");
		}
		catch(ElementNotFoundExpt e)
		{
		}
		// 把RequestHostName拆分成单独的ModuleUsageItem.
		ArrayList<ModuleUsageItem> subKeys = new ArrayList<ModuleUsageItem>();
		if (c != null && !(c.isEmpty()))
		{
			Iterator e = c.iterator();
			while(e.hasNext())
			{
				Object o = e.next();
				if (o instanceof RequestHostName)
				{
					RequestHostName value = (RequestHostName)o;
					ModuleUsageItem newUsage = null;
					if (value != null)
					{
						String qualifiedProductName = value.getHost();
						String type = "";
						String productName = "";
						// A null or blank host string produces no item.
						if (qualifiedProductName != null && ! "".equals(qualifiedProductName.trim()))
						{
							String name = qualifiedProductName.trim();
							if (name.endsWith("-APPVERSION_VMSERVER1"))
							{
								// 20 is the length of "APPVERSION_VMSERVER1" and the extra 1 drops
								// the leading dash, so "pc01-APPVERSION_VMSERVER1" becomes name
								// "pc01" with type "APPVERSION_VMSERVER1"; each branch below does
								// the same with its own suffix length.
								name = name.substring(0, name.length() - 20 - 1);
								productName = VmConstants.productNames[VMHostType.VM_SERVER1.ordinal()];
								type = "APPVERSION_VMSERVER1";
							}
							else if (name.endsWith("-APPVERSION_VMSERVER2"))
							{
								name = name.substring(0, name.length() - 20 - 1);
								productName = VmConstants.productNames[VMHostType.VM_SERVER2.ordinal()];
								type = "APPVERSION_VMSERVER2";
							}
							else if (name.endsWith("-APPVERSION_WORKSTATION"))
							{
								name = name.substring(0, name.length() - 22 - 1);
								productName = VmConstants.productNames[VMHostType.VM_WORKSTATION.ordinal()];
								type = "APPVERSION_WORKSTATION";
							}
							else if (name.endsWith("-APPVERSION_WORKSTATION8"))
							{
								// A name ending in WORKSTATION8 does not end in WORKSTATION, so
								// the earlier branch cannot take it; the same holds for FUSION5
								// after FUSION.
								name = name.substring(0, name.length() - 23 - 1);
								productName = VmConstants.productNames[VMHostType.VM_WORKSTATION8.ordinal()];
								type = "APPVERSION_WORKSTATION8";
							}
							else if (name.endsWith("-APPVERSION_PLAYER"))
							{
								name = name.substring(0, name.length() - 17 - 1);
								productName = VmConstants.productNames[VMHostType.VM_PLAYER.ordinal()];
								type = "APPVERSION_PLAYER";
							}
							else if (name.endsWith("-APPVERSION_FUSION"))
							{
								name = name.substring(0, name.length() - 17 - 1);
								productName = VmConstants.productNames[VMHostType.VM_FUSION.ordinal()];
								type = "APPVERSION_FUSION";
							}
							else if (name.endsWith("-APPVERSION_FUSION5"))
							{
								name = name.substring(0, name.length() - 18 - 1);
								productName = VmConstants.productNames[VMHostType.VM_FUSION5.ordinal()];
								type = "APPVERSION_FUSION5";
							}

							// Without a known suffix, type stays empty and the whole trimmed host
							// becomes both the name and the product name.
							if ("".equals(productName))
							{ productName = name; }
							newUsage = new ModuleUsageItem(name, productName, type);
						}
					}
					if (newUsage != null)
					{ subKeys.add(newUsage); }
				}
			}
		}
		return subKeys;
	}

	public final long getModuleId()
	{ return moduleId; }

	public final int getQuantity()
	{ return quantity; }

	public final void setQuantity(int value)
	{ quantity = value; }

	/**
	 * Clears all stored values first, so only these two remain; postRead reads the same names
	 * back.
	 */
	protected void preWrite()
	{
		clearValues();
		updateValue("license-module-id", moduleId);
		updateValue("buy-quantity", quantity);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		moduleId = getLongValue("license-module-id");
		quantity = getIntegerValue("buy-quantity");
	}

	/**
	 * Throws for any key name other than this class's namespace, for example a key that was read
	 * under another name.
	 */
	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.RequestModule"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.RequestModule"); }
	}
}
