/*
 * An image icon loaded from a URL that also carries separate icons for the running and suspended
 * power states.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class PowerStateIcon extends ImageIcon
{
	protected Icon runningIcon = null;
	protected Icon suspendedIcon = null;


	/**
	 * The running icon comes before the suspended icon in the arguments.
	 */
	public PowerStateIcon(URL url, Icon runningIcon, Icon suspendedIcon)
	{
		super(url);
		this.runningIcon = runningIcon;
		this.suspendedIcon = suspendedIcon;
	}


	public final Icon getRunningIcon()
	{
		return runningIcon;
	}


	public final Icon getSuspendedIcon()
	{
		return suspendedIcon;
	}
}
