package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;

public final class ReportViewerB
{
	public ReportViewerB(EventLogger eventProcessor, MissedBackupReminderReport missedBackupReminderReport, ObcRes resource)
	{
	}
}
