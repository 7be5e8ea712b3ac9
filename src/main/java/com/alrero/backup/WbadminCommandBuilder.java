/*
 * Assembles the argument list for a wbadmin start command, choosing either a system-state backup
 * or a full backup with optional credentials. The target, include list and critical-volume flag
 * are then appended. For example, system state only, target "E:\", an empty include and no
 * allCritical gives wbadmin start systemstatebackup -backuptarget:E: -quiet.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.ArrayList;

public final class WbadminCommandBuilder
{
	private boolean systemStateOnly = false;
	private String includePath;
	private String backupTarget;
	private String userName;
	private String password;

	public WbadminCommandBuilder(boolean systemstateOnly, String includePath, String backupTarget, BackupSetEvent bsetEvent,
								 String userName, String password)
	{
		this.systemStateOnly = systemstateOnly;
		this.includePath = includePath;
		this.backupTarget = backupTarget;
		this.userName = userName;
		this.password = password;
	}

	public final String[] buildCommandArgs(boolean allCritical)
	{
		String target = this.backupTarget;
		// One trailing separator is removed, so "E:\" is passed as "E:".
		if (this.backupTarget.endsWith(File.separator))
		{
			target = this.backupTarget.substring(0, this.backupTarget.length() - 1);
		}

		ArrayList<String> list = new ArrayList<String>();
		list.add("wbadmin");
		list.add("start");
		if (systemStateOnly)
		{
			list.add("systemstatebackup");
		}
		else
		{
			list.add("backup");
			// Credentials are added only for a full backup and only when the user name is not
			// empty.
			if ((!"".equals(userName)))
			{
				list.add(new StringBuffer().append("-user:").append(userName).toString());
				list.add(new StringBuffer().append("-password:").append(password).toString());
			}
		}
		list.add(new StringBuffer().append("-backuptarget:").append(target).toString());
		list.add("-quiet");
		// An empty include path leaves the -include argument out entirely.
		if (! "".equals(this.includePath))
		{
			list.add(new StringBuffer().append("-include:").append(this.includePath).toString());
		}
		if(allCritical)
		{
			list.add("-allCritical");
		}
		String[] proc = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			proc[i] = list.get(i);
		}
		return proc;
	}
}
