/*
 * Runnable that closes the Oracle restore option held by a pre-download panel and then reports the
 * result on that panel. On success it shows the completed panel and fires start; on any exception
 * it appends the message to the error label, shows the label and fires finish.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;

public final class OracleRestoreCloseTask
	implements Runnable
{
	public OracleRestoreCloseTask(JRestoreOracleAlternateDBPreDownloadPanel panel)
	{
		this.panel = panel;
	}

	public final void run()
	{
		OracleRestoreCloseTask task = this;
		try
		{
			((OracleDbRestoreOption) task.panel.restoreOption.getRestoreType()).close();

			JRestoreOracleAlternateDBPreDownloadPanel.getCompletedPanel(task.panel).setVisible(true);
			task.panel.eventBroadcaster.fireStart();
			return;
		}
		catch (Exception e)
		{
			// For example, a label "Error" and a message "timed out" become "Error : timed out". A
			// restore type that is not an OracleDbRestoreOption also ends up here through
			// ClassCastException.
			String msg = JRestoreOracleAlternateDBPreDownloadPanel.getErrorLabel(task.panel).getText() + " : " + e.getMessage();
			JRestoreOracleAlternateDBPreDownloadPanel.getErrorLabel(task.panel).setText(msg);
			JRestoreOracleAlternateDBPreDownloadPanel.getErrorLabel(task.panel).setVisible(true);
			task.panel.eventBroadcaster.fireFinish();
			e.printStackTrace();
		}
	}

	private final JRestoreOracleAlternateDBPreDownloadPanel panel;
}
