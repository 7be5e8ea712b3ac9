/*
 * Path validator that reports itself as not rooted and returns no top directory, whatever top
 * directory was handed to its superclass.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FilePathValidator;

final class GDriveManager$1 extends FilePathValidator
{
	GDriveManager$1(GDriveManager manager, CloudManager FilePathValidator_cloudManager, String FilePathValidator_topDir)
	{
		super(FilePathValidator_cloudManager, FilePathValidator_topDir);
	}

	@Override
	public final boolean isRooted()
	{
		return false;
	}

	@Override
	public final String getTopDir()
	{
		return null;
	}
}
