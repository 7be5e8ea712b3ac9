package com.alrero.backup;

/**
 * A required section of the auto update configuration file is missing.
 */
public class MissingSectionException extends ConfigParseException
{
	public MissingSectionException(String message)
	{
		super(message);
	}
}
