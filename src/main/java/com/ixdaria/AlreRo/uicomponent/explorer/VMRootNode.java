/*
 * A root node of type ROOT_TYPE. VMTreeNode compares its name to choose between cluster and server
 * children.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSVMManager$Node;

public final class VMRootNode extends MSVMManager$Node
{
	public VMRootNode(JMSVMTreeExplorer treeExplorer, String name) {
		super("", "ROOT_TYPE", name, name);
	}
	
	public String getRootName()
	{
		return this.getName();
	}
}
