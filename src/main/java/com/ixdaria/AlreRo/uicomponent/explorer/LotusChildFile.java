/*
 * Creates a LotusFile entry with no size, joining its name to the remote root with a backslash and
 * marking directories by a "$DIR" type.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.lotus.LotusFile;

public final class LotusChildFile extends LotusFile
{
    public LotusChildFile(String pName, String pRemote, LotusFile pLotusFile, boolean pIsDir, boolean pIsLink)
    {
        super(pName, pIsDir ? "$DIR" : "", "", 0L, pRemote + "\\" + pName, null, pLotusFile, pIsLink);
    }
}
