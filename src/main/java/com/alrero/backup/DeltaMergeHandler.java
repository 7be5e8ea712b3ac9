/*
 * Records a delta-merge usage entry for a backup set, but only when the destination cloud type is
 * Local. Any other type fires a warning event, logs it, and returns without scanning. For a local
 * destination it starts an encrypted scan through the shared CloudFileManager. It then sums the
 * counter's copied bytes and adjustment into one size and passes it to ReportManager.addUsage
 * tagged "DELTA_MERGE". Any exception becomes an error event. close cancels the scan through the
 * same file manager.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.FileSizeCounter;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

public final class DeltaMergeHandler
{
	private CloudFileManager fileManager;
	private RemoverLogger eventSource;
	private ReportManager reportManager;
	private String cloudType;
	private static ObcRes messages = ProjectInfo.getResource();

    public DeltaMergeHandler(ReportManager reportManager, CloudFileManager fileManager, String cloudType)
    {
        this.fileManager = fileManager;
        this.eventSource = fileManager.getEventSource();
        this.reportManager = reportManager;
        this.cloudType = cloudType;
    }

    public final void submitDeltaMerge(BackupSet backupSet, AbstractDestination dstSetting)
    {
        try
        {
	      	// The match is on the exact enum name "Local"; a null or differently cased cloudType
	      	// takes the warning path.
	      	if (!CloudType.Local.name().equals(cloudType)) 
	      	{      		
	      		String msg = messages.getMessage("DELTA_MERGE_DEST_NOT_LOCAL", dstSetting.getName());
	      		eventSource.fireWarnEvent(msg);
	      		eventSource.logWarning(msg);
	      		return;
	      	}
			FileSizeCounter backupStats = fileManager.startEncryptedScan();
			// Example: 1000 bytes copied with an adjustment of -50 records a size of 950.
			long currentFileSize = backupStats.bytesCopied + backupStats.adjustment;
			
			reportManager.addUsage(backupSet.getID(),
								   backupSet.getName(),
								   backupSet.getType(),
								   BackupDateUtil.currentDateTimeString(),
								   dstSetting.getId() + "",
								   dstSetting.getName(),
								   cloudType,
			                       currentFileSize,
			                       0,
			                       "DELTA_MERGE");
		}
        catch (Exception e)
        {
            // Only an error event is fired here; unlike the warning path above, nothing goes to
            // logWarning.
            String msg = messages.getMessage("DELTA_MERGE_DEST_FAILED", dstSetting.getId(), e.getMessage());
            eventSource.fireErrorEvent(msg);
        }
    }
    
    public final void close()
    {
    	fileManager.cancelEncryptedScan();
    }

}
