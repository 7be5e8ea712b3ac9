/*
 * Groups items into a row: a key under the fixed ResponseItemRow name with no fields of its own,
 * whose only behaviour is to list its child ResponseItem keys.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseItemRow extends Key implements ShpConstant
{
	public ResponseItemRow()
	{
		super("com.ixdaria.afc.shop.bean.ResponseItemRow");
	}

    /**
     * Looks up the children on each call; an ElementNotFoundExpt from the lookup becomes an empty
     * ArrayList.
     */
    public final Collection getItems()
    {
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseItem");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt snfe)
		{
			return (Collection)new ArrayList();
		}
    }
}
