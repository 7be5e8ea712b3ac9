/*
 * Adapts the backup log panel to restore logs: log times are listed, and entries are read through
 * RestoreJobLogger for the current project. refreshDestinations does nothing, and the selected
 * destination id is always empty. The log reader is null until createLogLoader receives a
 * non-empty restore set id, a non-empty destination id and a loaded project.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupLogLoader;
import com.alrero.backup.RestoreJobLogger;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class JRestoreLogPanel extends JBackupLogPanel
{
    private RestoreJobLogger logReader = null;

    private JRestoreLogPanel(ComponentController parentPanel, Color sectionColor)
    {
        super(parentPanel, sectionColor);

        hideDestinationControls(false);
    }

    public JRestoreLogPanel(ComponentController parentPanel, Color sectionColor, String restoreSetId, String destinationId, String logTime)
    {
        this(parentPanel, sectionColor);

        final String restoreDestination = "";
        // The restore destination is always empty here; the base class receives it together with
        // the set id, destination id and log time.
        restoreSelection(restoreSetId, destinationId, restoreDestination, logTime);
    }

    protected final void refreshDestinations(String selectedItem)
    {

    }

    protected final BackupLogLoader getLogLoader()
    {
        return logReader;
    }

    protected final int queryLogs(ArrayList logs, int startOffset, int maxNumberOfResults, String filter)
    {

        // Passes an empty string as the fourth argument and returns the logger's count; this
        // relies on createLogLoader having set logReader.
        return logReader.countEntries(logs, startOffset, maxNumberOfResults, "", filter);
    }

    protected final List listLogTimestamps(String selectedItem)
    {
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        // Returns null, not an empty list, when nothing is selected or no project is loaded.
        if (selectedItem == null || "".equals(selectedItem) || projectInfo == null)
        {
            return null;
        }

        List logTimestamps = RestoreJobLogger.listLogs(selectedItem, projectInfo);
        return logTimestamps;
    }

    protected final void createLogLoader(String restoreSetId, String destinationId)
    {
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        if (restoreSetId == null || "".equals(restoreSetId) || destinationId == null || "".equals(destinationId) || projectInfo == null)
        {
            logReader = null;
            return;
        }

        logReader = new RestoreJobLogger(restoreSetId, destinationId, projectInfo);
    }

    protected final String getSelectedDestinationId()
    {
        return "";
    }
}
