/*
 * Enforces the per-user mailbox quota for a mailbox backup set. The constructor reads the quota
 * and turns the set's selected mailboxes into QuotaItems. Unless the quota is unlimited, it then
 * counts the mailboxes already stored by other sets of the same type through the inherited
 * refreshUsedQuota and rejects the set if its mailboxes need more than remains. isQuotaFile and
 * isCountable steer that inherited walk of the restore tree, and toQuotaItem decodes the stored
 * names so they compare against the keys built here.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;

public final class MailboxQuota extends AbstractQuota
{


	private ArrayList<QuotaItem> mailboxItems = new ArrayList<QuotaItem>();

	/**
	 * Creates the mailbox quota of the backup set and checks that its
	 * mailboxes fit in the remaining quota
	 * @param bs BackupSet
	 */
	public MailboxQuota( ProjectInfo pinfo, BackupSet bs, MAPIExMessageBackupManager mapiManager) throws Exception
	{
		super( pinfo, bs.getType(), bs.getID() );
		projectInfo.getProfile();
		quota = UserProfile.getQuota();
		// Integer.MAX_VALUE stands for an unlimited quota, and in that case no server counting or
		// limit check is done.
		unlimited = Integer.MAX_VALUE == quota;
		// This runs before refreshUsedQuota, so usedItems is still empty here and the containsItem
		// filter in toQuotaItems drops nothing at this point.
		mailboxItems = toQuotaItems( bs.getTotalMAPIMailBox( mapiManager ));
		if( !unlimited )
		{
			refreshUsedQuota();
			int nRemaining = getRemainingQuota();

			// For example, a quota of 10 with 7 mailboxes stored by other sets leaves 3, and
			// selecting 4 mailboxes gives a diff of -1, which throws.
			int diff = nRemaining - bs.getTotalMAPIMailBox( mapiManager ).size();

			if ( diff < 0 )
			{
				throw new Exception( resource.getMessage( "BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", bs.getName() ) );
			}
		}
	}

	private ArrayList<QuotaItem> toQuotaItems( ArrayList<MAPINodes.MAPIUserNode> mailboxs )
	{
		ArrayList<QuotaItem> newItems = new ArrayList();
		for ( MAPINodes.MAPIUserNode mailbox : mailboxs )
		{
			String displayname = mailbox.getDisplayName();
			String key = mailbox.getUserDN().toUpperCase();
			QuotaItem item = new QuotaItem( key, displayname );
			if ( !containsItem( usedItems, item ) )
			{
				newItems.add( item );
			}
		}
		return newItems;
	}

	@Override
	public final ArrayList<QuotaItem> collectUsedQuota( BackupSet bs )
	{
		return mailboxItems;
	}

	@Override
	public final QuotaItem toQuotaItem(RestoreFile file)
	{
		// Stored entry names are URL-decoded so the key can equal the mailbox DN keys; the
		// comparison in QuotaItem ignores case.
		String key = new String( BackupSetActions.urlDecode( file.getName() ) );
		return new QuotaItem( key, file.getDisplayName() );
	}

	@Override
	protected final boolean isCountable( BackupFile file )
	{
		// traverse up to three levels, but not into the public folder stores
		String[] sPaths = StringUtil.split( file.getFullPath(), "\\" );
		// Only directories up to three segments deep are walked. A two-segment path whose second
		// segment is "Public Folder Store" or "Public Folder" is skipped.
		if( sPaths.length <= 3 &&
			( sPaths.length != 2 || !"Public Folder Store".equals( sPaths[ 1 ]) && !"Public Folder".equals( sPaths[ 1 ]))
		)
		{
			return true;
		}
		return false;
	}

	@Override
	public final boolean isQuotaFile( BackupFile file )
	{
		// A quota item is either a three-segment path with "Mailbox Store" as its second segment
		// or a four-segment path under "Microsoft Exchange".
		String[] sPaths = StringUtil.split( file.getFullPath(), "\\" );
		// <root>\Mailbox Store\<mailbox>
		// Microsoft Exchange\<store>\<folder>\<mailbox>
		if( ( sPaths.length == 3 && "Mailbox Store".equals( sPaths[1] )) ||
			( sPaths.length == 4 && "Microsoft Exchange".equals( sPaths[ 0 ] ))
		)
		{
			return true;
		}
		return false;
	}

	public final void logQuotaEvent( BackupSetEvent event )
	{
		if( !unlimited )
		{
			int nRemaining = getRemainingQuota();
			// Subtracts this set's own mailboxes from what the other sets left, so the logged
			// number is what stays free after this backup.
			int max = nRemaining - mailboxItems.size();
			String sMsg = resource.getMessage( "BS_NO_OF_MAILBOX_REMAIN", new Integer( max ) );
			BackupLogEvent entry = new BackupLogEvent();
			entry.message = sMsg;
			entry.detail = "";
			entry.code = -1;
			event.fireLogBackupEvent( entry );
			event.fireLogInfoEvent( sMsg );
		}
	}
}
