/*
 * Represents one chosen source path, adding no fields to AbstractSource but tying validation,
 * equality and copying to its own key name. Copy, clone and new-instance calls all route through
 * the private copyInto, which lets the parent copy the path into the target.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;

public class SelectedSource extends AbstractSource
{
	public SelectedSource()
	{
		this("");
	}

	public SelectedSource(String path)
	{
		super("com.ixdaria.obx.cxp.cloud.SelectedSource", path);
	}

	@Override
	public void validate() throws SettingException
	{
		String keyName = getKeyName();
		// Throws if the key name differs from this class's own.
		if(!keyName.equals("com.ixdaria.obx.cxp.cloud.SelectedSource"))
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.SelectedSource");
	}

	@Override
	public boolean equals(Object object)
	{
		if(!super.equals(object))
			return false;
		if(!(object instanceof SelectedSource))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Selected Source: ");
		sb.append("Path").append(" = ").append(path);
		return sb.toString();
	}

	private SelectedSource newDefault()
	{
		// Returns a copy of this source's data, not a blank object, because copyInto fills the new
		// instance.
		return copyInto(new SelectedSource());
	}

	private SelectedSource copyInto(AbstractSource copy)
	{
		if(copy == null)
		{
			return newDefault();
		}
		// Checking the type before super.copyTo means nothing is copied into an object of the
		// wrong type.
		if(!(copy instanceof SelectedSource))
		{
			throw new RuntimeException("Incompatible type for cloning, SelectedSource object is required.");
		}
		super.copyTo(copy);
		SelectedSource selectedSource = (SelectedSource) copy;
		return selectedSource;
	}

	@Override
	public final AbstractSource copyTo(AbstractSource copy)
	{
		return copyInto(copy);
	}

	@Override
	public final AbstractSource newInstance()
	{
		return newDefault();
	}

	@Override
	public Object clone()
	{
		return newDefault();
	}

}
