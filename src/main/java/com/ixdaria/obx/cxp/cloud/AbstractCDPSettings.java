/*
 * Holds a computer name and backup interval as a single-instance settings key for subclasses that
 * supply their own default. preWrite and postRead map the two fields to the computer-name and
 * backup-interval values, equals and copyTo work over the same two fields, and clone delegates to
 * createDefault.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public abstract class AbstractCDPSettings extends Key
{
    private String computerName;
    private int    backupInterval;

    protected AbstractCDPSettings(final String name,
                                  final String computerName,
                                  final int    backupInterval)
    {
        super(name);
        // Only one instance of this key is allowed; copyTo passes the flag on to its target.
        setAllowMultiple(false);
        this.computerName = computerName;
        this.backupInterval = backupInterval;
    }

    public final String getComputerName()
    {
        return computerName;
    }

    public final void setComputerName(String computerName)
    {
        this.computerName = computerName;
    }

    public final int getBackupInterval()
    {
        return backupInterval;
    }

    public final void setBackupInterval(int backupInterval)
    {
        this.backupInterval = backupInterval;
    }

    protected void preWrite()
    {
        clear();
        updateValue("computer-name", computerName);
        updateValue("backup-interval", backupInterval);
    }

    protected void postRead()
        throws SettingException.InvalidValueTypeExpt
    {
        computerName = getStringValue("computer-name");
        backupInterval = getIntegerValue("backup-interval");
    }

    public boolean equals(Object that)
    {
        // The subclass type is not compared, so instances of two different subclasses with the
        // same name and interval are equal.
        if (that == null || !(that instanceof AbstractCDPSettings))
        {
            return false;
        }

        AbstractCDPSettings other = (AbstractCDPSettings) that;

        // Computer name
        if (!StringUtil.isEqual(computerName, other.computerName))
        {
            return false;
        }

        // Intervals
        if (backupInterval != other.backupInterval)
        {
            return false;
        }

        return true;
    }

    public abstract AbstractCDPSettings createDefault();

        public  AbstractCDPSettings copyTo(final AbstractCDPSettings target)
    {
        // A null target yields createDefault's instance; otherwise the given target is overwritten
        // and returned, not copied.
        if (target == null)
        {
            return createDefault();
        }
        else
        {
            target.setAllowMultiple(isAllowMultiple());
            target.computerName = computerName;
            target.backupInterval = backupInterval;

            return target;
        }
    }

    public Object clone()
    {
        return createDefault();
    }

}
