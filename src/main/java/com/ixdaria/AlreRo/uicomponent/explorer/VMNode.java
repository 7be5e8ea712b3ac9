/*
 * A virtual machine node whose display name fills both the second and third superclass arguments.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSVMManager$VMNode;

public final class VMNode
extends MSVMManager$VMNode
{
	public VMNode(JMSVMTreeExplorer treeExplorer, String name, String displayName)
	{
		super(name, displayName, displayName, "");
	}
}
