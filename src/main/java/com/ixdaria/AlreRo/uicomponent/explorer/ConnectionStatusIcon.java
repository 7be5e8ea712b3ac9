/*
 * An image icon loaded from a URL that also carries two other icons, one for a not-responding
 * state and one for a disconnected state.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class ConnectionStatusIcon extends ImageIcon
{
	protected Icon disconnectedIcon = null;
	protected Icon notRespondingIcon = null;


	/**
	 * The not-responding icon comes before the disconnected icon in the arguments.
	 */
	public ConnectionStatusIcon(URL url, Icon notRespondingIcon, Icon disconnectedIcon)
	{
		super(url);
		this.notRespondingIcon = notRespondingIcon;
		this.disconnectedIcon = disconnectedIcon;
	}


	public final Icon getDisconnectedIcon()
	{
		return disconnectedIcon;
	}


	public final Icon getNotRespondingIcon()
	{
		return notRespondingIcon;
	}
}
