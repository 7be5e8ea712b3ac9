/*
 * Carries a host's info text, an enabled flag and two parallel key and value lists, and encodes or
 * decodes the text as '|' separated key=value pairs. Instances come only from create(), because
 * the constructor is private. copyInto hands the lists on only when they are consistent.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;

public class VMHostInfo
{
    private String                   text    = null;
    private boolean                  enabled = true;
    private ArrayList<String>        keys    = null;
    private ArrayList<String>        values  = null;

    public static VMHostInfo create()
    {
        return new VMHostInfo();
    }

    private VMHostInfo()
    {
        
    }
    
    public final void setText(String text)
    {
        this.text = text;
    }
    
    public final String getText()
    {
        return this.text;
    }
    
    public final void setEnabled(boolean enabled) 
    {
        this.enabled = enabled;
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }
    
    /**
     * Stores the given list objects themselves, so later changes to them show up here.
     */
    public final void setKeysAndValues(ArrayList<String> keys, ArrayList<String> values)
    {
        this.keys   = keys;
        this.values = values;
    }

    /**
     * Requires both lists to be present and of equal length, so that each key lines up with the
     * value at the same index.
     */
    public final boolean isConsistent()
    {
        return (this.keys != null
             && this.values != null
             && this.keys.size() == this.values.size());
    }

    /**
     * Appends to the caller's lists; if this object is not consistent, the caller's lists are left
     * unchanged.
     */
    public final void copyInto(ArrayList<String> keys, ArrayList<String>  values)
    {
        if (this.isConsistent())
        {
            for (String key   : this.keys)   keys .add(key);
            for (String value : this.values) values .add(value);
        }
    }
    
    /**
     * Returns the text after the key in the first '|' part that starts with it, or null for empty
     * text or no match. "id=" does not match inside "iid=x" because the check is startsWith.
     */
    private static String extractValue(final String text, final String key)
    {
        if (text == null || "".equals(text))
            return null;
        
        String properties[] = StringUtil.split(text, "|");                
        if (properties == null)
            return null;
            
        for (String property : properties)
        {      
            if (property.startsWith(key))
                return StringUtil.substringAfter(property, key);
        }

        return null;  
    }
    
    // Builds a '|' separated list of key=value pairs, skipping empty optional values
    static String formatText(final String version, final String vmVersion, final String iid, final String id)
    {
        // Example: ("1.0", null, "x", "7") gives "version=1.0|iid=x|id=7". A null version is still
        // written, as "version=null".
        String text = "version=" + version;
        if (vmVersion != null && !"".equals(vmVersion))
            text = text + "|vmver=" + vmVersion;
        if (iid != null && !"".equals(iid))
            text = text + "|iid=" + iid;
        if (id != null && !"".equals(id))
            text = text + "|id=" + id;
        return text;
    }
    
    static String parseVersion(final String text)
    {
        return extractValue(text, "version=");
    }
    
    static String parseVmVersion(final String text)
    {
        // Skipped optional values come back as null here, never as "".
        return extractValue(text, "vmver=");
    }
    
    static String parseIid(final String text)
    {
        return extractValue(text, "iid=");
    }
    
    static String parseId(final String text)
    {
        return extractValue(text, "id=");
    }
    
}
