/*
 * Keeps the MAPI mail backup manager for one backup set, so other code can fetch it through
 * getManager after createManager has run. createManager frees any earlier instance through reset,
 * then asks the manager class for a new one, interactive only when the run is not scheduled.
 * Native-load and Exchange version errors are rethrown with localized messages. As a file index it
 * lists no paths and applies only to a set equal to its own.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager$ComControl;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.WindowsUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Collection;

/**
 * Holds the MAPI mail backup manager of a backup set.
 */
public final class MAPIMailBackupFileHandler implements BackupFileIndex
{
	private BackupSet backupSet;

	private MAPIExMessageBackupManager manager = null;

	public MAPIMailBackupFileHandler(BackupSet backupSet)
	{
		this.backupSet = backupSet;
	}

	/**
	 * Fails until createManager has succeeded, and fails again after reset has freed the manager.
	 */
	public final MAPIExMessageBackupManager getManager() throws Exception
	{
		if (this.manager == null)
		{
			throw new Exception("No MAPI backup manager created");
		}

		return this.manager;
	}

	public final MAPIExMessageBackupManager createManager(final GeneralEvent ge, MAPIExMessageBackupManager$ComControl messageBox) throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch,
			MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		reset();
		this.manager = createMapiManager(backupSet.getProjectInfo(), backupSet.getApplicationVersion(), ge, !BackupSetCmd.scheduled, messageBox);

		return this.manager;
	}

	public static MAPIExMessageBackupManager createMapiManager(ProjectInfo projectInfo, String version, GeneralEvent ge, boolean interactive, MAPIExMessageBackupManager$ComControl messageBox) throws MSExMessageExpt,
			MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled,
			VSSDatabaseExpt.UnableToLoadLibrary
	{
		try
		{
			String domainName = "";
			String userName = "";
			WindowsUtil windowsUtil;
			// Without project info or a WindowsUtil, the domain and user stay empty strings.
			if (projectInfo != null && (windowsUtil = ProjectInfo.getWindowsUtil()) != null)
			{
				domainName = windowsUtil.getDomainName();
				userName = windowsUtil.getUsername();
			}
			return MAPIExMessageBackupManager.getInstance(domainName, userName, version, ge, interactive, !BackupSetCmd.scheduled, messageBox);
		}
		catch (MSExchangeExpt.ExchangeFailLoadNativeDll e)
		{
			throw new MSExchangeExpt.ExchangeFailLoadNativeDll(ProjectInfo.getResource().getMessage("EXCHANGE_RUN_32_BIT"));
		}
		catch (MSExchangeExpt.ExchangeNotInstalled e)
		{
			throw new MSExchangeExpt.ExchangeNotInstalled(ProjectInfo.getResource().getMessage("BS_MSEXCHANGE_NOT_INSTALLED"));
		}
		catch (MSExchangeExpt.ExchangeVersionMismatch e)
		{
			throw new MSExchangeExpt.ExchangeVersionMismatch(ProjectInfo.getResource().getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
		}
		catch (MSExchangeExpt.ExchangeVersionNotSupportExpt e)
		{
			// An unsupported Exchange version is reported as a version mismatch whose message
			// includes the version the manager class reports.
			String exchangeVersion = MAPIExMessageBackupManager.getVersion();
			throw new MSExchangeExpt.ExchangeVersionMismatch(ProjectInfo.getResource().getMessage("BS_MSEXCHANGE_VERSION_NOT_SUPPORTED", exchangeVersion));
		}
	}

	// No paths are listed for MAPI mail
	@Override
	public final Collection<String> listPaths(String parentPath)
	{
		// Returns null, not an empty collection, for any parent path.
		return null;
	}

	@Override
	public final void reset()
	{
		if (this.manager != null)
		{
			try
			{
				// freeInstance takes no argument. The field is cleared only when freeInstance
				// returns normally, so a failed free leaves the old manager in place and only
				// prints the stack trace.
				MAPIExMessageBackupManager.freeInstance();
				this.manager = null;
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	@Override
	public final boolean isApplicable(BackupSet set)
	{
		return this.backupSet.equals(set);
	}
}
