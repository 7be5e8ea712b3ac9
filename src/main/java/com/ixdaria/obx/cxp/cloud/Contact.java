/*
 * Holds one contact entry, an ID, a name and an email address, as a settings key of which several
 * may exist. preWrite writes the three fields as "id", "name" and "email" values, and postRead
 * reads them back under the same names. Copying is reachable only through clone, which builds a
 * default Contact and overwrites its fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * <p>Representation of the contact setting item.</p>
 */
public class Contact extends Key
{
	public Contact()
	{
		this("", "");
	}
	
	public Contact(String name, String email)
	{
		// The ID is the current time in milliseconds, so two contacts made in the same millisecond
		// get the same ID.
		this(Long.toString(System.currentTimeMillis()), name, email);
	}
	
	public Contact(String id, String name, String email)
	{
		super("com.ixdaria.obx.cxp.cloud.Contact");
		this.setAllowMultiple(true);
		
		this.id = id;
		this.name = name;
		this.email = email;
	}
	
	protected void preWrite()
	{
		this.clearValues();
		this.updateValue("id", this.id);
		this.updateValue("name", this.name);
		this.updateValue("email", this.email);
	}
	
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		id = this.getStringValue("id");
		name = this.getStringValue("name");
		email = this.getStringValue("email");
	}
	
	public void validate() throws SettingException
    {
        String namespace = this.getKeyName();
        if(!namespace.equals("com.ixdaria.obx.cxp.cloud.Contact"))
            throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.Contact");
    }
	
	public boolean equals(Object object)
	{
	    if(object == null || !(object instanceof Contact))
	        return false;
	    
	    Contact contact = (Contact)object;
	    if(!StringUtil.isEqual(id, contact.id))
	        return false;
	    if(!StringUtil.isEqual(name, contact.name))
           return false;
	    if(!StringUtil.isEqual(email, contact.email))
	        return false;
	    
	    return true;
	}
	
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append("Contact: ID = ").append(id);
	    sb.append(", Name = ").append(name);
	    sb.append(", Email = ").append(email);
	    return sb.toString();
	}
	
	private final Contact copy()
    {
        Contact rtn = new Contact();

        // copyTo returns Object, hence the cast; the target is a fresh Contact, so its default ID
        // is overwritten.
        return (Contact)copyTo(rtn);
    }

    private final Object copyTo(Object object)
    {
        if(object == null)
            return copy();

        // Any non-Contact argument throws ClassCastException here.
        Contact rtn = (Contact)object;

        rtn.setAllowMultiple(this.isAllowMultiple());

        rtn.id = this.id;
        rtn.name = this.name;
        rtn.email = email;
        
        return rtn;
    }

    /**
     * Returns a new Contact built by copy, not super.clone(), with allowMultiple and all three
     * fields copied.
     */
    public Object clone()
    {
        return copy();
    }
    
    private String id; // the unique id of the contact
    private String name; // the contact name of the email address
    private String email; // the contact email address
}
