/*
 * A file node of type "F"; both superclass path arguments receive the same file path.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

public final class VMFileNode
extends MSVMManager.VMFileNode
{
	public VMFileNode(JMSVMTreeExplorer treeExplorer, String name, String filePath, boolean isDir)
	{
		super(name, "F", filePath, filePath);
	}
}
