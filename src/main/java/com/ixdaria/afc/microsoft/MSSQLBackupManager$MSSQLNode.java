/*
 * Instance, system-database-folder and database nodes whose names hold PathCodec-encoded segments,
 * decoded back to text for display.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.alrero.backup.PathCodec;

public class MSSQLBackupManager$MSSQLNode extends IVSSBasic$ComponentNode
{
	public MSSQLBackupManager$MSSQLNode(String type, String sInstanceName, String sInstanceValue, String sSelectionPath)
	{
		super(type, sInstanceName, sInstanceValue, sSelectionPath);
	}

	@Override
	public String getDisplayName()
	{
		// Only the file-name part of name is decoded here, while getDisplayPath decodes the whole
		// name.
		String str = FileUtil.getFileName(this.name);
		return new String(PathCodec.decode(str));
	}

	@Override
	public String getDisplayPath()
	{
		return new String(PathCodec.decode(this.name));
	}
}
