/*
 * A server node created from a name alone.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

public final class VMServerNode
extends MSVMManager.ServerNode
{
	public VMServerNode(JMSVMTreeExplorer treeExplorer, String name)
	{
		super(name);
	}
}
