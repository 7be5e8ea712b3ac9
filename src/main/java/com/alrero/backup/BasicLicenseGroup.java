/*
 * License group of type 3 that hands its context and module quotas to LicenseModuleGroup and
 * reports the basic group's product name.
 */
package com.alrero.backup;

import java.util.ArrayList;

 public final class BasicLicenseGroup extends LicenseModuleGroup
{
    BasicLicenseGroup(LicenseContext context, ArrayList<ModuleQuota> entries)
    {
	super(context, entries);
    }

    public final int getLicenseType()
    {
	return 3;
    }

    public final String getProductName()
    {
	return LicenseMessages.BASIC_GROUP_NAME;
    }
}
