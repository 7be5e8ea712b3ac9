/*
 * Backup set for mailboxes, built on the cloud file backup set with a MAPI manager passed to the
 * parent. During a run, addMailbox and deleteMailbox collect added and deleted mailboxes as
 * QuotaItems keyed by decoded name. reportStatistics then compares the added list with the quota
 * source's full listing and its used items. It logs the existing, new and deleted mailboxes with
 * their names, followed by mail-specific counters, and writes the same report records as the other
 * file sets.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.AbstractQuota;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.MailboxQuota;
import com.ixdaria.obc.core.profile.QuotaItem;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Queue;
import com.alrero.backup.ReportManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class MailboxBackupSet extends CloudFileBackupSet
{
	/**
	 * Declared as AbstractQuota but assigned the constructor's MailboxQuota; reportStatistics
	 * dereferences it straight away, so it must be non-null by then.
	 */
	private AbstractQuota mailboxSource = null;
	
	/**
	 * Filled by addMailbox without a duplicate check; reportStatistics removes entries from it, so
	 * calling that method twice reports different counts.
	 */
	private ArrayList<QuotaItem> mailboxesAdded = new ArrayList<QuotaItem>();
	/**
	 * Filled by deleteMailbox and only read afterwards.
	 */
	private ArrayList<QuotaItem> mailboxesDeleted = new ArrayList<QuotaItem>();
	
	public MailboxBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo, Queue queue, ProjectInfo projectInfo, 
			String backupSetId, CloudBackupFileOps cloudSession, MAPIExMessageBackupManager mapiManager, 
			MailboxQuota mailboxSource, String entryId)
	{
		// The entryId argument is forwarded into the parent's backupType parameter.
		super(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, cloudSession, mapiManager, entryId);		
		this.mailboxSource = mailboxSource;
	}

	public final void reportStatistics(ReportManager report)
	{
        // The quota source's own event is logged before any mailbox lines.
        mailboxSource.logQuotaEvent(event);
        
		ArrayList<QuotaItem> unusedMailboxes = new ArrayList<QuotaItem>();
		// Each source mailbox that was not added in this run goes to unusedMailboxes; if the
		// listing fails partway, the items gathered so far stay and reporting continues.
		try
		{
			/* get all mailboxes from the source */
			ArrayList<QuotaItem> exchangeList = mailboxSource.collectUsedQuota(backupSet);
			for (Iterator<QuotaItem> i = exchangeList.iterator(); i.hasNext();)
			{
				QuotaItem item = (QuotaItem) i.next();
				if (!AbstractQuota.containsItem(mailboxesAdded, item))
				{
					unusedMailboxes.add(item);
				}
			}
		}
		catch (Exception e)
		{
			// a failed listing is ignored
		}

		/* get all existing mailboxes from backup set */
		ArrayList<QuotaItem> usedMailboxes = mailboxSource.getUsedItems();
		// drop added mailboxes that are already in use
		for (Iterator<QuotaItem> i = usedMailboxes.iterator(); i.hasNext();)
		{
			QuotaItem item = (QuotaItem) i.next();
			// Only the first equal added entry is removed for each used item, and the loop breaks
			// right after, so removing by index cannot skip an element; for example, added [A, A]
			// with used [A] leaves added [A].
			for (int j = 0; j < mailboxesAdded.size(); j++)
			{
				QuotaItem addedItem = (QuotaItem) mailboxesAdded.get(j);
				if (addedItem.equals(item))
				{
					mailboxesAdded.remove(j);
					break;
				}
			}
		}

		/* fire event */
		String summary;
		summary = resource.getMessage("BS_EXIST_MAILBOX");
		// The existing count is the sum of both list sizes; for example, 2 used and 3 unused
		// mailboxes give "= 5".
		summary += " = " + (usedMailboxes.size() + unusedMailboxes.size());
		// This event object is reused for every line until it is replaced below; only its message
		// is set for each line.
		com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        for (int i = 0; i < usedMailboxes.size(); i++)
		{
			QuotaItem item = (QuotaItem) usedMailboxes.get(i);
			String mailbox = item.getDisplayName();
			logEvent.message = mailbox;
			event.fireLogBackupEvent(logEvent);
			event.fireLogInfoEvent(mailbox);
		}
		for (int i = 0; i < unusedMailboxes.size(); i++)
		{
			QuotaItem item = (QuotaItem) unusedMailboxes.get(i);
			String mailbox = item.getDisplayName();
			logEvent.message = mailbox;
			event.fireLogBackupEvent(logEvent);
			event.fireLogInfoEvent(mailbox);
		}

		// Counted after the removal above, so mailboxes already in use are not reported as new.
		summary = resource.getMessage("MAIL_NEW_MAILBOX", new Integer(mailboxesAdded.size()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
		for (int i = 0; i < mailboxesAdded.size(); i++)
		{
			QuotaItem item = (QuotaItem) mailboxesAdded.get(i);
			String mailbox = item.getDisplayName();
			logEvent.message = mailbox;
            event.fireLogBackupEvent(logEvent);
            event.fireLogInfoEvent(mailbox);
		}
		summary = resource.getMessage("MAIL_DELETE_MAILBOX", new Integer(mailboxesDeleted.size()));
		logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
		for (int i = 0; i < mailboxesDeleted.size(); i++)
		{
			QuotaItem item = (QuotaItem) mailboxesDeleted.get(i);
			String mailbox = item.getDisplayName();
			logEvent.message = mailbox;
			// Detail and code are set only inside this loop, so they are assigned only when at
			// least one mailbox was deleted.
			logEvent.detail = "";
			logEvent.code = -1;
			event.fireLogBackupEvent(logEvent);
			event.fireLogInfoEvent(mailbox);
		}

		// A fresh event keeps the statistics lines free of the detail and code set in the
		// deleted-mailbox loop.
		logEvent = new com.ixdaria.afc.event.BackupLogEvent();
        summary = resource.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(statistics.getNewDirectoryCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        // Mail totals reuse the generic counters: new file count as new mails, updated file count
        // as updated mails, and updated permission count as mail property updates.
        summary = resource.getMessage("MAIL_NEW_MAIL", new Integer(statistics.getNewFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("MAIL_UPDATE_MAIL", new Integer(statistics.getUpdatedFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_UPDATED_MAIL_PROPERTY_TOTAL", new Integer(statistics.getUpdatedPermissionCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(statistics.getDeletedDirectoryCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("MAIL_DELETE_MAIL", new Integer(statistics.getDeletedFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        // Without a report manager only the log lines are produced.
        if (report == null) {
            return;
        }
        
		try
		{
			
			String backupSetId = this.backupSetId;
			// Reads the backup set from the profile by id into a local that shadows the inherited
			// field.
			BackupSet backupSet = projectInfo.getProfile().getBackupSetById(backupSetId);
			
			String backupSetName = backupSet.getName();
			String backupSetType = backupSet.getType();
			// The stored sizes are read when the set's crypto compresses the data.
			boolean useEncryption = !backupSet.getCrypto().isNoCompression();
			String destinationDisplayName = destination.getName();
			String destinationStorageTypeName = destination.getTypeName();
			String destinationPath = destination.getTopDir();
			
			// Sizes follow the same pattern as the other file sets: the first uses the
			// useEncryption flag and the second passes false, while DEL, MOV and UPD_PERM repeat
			// one size.
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "NEW", statistics.getNewFileCount(),
					statistics.getNewFileSize(useEncryption), statistics.getNewFileSize(false),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "UPD",statistics.getUpdatedFileCount(),
					statistics.getUpdatedFileSize(useEncryption), statistics.getUpdatedFileSize(false),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "DEL",statistics.getDeletedFileCount(),
					statistics.getDeletedFileSize(), statistics.getDeletedFileSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "MOV",statistics.getMovedFileCount(),
					statistics.getMovedFileSize(), statistics.getMovedFileSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);

			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "UPD_PERM",statistics.getUpdatedPermissionCount(),
					statistics.getUpdatedPermissionSize(), statistics.getUpdatedPermissionSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addSummaryRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, destinationDisplayName, destinationStorageTypeName, destinationPath,
					statistics.getTotalBytes(useEncryption), statistics.getTotalBytes(useEncryption), "BACKUP");
			
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, leaving only the records added before the
			// exception.
			e.printStackTrace();
		}
	}

	public final void addMailbox(BackupFileLocal mailbox)
	{
		// The stored key is the decoded name wrapped in a new String plus the display name; the
		// comparisons in reportStatistics match on these QuotaItems.
		String mailboxName = new String(BackupSetActions.decodeName(mailbox.getName()));
		this.mailboxesAdded.add(new QuotaItem(mailboxName, mailbox.getDisplayName()));
	}

	public final void deleteMailbox(BackupFileLocal mailbox)
	{
		String mailboxName = new String(BackupSetActions.decodeName(mailbox.getName()));
		this.mailboxesDeleted.add(new QuotaItem(mailboxName, mailbox.getDisplayName()));
	}
}
