/*
 * Base license group that forwards context and quotas to License, reporting type 1 and the module
 * group's product name.
 */
package com.alrero.backup;

import java.util.ArrayList;

public class LicenseModuleGroup extends License
{
    LicenseModuleGroup(LicenseContext context, ArrayList<ModuleQuota> entries)
    {
	super(context, entries);
    }

    public int getLicenseType()
    {
	return 1;
    }

    public String getProductName()
    {
	return LicenseMessages.MODULE_GROUP_NAME;
    }
}
