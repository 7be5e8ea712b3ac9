/*
 * License group of type 4. Its static block adds BASIC, WIN_SYS and NOTES quotas, each
 * Integer.MAX_VALUE, to the static entries list once, when the class loads.
 */
package com.alrero.backup;

import com.ixdaria.afc.lic.LicModuleConstant.Module;

public final class FullLicenseGroup extends VerifySettingsManager
{
   
    static
    {
    	entries.add(new ModuleQuota(Module.BASIC.getId(), 2147483647L));
    	entries.add(new ModuleQuota(Module.WIN_SYS.getId(), 2147483647L));
    	entries.add(new ModuleQuota(Module.NOTES.getId(), 2147483647L));
    }
    
    public FullLicenseGroup(LicenseContext context)
    {
        super(context);
    }

    public final int getLicenseType()
    {
        return 4;
    }

    public final String getProductName()
    {
        return LicenseMessages.FULL_GROUP_NAME;
    }
}
