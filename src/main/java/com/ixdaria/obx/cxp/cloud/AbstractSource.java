/*
 * Holds one backup source path as a repeatable setting key: preWrite writes it as a single path
 * value and postRead restores it. Subclasses supply newInstance, which copyTo with a null target
 * and clone both return.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public abstract class AbstractSource extends Key
{
	protected String path;

	protected AbstractSource(String keyName, String _path)
	{
		super(keyName);
		setAllowMultiple(true);
		path = _path;
	}

	public final String getPath()
	{
		return path;
	}

	protected void preWrite()
	{
		// Clearing first leaves path as the only stored value.
		clearValues();
		updateValue("path", path);
	}

	protected void postRead()
			throws SettingException.InvalidValueTypeExpt
	{
		path = getStringValue("path");
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof AbstractSource))
		{
			return false;
		}
		AbstractSource inst = (AbstractSource)obj;
		if (!StringUtil.isEqual(path, inst.path))
		{
			return false;
		}
		return true;
	}

	/**
	 * Sub-class should override this method to provide instance creation.
	 */
	public abstract AbstractSource newInstance();

	/**
	 * Copy to the specific source and return the copy.
	 */
	public AbstractSource copyTo(AbstractSource inst)
	{
		// A null target yields newInstance() without path being copied onto it here.
		if (inst == null)
		{
			return newInstance();
		}
		else
		{
			inst.setAllowMultiple(isAllowMultiple());
			inst.path = path;

			return inst;
		}
	}

	public Object clone()
	{
		return newInstance();
	}
}
