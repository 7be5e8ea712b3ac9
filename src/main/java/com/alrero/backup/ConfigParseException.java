package com.alrero.backup;

/**
 * The auto update configuration file cannot be read or parsed.
 */
public class ConfigParseException extends Exception
{
	public ConfigParseException(String message)
	{
		super(message);
	}
}
