/*
 * Runs a restore from a cloud destination on top of RestoreJob, overriding the hooks that build
 * the download tree, create one restorer per downloaded file set, and expand chosen entries into
 * the files to restore. The constructors chain down to the one taking every option, which hands
 * its arguments on to RestoreJob. The restorer chosen depends on the restore set's type string
 * and, for system state, on the target path as well.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.CloudFileSet;
import com.ixdaria.obc.core.rset.file.CloudFileSetOutput;
import com.ixdaria.obc.core.rset.file.CloudFileSetTree;
import com.ixdaria.obc.core.rset.file.CloudFileSetView;
import com.ixdaria.obc.core.rset.file.CloudHyperVFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.MailRestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.TarRestoreFileSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class CloudRestoreCmd
        extends RestoreJob {
    public CloudRestoreCmd(RestoreSet restoreSet, String listFileName, RestoreLocation restoreLocation, ControllerOptions opt, EventDispatcher eventDispatcher, AbstractDestination dest)
            throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll,
            MSExchangeExpt.ExchangeVersionMismatch,
            MSExchangeExpt.ExchangeVersionNotSupportExpt,
            VSSDatabaseExpt.ModuleNotInstalled,
            VSSDatabaseExpt.UnableToLoadLibrary {
        // Leaves the user profile null.
        this(restoreSet, listFileName, restoreLocation, null, opt, eventDispatcher, dest);
    }

    public CloudRestoreCmd(RestoreSet restoreSet, String listFileName, RestoreLocation restoreLocation, SimpleUserProfile sup, ControllerOptions opt, EventDispatcher eventDispatcher, AbstractDestination dest)
            throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll,
            MSExchangeExpt.ExchangeVersionMismatch,
            MSExchangeExpt.ExchangeVersionNotSupportExpt,
            VSSDatabaseExpt.ModuleNotInstalled,
            VSSDatabaseExpt.UnableToLoadLibrary {
        // Defaults to non-USB mode, with all three confirm options set to NOT_DEFINED_OPTIONTYPE.
        this(restoreSet, listFileName, restoreLocation, sup, false, NOT_DEFINED_OPTIONTYPE, NOT_DEFINED_OPTIONTYPE, NOT_DEFINED_OPTIONTYPE, opt, eventDispatcher, dest);
    }

    public CloudRestoreCmd(RestoreSet restoreSet, String listFileName, RestoreLocation restoreLocation, SimpleUserProfile sup, boolean isUSBBackupMode,
                           ConfirmOption recursive, ConfirmOption onlyRollBack, ConfirmOption reRegister, ControllerOptions opt,
                           EventDispatcher eventDispatcher, AbstractDestination dest)
            throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt,
            VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary {
        super(restoreSet, listFileName, restoreLocation, sup, isUSBBackupMode, recursive, onlyRollBack, reRegister, opt, eventDispatcher);
    }

    protected final DownloadFileSetTree createDownloadFileSetTree() {
    	CloudRestoreCmd crCmd = this;
        // The tree name must stay equal to the one getTreeName returns.
        return new CloudFileSetTree(crCmd.restoreContext, "CloudSetTree");
    }

    protected RestoreFileSet createFileRestorer(DownloadFileSet downloadFileSet, File targetFileSetRestorePath, String md5, BlockDB encDbLarge, BlockDB encDbSmall) {
        String type = restoreContext.restoreSet.getType();

        // the restorer depends on the kind of backup set being restored
        CloudFileSet fileSet;
        // The checks run in order, so a MAPI set always gets the mail restorer, and the
        // system-state test, which also looks at the target path, runs before the Hyper-V one. The
        // mail and tar restorers are wrapped in a CloudFileSetView and a CloudFileSetOutput; only
        // the Hyper-V and default restorers receive encDbLarge and encDbSmall.
        if ("Microsoft Exchange Mail (MAPI)".equals(type)) {
            MailRestoreFileSet mailFileSet = new MailRestoreFileSet(restoreContext, downloadFileSet, targetFileSetRestorePath, md5, mapiManager);
            fileSet = new CloudFileSetView(mailFileSet);
        } else if (SystemStateBackupHandler.isSystemStateBackupFile(type, targetFileSetRestorePath)) {
            TarRestoreFileSet tarRestoreFileSet = new TarRestoreFileSet(restoreContext, downloadFileSet, targetFileSetRestorePath, md5);
            fileSet = new CloudFileSetOutput(tarRestoreFileSet);
        } else if ("Microsoft Windows Virtualization".equals(type)) {
            fileSet = new CloudHyperVFileSet(restoreContext, downloadFileSet, targetFileSetRestorePath, md5, encDbLarge, encDbSmall);
        } else {
            fileSet = new CloudFileSet(restoreContext, downloadFileSet, targetFileSetRestorePath, md5, encDbLarge, encDbSmall);
        }

        return fileSet;
    }

    protected final String getTreeName() {
        // Same name as the tree built by createDownloadFileSetTree.
        return "CloudSetTree";
    }

    /**
     * Recursively replaces each entry with what is listed beneath it until only database-type
     * entries remain, keeping those only if the restore set selects them. Non-database entries
     * never appear in the result themselves, one whose listing is empty adds nothing, and
     * recursion depth follows folder nesting. Example: a folder listing a selected database D and
     * an unselected database E yields only D.
     */
    protected final ArrayList<RestoreFile> expandRestoreFiles(Collection<RestoreFile> files) {
        ArrayList<RestoreFile> results = new ArrayList<>();
        for (RestoreFile f : files) {
            if (MSExchangeBackupManager.isDatabaseType(f.getExtType())) {
                if (restoreContext.restoreSet.isSelected(f)) {
                    results.add(f);
                }
            } else {
                // other entries are expanded into the files listed beneath them
                Collection<RestoreFile> collection = restoreContext.restoreSet.getCloudRestoreListUtil().listFiles(restoreContext.restoreSet, f.getFullPath(), f.getVirtualPath(), "", "");
                results.addAll(expandRestoreFiles(collection));
            }
        }

        return results;
    }
}
