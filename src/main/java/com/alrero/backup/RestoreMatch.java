package com.alrero.backup;

/**
 * A backed-up file matched to the restore location it goes to: its name on the server and the
 * resolved local path it is restored to.
 */
public final class RestoreMatch
{
	private final String name;
	private final String path;
	private final boolean file;

	public RestoreMatch(String name, String path, boolean file)
	{
		this.name = name;
		this.path = path;
		this.file = file;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}
}
