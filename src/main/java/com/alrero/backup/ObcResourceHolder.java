/*
 * Holds the shared message resource, fetched once from ProjectInfo at class load.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

public final class ObcResourceHolder
{
	protected static ObcRes resource = null;

	static
	{
		resource = ProjectInfo.getResource();
	}
}
