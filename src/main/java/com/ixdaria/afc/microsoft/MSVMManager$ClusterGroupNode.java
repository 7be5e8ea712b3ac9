/*
 * Tree node for a cluster group, built as a VM node with no component XML.
 */
package com.ixdaria.afc.microsoft;

public class MSVMManager$ClusterGroupNode extends MSVMManager$VMNode
{
	public MSVMManager$ClusterGroupNode(String parentPath, String name, String displayName)
	{
		super(parentPath, name, displayName, "");
	}
}
