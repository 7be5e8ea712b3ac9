/*
 * Unsupported-destination exception with a default message about the Windows 2008 system backup
 * restriction.
 */
package com.alrero.backup;

public final class Win2008NotSupportedException extends UnsupportedDestinationDriveException {
	public Win2008NotSupportedException() {
		this("Only Windows 2008 are supported for MS Windows Server 2008 System Backup");
	}
	public Win2008NotSupportedException(String msg) {
		super(msg);
	}
}
