package com.ixdaria.afc.cxp;

/**
 * Thrown when a setting key or value is missing, malformed or of another type than asked for.
 */
public class SettingException extends Exception
{
	public SettingException(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when a value is read as another type than the one it is stored as.
	 */
	public static class InvalidValueTypeExpt extends SettingException
	{
		public InvalidValueTypeExpt(String sMsg)
		{
			super(sMsg);
		}
	}
}
