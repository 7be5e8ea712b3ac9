package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CompletionListener;

/**
 * Listener for OneDrive completions. It adds no behaviour of its own.
 */
public final class OneDriveCloudBase extends CompletionListener
{
	// Only created within the package
	protected OneDriveCloudBase()
	{
	}
}
