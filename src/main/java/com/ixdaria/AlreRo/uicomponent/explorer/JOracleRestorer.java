/*
 * Builds the restore panel for Oracle database backups on top of JFileRestorer. The constructor
 * swaps the inherited tree for a JOracleTreeRestorer and loads the backup job into it, so the rest
 * of the panel works on that tree. Before a restore runs, startRestore validates the tree
 * selection. checkRestoreSelection and checkTablespaceSelection read the OracleDbRestoreOption
 * held by the restore option to reject unsuitable selections. validateBackedUpFiles requires that
 * option to have a valid config or available databases, and cloud-type options bypass the
 * Oracle-specific selection checks.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.alrero.backup.OracleDbBackupSet;

import java.util.ArrayList;

public class JOracleRestorer extends JFileRestorer
{

    public JOracleRestorer(ComponentController componentcontroller, RestoreOption restoreoption)
        throws Exception
    {
        super(componentcontroller, restoreoption);
        // The type check runs after super(...) has built the panel, so a non-Oracle option fails
        // here with a RuntimeException; the casts to OracleDbRestoreOption in the other methods
        // rely on it.
        Object restoretype = restoreoption.getRestoreType();
        boolean isOracle = restoretype instanceof OracleDbRestoreOption;
        if (!isOracle)
            throw new RuntimeException("[JOracleRestorer] RestoreLocation.Oracle is required.");
        JOracleRestorer _this = this;
        // The inherited tree is removed and the new one takes the centre slot of the folder panel;
        // it receives the backup job only after it is in place.
        jFolderPanel.remove(_this.treeRestorer);
        _this.treeRestorer = new JOracleTreeRestorer(_this.componentController, _this.restoreOption);
        _this.treeRestorer.setBorder(null);
        _this.jFolderPanel.add(_this.treeRestorer, "Center");
        _this.treeRestorer.restoreFromBackupJob(_this.backupJob);
    }

    public final void updateEnabled(boolean isEnable)
    {
        // Controls are enabled only when requested and the option is null or a cloud type; for
        // example updateEnabled(true) with a non-cloud option passes false to the superclass.
        super.updateEnabled((isEnable) && ((restoreOption == null) || (restoreOption.isCloudType())));
    }

    public final void startRestore()
        throws Exception
    {
        // Selection is validated before the superclass restore starts; a failure throws and skips
        // both the restore and the re-enable below.
        treeRestorer.validateSelection();
        super.startRestore();
        updateEnabled(true);
    }

    public final void checkRestoreSelection(RestoreOption restoreOption)
        throws RestoreOptionException
    {
        boolean cloudType = restoreOption.isCloudType();
        if (cloudType)
        {
            // Cloud types use the generic superclass check. Other types are judged only by the
            // excluded-database list of the Oracle option, and an empty list is reported as
            // nothing selected.
            super.checkRestoreSelection(restoreOption);
            return;
        }
        Object type = restoreOption.getRestoreType();
        OracleDbRestoreOption option = (OracleDbRestoreOption) type;
        if (option.getExcludedDatabases().isEmpty())
            throw new RestoreOptionException(UIResources.resources.getMessage("NO_FILES_WERE_SELECTED_TO_RESTORE"));
    }

    public final void checkTablespaceSelection(RestoreOption restoreOption)
        throws Exception
    {
        super.checkTablespaceSelection(restoreOption);
        boolean cloudType = restoreOption.isCloudType();
        if (cloudType)
            return;
        Object type = restoreOption.getRestoreType();
        OracleDbRestoreOption option = (OracleDbRestoreOption) type;
        ArrayList includedTablespaces = new ArrayList();
        ArrayList excludedTablespaces = new ArrayList();
        // collectSelected fills both lists. File-type restores are rejected when the included list
        // has any entry, while db-type restores are rejected on the first excluded tablespace,
        // which is named in the message.
        option.collectSelected(includedTablespaces, excludedTablespaces);
        boolean fileType = restoreOption.isFileType();
        if (fileType)
        {
            if (includedTablespaces.size() > 0)
                throw new RestoreOptionException(UIResources.resources.getMessage("IN_ORIGINAL_RESTORATION", UIResources.resources.getMessage("MUST_SELECT_ALL_TABLESPACES_OF_DB_NODE_MSG")));
        } else
        {
            boolean dbType = restoreOption.isDbType();
            if (dbType)
                if (excludedTablespaces.size() > 0)
                    throw new RestoreOptionException(UIResources.resources.getMessage("IN_ALTERNATE_RESTORATION", UIResources.resources.getMessage("MUST_SELECT_TABLESPACE_MSG", excludedTablespaces.get(0))));
        }
    }

    public final void setRestoreEnabled(boolean isEnabled)
    {
        super.setRestoreEnabled(isEnabled);
        setButtonsEnabled(isEnabled);
    }

    protected final void restoreAndReportError()
    {
        // Runs the superclass step, then a restore; any Throwable from startRestore, validation
        // failures included, is shown as a coloured message instead of propagating.
        super.restoreAndReportError();
        try
        {
            startRestore();
        } catch (Throwable t)
        {
            JMainPanel.showColoredMessage(componentController, sectionColor, 0, t.getMessage());
        }
    }

    protected final void validateBackedUpFiles()
        throws Exception
    {
        // Any exception from fromBackupSet propagates before the Oracle option is inspected.
        OracleDbBackupSet.fromBackupSet(restoreOption.getBackupSet());
        JOracleRestorer _this = this;
        RestoreOption option = _this.restoreOption;
        Object restoreType = option.getRestoreType();
        OracleDbRestoreOption oracleDbRestoreOption = (OracleDbRestoreOption) restoreType;
        // Either a valid config or available databases is enough; only when both are false is the
        // backup reported as insufficient.
        boolean supportAlternate = ((oracleDbRestoreOption.isConfigValid()) || (oracleDbRestoreOption.hasAvailableDatabases()));
        if (!supportAlternate)
            throw new Exception(UIResources.resources.getMessage("BACKED_UP_FILES_NOT_ENOUGH_FOR_ORIGINAL_AND_ALTERNATE_RESTORATION_MSG"));
        else
            return;
    }

}
