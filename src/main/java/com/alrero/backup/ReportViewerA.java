package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;

public final class ReportViewerA
{
	public ReportViewerA(EventLogger eventProcessor, BackupAlertReport backupAlertReport, ObcRes resource)
	{
	}
}
