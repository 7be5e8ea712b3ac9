/*
 * Icon button that shows the view-log image set for its default, disabled, pressed and rollover
 * states.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaIconButton;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JViewLogButton extends JIxdariaIconButton
{
	/**
	 * All four icons are loaded from the classpath once, when the class initializes, and every
	 * button shares them.
	 */
	protected static final Icon viewLogIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_viewLog.png"));
	protected static final Icon viewLogDisabledIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_viewLog_disabled.png"));
	protected static final Icon viewLogPressedIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_viewLog_pressed.png"));
	protected static final Icon viewLogRolloverIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_viewLog_rollover.png"));

	public JViewLogButton()
	{
		// Only the state setters are guarded here; the icons are loaded earlier, outside this try.
		try
		{
		
		setDefaultStateIcon(viewLogIcon);
		setDisabledStateIcon(viewLogDisabledIcon);
		setPressedStateIcon(viewLogPressedIcon);
		setRolloverStateIcon(viewLogRolloverIcon);
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
