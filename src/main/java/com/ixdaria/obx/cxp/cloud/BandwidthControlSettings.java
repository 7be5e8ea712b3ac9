/*
 * Holds the single bandwidth control settings item: an enabled flag, a mode string and an ordered
 * list of BandwidthControl entries written as sub keys. preWrite pushes the fields into values and
 * sub keys. postRead rebuilds the fields from them, copying each BandwidthControl sub key into the
 * list. The ID lookup in indexOfId and addOrReplace serves both postRead and copyTo, which reuses
 * target entries whose IDs match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>Representation of the bandwidth control settings item.</p>
 */
public class BandwidthControlSettings extends Key
{

    /**
     * Defaults to disabled, mode "independent" and an empty list, so copy() starts with no entries
     * to reuse and copies every control fresh.
     */
    public BandwidthControlSettings()
    {
        this(false, "independent", new ArrayList<BandwidthControl>());
    }

    public BandwidthControlSettings(boolean enabled, String mode, ArrayList<BandwidthControl> bandwidthControlList)
    {
        super("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
        this.setAllowMultiple(false);

        this.enabled = enabled;
        this.mode = mode;
        // The list is kept by reference, so later changes to the caller's list show up in this
        // object.
        this.bandwidthControls = bandwidthControlList;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final String getMode()
    {
        return mode;
    }

    public final void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Returns the position of the first entry whose ID equals id, or -1 for a null or empty list
     * or a null id; entries with a null ID never match.
     */
    private static int indexOfId(ArrayList<BandwidthControl> bandwidthControls, String id)
    {
        if(bandwidthControls == null || bandwidthControls.isEmpty() || id == null)
        {
            return -1;
        }

        for(int count = 0; count < bandwidthControls.size(); count++)
        {
            if(id.equals(bandwidthControls.get(count).getId()))
            {
                return count;
            }
        }

        return -1;
    }

    private static void addOrReplace(ArrayList<BandwidthControl> bandwidthControls, BandwidthControl bc)
    {
        if(bandwidthControls == null || bc == null)
        {
            return;
        }

        // A match is replaced in place to keep list order; for example IDs [1,2] plus a new entry
        // with ID 1 gives [new,2].
        int idx = indexOfId(bandwidthControls, bc.getId());
        if(idx != -1)
        {
            bandwidthControls.remove(idx);
            bandwidthControls.add(idx, bc);
            return;
        }

        // It is a new setting.
        bandwidthControls.add(bc);
    }

    /**
     * Returns the live list, not a copy, so postRead or a copyTo into this object changes the list
     * earlier callers already hold.
     */
    public final ArrayList<BandwidthControl> getBandwidthControls()
    {
        return bandwidthControls;
    }

    protected void preWrite()
    {
        this.clear();
        // The stored key is "enable", not "enabled"; postRead reads the same name back.
        this.updateValue("enable", this.enabled);
        this.updateValue("mode", this.mode);
        if(this.bandwidthControls != null)
        {
            for(BandwidthControl bc : this.bandwidthControls)
            {
                this.addSubKey(bc);
            }
        }
    }

    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        enabled = this.getBooleanValue("enable");
        mode = this.getStringValue("mode");
        // The existing list object is emptied rather than replaced, so references from
        // getBandwidthControls see the reloaded entries.
        if(this.bandwidthControls != null)
        {
            bandwidthControls.clear();
        }
        else
        {
            bandwidthControls = new ArrayList<>();
        }
        Collection<Key> keyList = null;
        try
        {
            keyList = this.getSubKeys("com.ixdaria.obx.cxp.cloud.BandwidthControl");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            // With no BandwidthControl sub keys the list is left empty.
            return;
        }

        if(keyList != null)
        {
            for(Key k : keyList)
            {
                if(k instanceof BandwidthControl)
                {
                    // A copy is stored so the list does not share objects with the sub keys; with
                    // duplicate IDs such as [1,2,1] the list ends as [third,second].
                    BandwidthControl bc = ((BandwidthControl)k).copy();

                    if(bandwidthControls == null)
                    {
                        bandwidthControls = new ArrayList<>();
                    }

                    addOrReplace(bandwidthControls, bc);
                }
            }
        }
    }

    public void validate() throws SettingException
    {
        String namespace = this.getKeyName();

        if(!namespace.equals("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings"))
            throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
    }

    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof BandwidthControlSettings))
        {
            return false;
        }

        BandwidthControlSettings bcs = (BandwidthControlSettings)object;

        if(enabled != bcs.enabled)
        {
            return false;
        }
        if(!StringUtil.isEqual(mode, bcs.mode))
        {
            return false;
        }

        // Compare bandwidth control list
        if(!BackupSetActions.areListsEqual(bandwidthControls, bcs.bandwidthControls))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Bandwidth Control Settings: Enable = ").append(enabled);
        sb.append(", Mode = ").append(mode);
        sb.append(", Bandwidth Control List = ").append(BackupSetActions.listToString(bandwidthControls));
        return sb.toString();
    }

    public final BandwidthControlSettings copy()
    {
        BandwidthControlSettings rtn = new BandwidthControlSettings();

        return copyTo(rtn);
    }

    /**
     * A null target gets a fresh copy; otherwise rtn keeps its own list object when it has one,
     * and that list is refilled by ID.
     */
    public final BandwidthControlSettings copyTo(BandwidthControlSettings rtn)
    {
        if(rtn == null)
        {
            return copy();
        }

        rtn.setAllowMultiple(this.isAllowMultiple());

        rtn.enabled = enabled;
        rtn.mode = mode;

        ArrayList<BandwidthControl> target = rtn.bandwidthControls;
        if(bandwidthControls == null)
        {
            rtn.bandwidthControls = null;
        }
        else
        {
            if(target == null)
            {
                target = new ArrayList<>(bandwidthControls.size());
            }

            // Reuse the target's entries that have a matching ID
            ArrayList<BandwidthControl> copied = new ArrayList<>(bandwidthControls.size());
            // Example: source [A(id 1), B(id 2)] into target [X(id 2), Y(id 3)]: A has no match
            // and is freshly copied, B is copied into X, and Y is dropped, leaving [A copy, X].
            for(BandwidthControl bc : bandwidthControls)
            {
                int idx = indexOfId(target, bc.getId());
                BandwidthControl bcCopy;
                if(idx == -1)
                {
                    bcCopy = bc.copy();
                }
                else
                {
                    // Removing the reused entry means a second source entry with the same ID gets
                    // a fresh copy instead of overwriting the first.
                    bcCopy = bc.copyTo(target.remove(idx));
                }
                copied.add(bcCopy);
            }
            target.clear();
            target.addAll(copied);
            rtn.bandwidthControls = target;
        }

        return rtn;
    }

    public Object clone()
    {
        return copy();
    }

    private boolean enabled;
    private String mode;
    private ArrayList<BandwidthControl> bandwidthControls;
}
