/*
 * Thrown by SystemStateBackupHandler's constructor when the operating system fails isSupportedOs;
 * it carries a default message listing supported versions.
 */
package com.alrero.backup;

public final class WindowsServerBackupNotSupportedException extends SystemBackupException {
	public WindowsServerBackupNotSupportedException() {
		this("Only Windows 2008, Windows 2008 R2, Windows 2012 are supported for MS Windows Server Backup");
	}
	public WindowsServerBackupNotSupportedException(String msg) {
		super(msg);
	}
}
