/*
 * Shows a command as a list entry with a fixed icon and the command's name as title. The subtitle
 * joins the localized working-directory and command labels with the current values and is rebuilt
 * on every call, so edits show.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obx.cxp.cloud.Command;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CommandListItem extends ListItem
{
	private final static Icon item_cmdLineToolIcon = new ImageIcon(CommandListItem.class.getResource("/images/item_cmdLineTool_32.png"));
	
	public CommandListItem(Command cmd)
	{
		super(cmd.getName(), buildDetail(cmd), cmd);
		setIcon(item_cmdLineToolIcon);
	}
	
	public final Command getCommand()
	{
		return (Command)item;
	}
	
	public final String getTitle()
	{
		return getCommand().getName();
	}
	
	public final String getSubtitle()
	{
		return buildDetail(getCommand());
	}
	
	private static String buildDetail(Command command)
	{
		// Example: working directory D and command C give "<WORKING_DIRECTORY text>: D, <COMMAND
		// text>: C".
		return UIResources.resources.getMessage("WORKING_DIRECTORY") + ": " + command.getWorkingDir() + ", " + 
			   UIResources.resources.getMessage("COMMAND") + ": " + command.getCommand();
	}
}
