package com.ixdaria.afc.cxp;

/**
 * Unchecked counterpart of SettingException, for lookups that callers expect to succeed.
 */
public class SettingRuntimeException extends RuntimeException
{
	public SettingRuntimeException(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when a value given to a setting cannot be used, such as a null key name.
	 */
	public static class InvalidValueExpt extends SettingRuntimeException
	{
		public InvalidValueExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when a sub-key asked for by name does not exist in a key.
	 */
	public static class ElementNotFoundExpt extends SettingRuntimeException
	{
		public ElementNotFoundExpt(String sWhere, String sKeyName, String sName)
		{
			super(sWhere + " Element '" + sName + "' not found in key '" + sKeyName + "'");
		}
	}
}
