/*
 * Forwards log events from a backup set delete job to the owning progress panel, and acts only
 * when the event data is a String. The end event also clears the panel's task and asks the panel
 * for the next destination, which chains the jobs one after another.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.event.FiredEvent;
import com.alrero.backup.LogEventAdapter;

final class JBSetDeleteProgressPanel$1 extends LogEventAdapter
{
	private final JBSetDeleteProgressPanel panel;
	JBSetDeleteProgressPanel$1(final JBSetDeleteProgressPanel outerPanel)
	{
		super();
		panel = outerPanel;
    }

	public final void onError(FiredEvent e)
	{
		Object obj = e.getData();
		if( obj instanceof String)
		{
			panel.showError((String)obj);
		}
	}

	public final void onProgress2(FiredEvent e)
	{
		Object obj = e.getData();
		if ( obj instanceof String )
		{
			panel.showInfo((String) obj);
		}
	}

	public final void onEnd(FiredEvent e)
	{
		Object obj = e.getData();
		if ( obj instanceof String )
		{
			panel.showProgress((String) obj);
		}

		panel.deleteTask = null;
		panel.deleteNextDestination();
	}

	public final void onProgress(FiredEvent e)
	{
		Object obj = e.getData();
		if ( obj instanceof String )
		{
			// This event's text is shown in the error style and also flags the panel, unlike
			// onProgress2, which shows its text as info.
			panel.showError((String) obj);

			panel.setErrorOccurred();
		}
	}
}
