/*
 * Turns cloud events into panel messages: a start event shows a localized deleting notice with a
 * shortened identifier, and a finish event carrying a String is reported as a file delete error.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.StringUtil;

final class JBSetDeleteProgressPanel$2 extends CloudEventAdapter
{
	private final JBSetDeleteProgressPanel panel;
	JBSetDeleteProgressPanel$2(final JBSetDeleteProgressPanel outerPanel)
	{
		super();
		panel = outerPanel;
    }

	public final void onStart(FiredEvent e)
	{
		Object obj = e.getData();
		if( obj instanceof String)
		{
			String id = StringUtil.shorten(obj.toString(), 3, 2);
			String message = UIResources.resources.getMessage("DELETING") + " ... " + id;

			panel.showInfo(message);
		}
	}

	public final void onFinish(FiredEvent e)
	{
		Object obj = e.getData();
		if( obj instanceof String)
		{
			// Uses the static resource exposed through getResource and fills the event data into
			// the message.
			String message = JBSetDeleteProgressPanel.getResource().getMessage("DELETE_FILE_ERROR", obj.toString());
			panel.showError(message);
		}
	}
}
