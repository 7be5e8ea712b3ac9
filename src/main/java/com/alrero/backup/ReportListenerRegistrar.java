/*
 * Its constructor keeps none of its arguments. The static block only reads CloudType.Local.name()
 * when the class loads.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.obc.core.ObcRes;

public final class ReportListenerRegistrar
{
	static
	{
		CloudType.Local.name();
	}

	public ReportListenerRegistrar(EventLogger eventProcessor, StorageAlertReport storageAlertReport, ObcRes resource)
	{
	}
}
