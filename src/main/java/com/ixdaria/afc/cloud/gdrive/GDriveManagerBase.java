/*
 * Empty final CompletionListener subclass with only a protected no-argument constructor.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CompletionListener;

public final class GDriveManagerBase extends CompletionListener
{
	protected GDriveManagerBase()
	{
	}
}
