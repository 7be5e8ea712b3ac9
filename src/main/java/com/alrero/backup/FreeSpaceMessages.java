/*
 * Every getMessage overload, from the key alone up to ten arguments, follows the same two-step
 * lookup. In kiosk mode it tries the prefixed key first, then the plain key, and passes the same
 * arguments to both attempts. Kiosk mode is checked on each call, so a mode change applies to the
 * next lookup without a reload.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectContext;

// Message lookup that, in kiosk mode, first tries the key prefixed
// with 'FREE_' and falls back to the plain key when no such entry exists.
public class FreeSpaceMessages extends LocalizedResources
{
	/**
	 * The base name is handed unchanged to LocalizedResources.
	 */
	public FreeSpaceMessages(String sBaseName)
	{
		super(sBaseName);		
	}

	/** Drops the loaded texts, so the next lookup reads them in the current language. */
	public void reload()
	{
		// ResourceBundle.clearCache() clears every bundle cached for the caller's class loader,
		// not just this base name.
		java.util.ResourceBundle.clearCache();
	}
	/**
	 * Example: key "ABC" becomes "FREE_ABC".
	 */
	private static String toFreeKey(String key) 
	{
		return new StringBuffer()
			.append( "FREE_")
			.append( key).toString();
		
	}
	// these override the parent lookups to try the prefixed 'FREE_' key first
	public String getMessage(String key)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key);
			// If the parent returns the prefixed key itself, that counts as no FREE_ entry, and
			// the plain key is used instead.
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key);
	}

	/**
	 * The argument array is passed as is to both the prefixed and the plain lookup.
	 */
	public String getMessage(String key, Object[] p)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p);
	}

	/**
	 * One-argument form of the same prefixed-then-plain lookup.
	 */
	public String getMessage(String key, Object p1)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1);
	}

	/**
	 * Two-argument form; the parameters keep their order in both attempts.
	 */
	public String getMessage(String key, Object p1, Object p2)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2);
	}

	/**
	 * Three-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3);
	}

	/**
	 * Four-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4);
	}

	/**
	 * Five-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4, p5);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4, p5);
	}

	/**
	 * Six-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4, p5, p6);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4, p5, p6);
	}

	/**
	 * Seven-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4, p5, p6, p7);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4, p5, p6, p7);
	}

	/**
	 * Eight-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4, p5, p6, p7, p8);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4, p5, p6, p7, p8);
	}
	/**
	 * Nine-argument form of the same fallback.
	 */
	public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9)
	{
		if( ProjectContext.isKioskMode() )
		{
			String free_key = toFreeKey(key);
			String msg = super.getMessage(free_key, p1, p2, p3, p4, p5, p6, p7, p8, p9);
			if( !free_key.equals(msg) )
			{
				return msg;
			}
		}
		return super.getMessage(key, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}
    /**
     * Ten-argument form, the largest fixed-arity overload. Callers with more values need the
     * Object[] version.
     */
    public String getMessage(String key, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9, Object p10)
    {
    	if( ProjectContext.isKioskMode() )
    	{
    		String free_key = toFreeKey(key);
    		String msg = super.getMessage(free_key, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    		if( !free_key.equals(msg) )
    		{
    			return msg;
    		}
    	}
    	return super.getMessage(key, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    }
}
