/*
 * Describes a backup set to restore: its name, id, type, application version and extra info, plus
 * one optional config for VMware, Oracle or MySQL. It is built either from explicit values or from
 * a BackupSet, where the set's type string decides which config is filled in. clone copies the
 * configs, and equals compares the strings and the VMware and Oracle configs.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;

public final class SetDescriptor
{
    /**
     * applicationVersion starts as "", but both constructors overwrite it.
     */
    private String name, id, type, applicationVersion = "", extraInfo;
    
    private VMwareConfig vmwareConfig = null;
    private OracleConfig oracleConfig = null;
    private MySqlConfig mysqlConfig = null;

    public SetDescriptor(String name, String id, String type, String applicationVersion, String extraInfo)
    {
        this.name = name;
        this.extraInfo = extraInfo;
        this.id = id;
        this.type = type;
        this.applicationVersion = applicationVersion;
    }

    /**
     * Fills in at most one config, and only when the type string matches exactly; for example,
     * type "MySQL" gives a mysqlConfig and leaves the other two null.
     */
    public SetDescriptor(BackupSet bSet, String extraInfo)
    {
        this.name = bSet.getName();
        this.id = bSet.getID();
        this.type = bSet.getType();
        this.applicationVersion = bSet.getApplicationVersion();
        if ("VMware Virtualization".equals(type))
        {
            vmwareConfig = new VMwareConfig(bSet.getVMwareHost(), bSet.getVMwarePort(), bSet.getVMwareSSHPort(), bSet.getVMwareUsername(), bSet.getVMwarePassword());
        }
        if ("Oracle Database Server".equals(type))
        {
            oracleConfig = new OracleConfig(bSet.getOracleLoginID(), bSet.getOraclePassword(), bSet.getOracleSID(), bSet.getOracleHost(), bSet.getOraclePort());
        }
        if ("MySQL".equals(type))
        {
            mysqlConfig = new MySqlConfig(bSet.getMySQLHost(), bSet.getMySQLPort(), bSet.getMySQLUsername(), bSet.getMySQLPassword(), bSet.getMysqldumpPath());
        }
        // Descriptors built this way always have null extra info, so getExtraInfo and getPath
        // return null for them whatever extraInfo is passed.
        this.extraInfo = null;
    }

    public final String getName()
    {
        return name;
    }

    public final String getExtraInfo()
    {
        return extraInfo;
    }

    /**
     * The folder of backed-up data that a restore of files reads the set from, given to the
     * descriptor as its extra info.
     */
    public final String getPath()
    {
        return extraInfo;
    }

    public final String getId()
    {
        return id;
    }

    public final String getType()
    {
        return type;
    }

    public final String getApplicationVersion()
    {
        return applicationVersion;
    }

    public final VMwareConfig getVMwareConfig()
    {
        return vmwareConfig;
    }

    public final void setVMwareConfig(VMwareConfig vmwareConfig)
    {
        this.vmwareConfig = vmwareConfig;
    }

    public final MySqlConfig getMySQLConfig()
    {
        return mysqlConfig;
    }

    public final OracleConfig getOracleConfig()
    {
        return oracleConfig;
    }

    /**
     * Copies the strings through the five-value constructor, then gives the copy its own clones of
     * each config that is present, so the two descriptors share no config objects.
     */
    public final Object clone()
    {
        SetDescriptor rv = new SetDescriptor(name, id, type, applicationVersion, extraInfo);
        if (vmwareConfig != null)
        {
            rv.vmwareConfig = (VMwareConfig) vmwareConfig.clone();
        }
        if (mysqlConfig != null)
        {
            rv.mysqlConfig = (MySqlConfig) mysqlConfig.clone();
        }
        if (oracleConfig != null)
        {
            rv.oracleConfig = (OracleConfig) oracleConfig.clone();
        }
        return rv;
    }

    /**
     * The five strings are compared first. After that, a config compared by the blocks below must
     * be present on both sides or absent on both sides.
     */
    public final boolean equals(Object o)
    {
        SetDescriptor sd = (SetDescriptor) o;
        boolean rv = StringUtil.isEqual(name, sd.name) && StringUtil.isEqual(extraInfo, sd.extraInfo) && StringUtil.isEqual(id, sd.id) && StringUtil.isEqual(type, sd.type) && StringUtil.isEqual(applicationVersion, sd.applicationVersion);

        // If only one side has a VMware config, the result is false at once, before the Oracle
        // check.
        if (vmwareConfig != null || sd.vmwareConfig != null)
        {
            if (vmwareConfig == null || sd.vmwareConfig == null)
            {
                return false;
            }
            rv = rv && vmwareConfig.equals(sd.vmwareConfig);
        }

        // Oracle configs follow the same rule: present on one side only gives false, and present
        // on both sides must be equal.
        if (oracleConfig != null || sd.oracleConfig != null)
        {
            if (oracleConfig == null || sd.oracleConfig == null)
            {
                return false;
            }
            rv = rv && oracleConfig.equals(sd.oracleConfig);
        }

        return rv;
    }
}
