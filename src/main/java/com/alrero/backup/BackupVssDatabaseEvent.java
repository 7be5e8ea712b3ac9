/*
 * Gives this package its own VSS database event type, adding nothing to the parent.
 */
package com.alrero.backup;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

public final class BackupVssDatabaseEvent
	extends VSSDatabaseEvent
{
}
