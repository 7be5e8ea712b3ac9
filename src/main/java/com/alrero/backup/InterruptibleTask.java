/*
 * Runnable with an empty run method; cancel sets the private cancelled flag to true and does
 * nothing else.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

public final class InterruptibleTask implements Runnable
{
	private static ObcRes messages = ProjectInfo.getResource();
	private boolean cancelled;
	
	public final void run()
	{
	}

	public final void cancel()
	{
		cancelled = true;
	}

}
