/*
 * Lists the supported host kinds and maps each to settings held in VmConstants arrays indexed by
 * ordinal, so the constant order must match those arrays exactly. fromAppVersion turns an app
 * version string into a type. The remaining methods answer capability, locality and version-range
 * questions that VMHostBase uses when creating and checking hosts.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.VersionInfo;
import lombok.SneakyThrows;

import java.net.InetAddress;

public enum VMHostType
{
    VM_ESX,
    VM_ESXI,

    VM_ESX_V2,
    VM_ESXI_V2,
    VM_SERVER1, 
    VM_SERVER2,
    VM_WORKSTATION,
    VM_WORKSTATION8,
    VM_PLAYER,
    VM_FUSION,
    VM_FUSION5,  
    VM_VCENTER,
    VM_VCENTER_V2
    ;
    
    /**
     * Comparison ignores case. A null or unknown string matches nothing and throws VmException,
     * which SneakyThrows lets escape unchecked.
     */
    @SneakyThrows
    public static VMHostType fromAppVersion(String appVersion)    
    {
        if ("APPVERSION_ESX".equalsIgnoreCase(appVersion))
            return VM_ESX;
        else if ("APPVERSION_ESXI".equalsIgnoreCase(appVersion))
            return VM_ESXI;
        else if ("APPVERSION_VMSERVER1".equalsIgnoreCase(appVersion))
            return VM_SERVER1;
        else if ("APPVERSION_VMSERVER2".equalsIgnoreCase(appVersion))
            return VM_SERVER2;
        else if ("APPVERSION_PLAYER".equalsIgnoreCase(appVersion))
            return VM_PLAYER;
        else if ("APPVERSION_FUSION".equalsIgnoreCase(appVersion))
            return VM_FUSION;
        else if ("APPVERSION_FUSION5".equalsIgnoreCase(appVersion))
            return VM_FUSION5;
        else if ("APPVERSION_WORKSTATION".equalsIgnoreCase(appVersion))
            return VM_WORKSTATION;
        else if ("APPVERSION_WORKSTATION8".equalsIgnoreCase(appVersion))
            return VM_WORKSTATION8;
        else if ("APPVERSION_VCENTER".equalsIgnoreCase(appVersion))
            return VM_VCENTER;  
        else if ("APPVERSION_ESX_V2".equalsIgnoreCase(appVersion))    
        	return VM_ESX_V2;
        else if("APPVERSION_ESXI_V2".equalsIgnoreCase(appVersion))        
        	return VM_ESXI_V2;
        else if("APPVERSION_VCENTER_V2".equalsIgnoreCase(appVersion))
            return VM_VCENTER_V2;
        else
            throw new VmException("Invalid VMHost.Type '" + appVersion + "'");
    }
    
    public final String getDisplayName()
    {
        return VmConstants.hostNames[this.ordinal()];
    }
    
    /**
     * Reads the supportsCopy entry for this type.
     */
    public final boolean isLocalOnly()
    {
        return VmConstants.supportsCopy[this.ordinal()];
    }
    
    /**
     * Reads the supportsPower entry for this type.
     */
    public final boolean isRemoteSupported()
    {
        return VmConstants.supportsPower[this.ordinal()];
    }
    
    /**
     * Reads the legacyFlag entry for this type.
     */
    public final boolean isSnapshotSupported()
    {
        return VmConstants.legacyFlag[this.ordinal()];
    }
    
    public final boolean isV2Api()
    {
    	// Plain VM_VCENTER counts as V2 here alongside the three _V2 types.
    	if(this == VM_ESX_V2 || this == VM_ESXI_V2 || this == VM_VCENTER || this == VM_VCENTER_V2)
    		return true;
    	
    	return false;
    }
    
    public final boolean isDesktop()
    {
    	// VM_WORKSTATION8 is not in this set.
    	if(this == VMHostType.VM_WORKSTATION 
            || this == VMHostType.VM_PLAYER
            || this == VMHostType.VM_FUSION
            || this == VMHostType.VM_FUSION5)
    		return true;
    	
    	return false;
    }
    
    @Override
    public final String toString()
    {
        return VmConstants.APP_VERSIONS[this.ordinal()].getName();
    }
        
    public final String getConfigPath()
    {
        return VmConstants.productNames[this.ordinal()];
    }
    
    final boolean isInstalledLocally(final String host)
    {
        if (VmConstants.supportsDiskInfo[this.ordinal()])
            return true;        

        if ("".equals(host)
         || "127.0.0.1".equals(host)
         || "localhost".equalsIgnoreCase(host))
            return true;
        
        try
        {
            String ip1 = InetAddress.getByName(host).getHostAddress();
            String ip2 = InetAddress.getLocalHost().getHostAddress();
            if (ip2 != null && ip2.equals(ip1))
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    // The version must reach the range's first entry, if any, and stay below its second entry, if any
    static boolean isVersionSupported(final VMHostType type, final String version)
    {
        String[] versionRange;
        // With enabledFlag off or no range for the type, every version passes. Example range
        // {"5.0", "7.0"}: "6.5" is at least 5.0 and not at least 7.0, so it passes, while "7.0"
        // fails. Empty or null bounds are ignored.
        if (VmConstants.enabledFlag && ((versionRange = VmConstants.versionRanges[type.ordinal()]) != null)) 
        {
            if ((versionRange.length > 0) && (versionRange[0] != null) && !"".equals(versionRange[0]) && !VersionInfo.isVersionAtLeast(version,versionRange[0])) 
                return false;
            if ((versionRange.length > 1)  && (versionRange[1] != null) && !"".equals(versionRange[1]) && VersionInfo.isVersionAtLeast(version,versionRange[1])) 
                return false;
        }
        return true;
    }
    
}
