/*
 * Log report whose file is system/IntegrityCheck/<current date and time>.log under the given root,
 * named once at construction.
 */
package com.ixdaria.obc.util.integritycheck;

import com.alrero.backup.BackupDateUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.LogReport;

import java.io.File;

public final class IntegrityCheckLog extends LogReport
{
	public IntegrityCheckLog(File root)
	{
		super(new File(new File(BackupSetActions.resolveChildFile(root, "system"), "IntegrityCheck"), BackupDateUtil.currentDateTimeString() + ".log"));
	}
}
