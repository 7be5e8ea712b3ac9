/*
 * Passes a stop request from the status listener on to the tree's walker, which the worker thread
 * must already have set.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backup.EventAdapter;

final class DecryptFileSetTreeListener extends EventAdapter
{
    private final DecryptFileSetTree owner;

    DecryptFileSetTreeListener(final DecryptFileSetTree owner)
    {
        this.owner = owner;
    }

    public void stopRequested()
    {
        this.owner.getWalker().stop();
    }
}
