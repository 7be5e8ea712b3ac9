/*
 * Turns program output lines into backup log messages. Each output line is formatted through the
 * message key and sent to the local, general and server info logs. Non-empty lines also go out as
 * a log backup event tagged with the backup set name. Error lines get an "[error]" prefix and go
 * to the local and general error logs only.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.obc.core.ObcRes;

class BackupLogListener
extends LineListener
{
	/**
	 * One event object is reused for every output line, so its fields are overwritten on each
	 * call.
	 */
	BackupLogEvent backupEvent = new BackupLogEvent();
	BackupSetEvent setEvent;
	ObcRes resources;
	String messageKey;
	String backupSetName = "";

	BackupLogListener(BackupSetEvent setEvent, ObcRes resources, String messageKey, String bsName)
	{
		this.setEvent = setEvent;
		this.resources = resources;
		this.messageKey = messageKey;
		this.backupSetName = bsName;
	}

	public void onOutput(FiredEvent event)
	{
		String str = event.toString();
		String parsedStr = this.resources.getMessage(messageKey, str);
		this.setEvent.fireLogLocalInfoEvent(parsedStr);
		this.setEvent.fireLogInfoEvent(parsedStr);
		this.setEvent.fireLogServerInfoEvent(parsedStr);

		if (!"".equals(event.toString())) {
			backupEvent.message = this.backupSetName;
			backupEvent.source = event.toString();
			backupEvent.progress = -1;
			this.setEvent.fireLogBackupEvent(backupEvent);
		}
	}

	public void onError(FiredEvent event)
	{
		String str = new StringBuffer("[error]").append(this.resources.getMessage(messageKey, event)).toString();
		this.setEvent.fireLogLocalErrorEvent(str);
		this.setEvent.fireLogErrorEvent(str);
	}

	public void onExit()
	{
	}
}
