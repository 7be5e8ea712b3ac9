/*
 * A VMHostVCenter subclass that adds nothing; its package-private constructor passes every
 * argument straight to the superclass constructor.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public final
class VCenterV2Host
extends VMHostVCenter
{
	VCenterV2Host
	(
		final String name,
		final String hostName,
		final String userName,
		final String password,
		final String inventoryPath,
		final BackupSetEvent bsEvent,
		final VMHostType vmHostType
	)
	{
		super( name, hostName, userName, password, inventoryPath, bsEvent, vmHostType );
	}
}
