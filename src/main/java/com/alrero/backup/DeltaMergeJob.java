/*
 * Holds a per-job event source, a state object and a size counter. The constructor registers an
 * error listener on the event source and takes its error sink from the CloudFileManager. When an
 * error event fires, the listener reads the event data as an Exception and forwards a localized
 * DELTA_MERGE_ERROR message to that sink.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.FileSizeCounter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

public final class DeltaMergeJob
{
	private static ObcRes messages = ProjectInfo.getResource();
	
	private final DeltaEventSource eventSource = new DeltaEventSource(); //Event source used to pass event to linked listeners
	private DeltaMergeState state = new DeltaMergeState();
	private RemoverLogger listener; //Listener to receive error messages
	private FileSizeCounter stats; // Statistics object handed out by createStats()
	
    public DeltaMergeJob(CorruptFileCleaner queue, BackupSet backupSet, CloudFileManager cloudFileManager, CloudFileIndex cloudFileIndex, String cloudType, AbstractDestination destination)
    {
    	// Field initializers, including errorListener declared further down, run before this
    	// constructor body, so a non-null listener is registered.
    	eventSource.addListener(errorListener);
    	this.listener = cloudFileManager.getEventSource();
    }
	
	/**
	 * Each call replaces the stored counter, so the job keeps only the most recently returned one.
	 */
	public final FileSizeCounter createStats()
	{
		stats = new FileSizeCounter();
		return stats;
	}
	
	public final void resetState()
	{
		DeltaMergeState current = state;
	}

	private DeltaListener errorListener = new DeltaListener()
	{
		public final void onError(FiredEvent evt)
		{
			// The cast expects every error event to carry an Exception; any other data type throws
			// ClassCastException here.
			Exception err = (Exception)evt.getData();
			String errMsg = err.getMessage();
			InterruptibleTask curTask = null;
			if (curTask != null)
				curTask.cancel();
			
			listener.fireErrorEvent(messages.getMessage("DELTA_MERGE_ERROR", err.getMessage()));
		}
	};

}
