package com.ixdaria.obc.core.profile;

/**
 * The permission of a file as it was backed up, with the path it was backed up from and the path
 * it is restored to.
 */
public final class FilePermissionInfo
{
	private final String originalPath;
	private final String currentPath;
	private final String permission;

	public FilePermissionInfo(String originalPath, String currentPath, String permission)
	{
		this.originalPath = originalPath;
		this.currentPath = currentPath;
		this.permission = permission;
	}

	public String getOriginalPath()
	{
		return originalPath;
	}

	public String getCurrentPath()
	{
		return currentPath;
	}

	public String getPermission()
	{
		return permission;
	}
}
