/*
 * Exposes MAPINodes.MAPINode as a final class here, passing each constructor argument straight
 * through.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;

public final class MapiFileNode extends MAPINodes.MAPINode
{
    public MapiFileNode(String pName, String pPath, String pEntryId, boolean pDir, String pType)
    {
        super(pName, pPath, pEntryId, pDir, pType);
    }
}
