/*
 * Wraps a backup set, or just a title and a type string, as a list entry whose detail holds the
 * type, whose subtitle is a localized date summary and whose icon is picked from the type. Icons
 * are loaded once into static fields, three sizes per type, and getTypeIcon maps a type string
 * plus a size index 0, 1 or 2 to one of them. The backup set constructor builds the summary from
 * the project's backup statistics: the last backup time when one exists, otherwise the creation
 * time read from the set's ID. Every instance gets the largest icon during construction, so a type
 * with no icon makes construction fail.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BackupSetListItem extends ListItem
{
	/**
	 * Each type has a 24, 48 and 100 variant, chosen by size index 0, 1 and 2 in getTypeIcon; the
	 * images are read from the classpath when the class is initialized.
	 */
	private static final Icon bset_File_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_file_24.png"));

	private static final Icon bset_File_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_file_48.png"));

	private static final Icon bset_File_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_file_100.png"));

	private static final Icon bset_IBMNotes_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_IBM_24.png"));

	private static final Icon bset_IBMNotes_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_IBMNotes_48.png"));

	private static final Icon bset_IBMNotes_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_IBMNotes_100.png"));

	/**
	 * The Domino 24 size reuses the Notes 24 image instead of loading its own, while the 48 and
	 * 100 sizes have separate images.
	 */
	private static final Icon bset_IBMDomino_24Icon = bset_IBMNotes_24Icon;

	private static final Icon bset_IBMDomino_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_IBMDomino_48.png"));

	private static final Icon bset_IBMDomino_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_IBMDomino_100.png"));

	private static final Icon bset_MSExchangeMailbox_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeMailbox_24.png"));

	private static final Icon bset_MSExchangeMailbox_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeMailbox_48.png"));

	private static final Icon bset_MSExchangeMailbox_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeMailbox_100.png"));

	private static final Icon bset_MSExchangeServer_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeServer_24.png"));

	private static final Icon bset_MSExchangeServer_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeServer_48.png"));

	private static final Icon bset_MSExchangeServer_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSExchangeServer_100.png"));

	private static final Icon bset_MSHyperV_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSHyper-V_24.png"));

	private static final Icon bset_MSHyperV_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSHyper-V_48.png"));

	private static final Icon bset_MSHyperV_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSHyper-V_100.png"));

	private static final Icon bset_MSSQLServer_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSQLServer_24.png"));

	private static final Icon bset_MSSQLServer_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSQLServer_48.png"));

	private static final Icon bset_MSSQLServer_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSQLServer_100.png"));

	private static final Icon bset_MSSystemState_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSystemState_24.png"));

	private static final Icon bset_MSSystemState_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSystemState_48.png"));

	private static final Icon bset_MSSystemState_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSSystemState_100.png"));

	private static final Icon bset_MSWindowsSystem_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSWindowsSystem_24.png"));

	private static final Icon bset_MSWindowsSystem_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSWindowsSystem_48.png"));

	private static final Icon bset_MSWindowsSystem_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MSWindowsSystem_100.png"));

	private static final Icon bset_MySQL_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MySQL_24.png"));

	private static final Icon bset_MySQL_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MySQL_48.png"));

	private static final Icon bset_MySQL_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_MySQL_100.png"));

	private static final Icon bset_OracleDatabase_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_OracleDatabase_24.png"));

	private static final Icon bset_OracleDatabase_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_OracleDatabase_48.png"));

	private static final Icon bset_OracleDatabase_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_OracleDatabase_100.png"));

	private static final Icon bset_VMware_24Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_VMware_24.png"));

	private static final Icon bset_VMware_48Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_VMware_48.png"));

	private static final Icon bset_VMware_100Icon = new ImageIcon(BackupSetListItem.class.getResource("/images/bset_VMware_100.png"));

	/**
	 * Title is the set name, subtitle the built summary and detail the type string. The item is
	 * assigned only after the chained constructor returns, which is enough because the icon lookup
	 * there reads only the detail, never the item.
	 */
	public BackupSetListItem(BackupSet bSet)
	{
		this(bSet.getName(), buildSummary(bSet), bSet.getType());
		item = bSet;
	}

	/**
	 * Builds an entry with no backup set behind it: the subtitle is empty and the item stays null,
	 * so getBackupSet returns null.
	 */
	public BackupSetListItem(String title, String type)
	{
		this(title, "", type);
	}

	private BackupSetListItem(String title, String subtitle, String type)
	{
		// A String third argument selects ListItem's String-detail constructor, so the type lands
		// in detail, where getSizedIcon and getType read it.
		super(title, subtitle, type);
		// Size index 2 is the 100 variant; a type without icons, such as ShadowProtect Bare Metal,
		// throws here and the entry is never built.
		setIcon(getSizedIcon(2));
	}

	public final BackupSet getBackupSet()
	{
		// The instanceof check also covers the null item of entries built from a title and a type.
		return item instanceof BackupSet ? (BackupSet)item : null;
	}

	/**
	 * Resolves the icon for this entry's type at the given size index, with the same rules and
	 * exceptions as getTypeIcon.
	 */
	public final Icon getSizedIcon(int iconSize)
	{
		return getTypeIcon(getDetail(), iconSize); // the detail holds the backup set type
	}

	/**
	 * Compares the type with fixed strings in order and returns the static icon for size index 0,
	 * 1 or 2; any other index throws a RuntimeException. For example ("MySQL", 1) returns the
	 * MySQL 48 icon, while ("MySQL", 3) throws. Both Exchange mail strings share the mailbox
	 * icons.
	 */
	public static Icon getTypeIcon(String bSetType, int iconSize)
	{
		// equals is called on the literal, so a null type matches no branch and ends in the file
		// fallback at the bottom.
		if ("FILE".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_File_24Icon;
				}
				case 1:
				{
					return bset_File_48Icon;
				}
				case 2:
				{
					return bset_File_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getFileIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Lotus Notes".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_IBMNotes_24Icon;
				}
				case 1:
				{
					return bset_IBMNotes_48Icon;
				}
				case 2:
				{
					return bset_IBMNotes_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getLotusNotesIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Lotus Domino".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_IBMDomino_24Icon;
				}
				case 1:
				{
					return bset_IBMDomino_48Icon;
				}
				case 2:
				{
					return bset_IBMDomino_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getLotusDominoIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Microsoft Exchange Server".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSExchangeServer_24Icon;
				}
				case 1:
				{
					return bset_MSExchangeServer_48Icon;
				}
				case 2:
				{
					return bset_MSExchangeServer_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSExchangeServerIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Microsoft Exchange Mail".equals(bSetType) || "Microsoft Exchange Mail (MAPI)".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSExchangeMailbox_24Icon;
				}
				case 1:
				{
					return bset_MSExchangeMailbox_48Icon;
				}
				case 2:
				{
					return bset_MSExchangeMailbox_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSExchangeMailboxIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Microsoft SQL Server".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSSQLServer_24Icon;
				}
				case 1:
				{
					return bset_MSSQLServer_48Icon;
				}
				case 2:
				{
					return bset_MSSQLServer_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSSQLIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Microsoft Windows Virtualization".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSHyperV_24Icon;
				}
				case 1:
				{
					return bset_MSHyperV_48Icon;
				}
				case 2:
				{
					return bset_MSHyperV_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSVMIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Microsoft Windows System Backup".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSWindowsSystem_24Icon;
				}
				case 1:
				{
					return bset_MSWindowsSystem_48Icon;
				}
				case 2:
				{
					return bset_MSWindowsSystem_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSWindowsSystemIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("MySQL".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MySQL_24Icon;
				}
				case 1:
				{
					return bset_MySQL_48Icon;
				}
				case 2:
				{
					return bset_MySQL_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMySQLIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("Oracle Database Server".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_OracleDatabase_24Icon;
				}
				case 1:
				{
					return bset_OracleDatabase_48Icon;
				}
				case 2:
				{
					return bset_OracleDatabase_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getOracleDBIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("ShadowProtect Bare Metal".equals(bSetType))
		{
			// This type throws for every size index, including 0, 1 and 2.
			throw new RuntimeException("[BackupSetListItem.getIcon] No icon is difined for backup set type \"ShadowProtect Bare Metal\".");
		}
		else if ("System State".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_MSSystemState_24Icon;
				}
				case 1:
				{
					return bset_MSSystemState_48Icon;
				}
				case 2:
				{
					return bset_MSSystemState_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getMSSystemStateIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else if ("VMware Virtualization".equals(bSetType))
		{
			switch (iconSize)
			{
				case 0:
				{
					return bset_VMware_24Icon;
				}
				case 1:
				{
					return bset_VMware_48Icon;
				}
				case 2:
				{
					return bset_VMware_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getVMwareIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		else
		{ // unknown backup set type falls back to the file icon
			// Same icons and messages as the FILE branch, so an unrecognized type still throws on
			// an unsupported size.
			switch (iconSize)
			{
				case 0:
				{
					return bset_File_24Icon;
				}
				case 1:
				{
					return bset_File_48Icon;
				}
				case 2:
				{
					return bset_File_100Icon;
				}
				default:
				{
					throw new RuntimeException("[BackupSetListItem.getFileIcon] Icon size not supported: " + iconSize);
				}
			}
		}
	}

	/**
	 * Produces the subtitle: a localized label followed by a date written as two-digit day, full
	 * month name, four-digit year, weekday name and 24-hour time, in the locale of the project's
	 * language, or of "en" when there is no project.
	 */
	private static String buildSummary(BackupSet backupSet)
	{
		ProjectInfo project = ProjectHolder.getProjectInfo();
		String language = project != null ? project.getLanguage() : "en";
		Locale locale = LocalizedResources.getLocale(language);

		String lastBackupTime;
		try
		{
			// Any failure while fetching the statistics, including having no project, makes "-"
			// the whole summary.
			lastBackupTime = project.getReportManager().getBackupStatistics("BACKUP_STATISTICS", backupSet.getID());
		}
		catch (Throwable t)
		{
			return "-";
		}
		if ("".equals(lastBackupTime))
		{ // New backup set, no backup yet
		  // backup set ID contains a text representation of a millisecond long value representing the time at which the backup set was created
			long backupSetID;
			backupSetID = Long.parseLong(backupSet.getID());
			// The label here is the NEWLY_CREATED_ON message followed by a space, with no colon,
			// unlike the last-backup form below.
			return UIResources.resources.getMessage("NEWLY_CREATED_ON") + " " + LogUtil.format(new Date(backupSetID), "dd-MMMM-yyyy, EEEE, HH:mm", locale);
		}
		else
		{
			// A non-empty statistics string is parsed as the last backup time and shown after the
			// LAST_BACKUP message and a colon.
			Date lastBackupTimeTmp = BackupDateUtil.parseDateTime(lastBackupTime);
			return UIResources.resources.getMessage("LAST_BACKUP") + ": " + LogUtil.format(lastBackupTimeTmp, "dd-MMMM-yyyy, EEEE, HH:mm", locale);
		}
	}

	/**
	 * Both name getters return the title, which for a set-based entry is the set name taken at
	 * construction; they do not read the set again.
	 */
	public final String getDisplayName()
	{
		return getTitle();
	}

	public final String getName()
	{
		return getTitle();
	}

	/** The backup set type string, held as the detail. */
	public final String getType()
	{
		return getDetail();
	}
}
