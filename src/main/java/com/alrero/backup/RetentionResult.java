/*
 * Retention byte and file counter that ignores every adjustment.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.FileSizeCounter;

public final class RetentionResult extends FileSizeCounter {

    @Override
    public final void addAdjustment(long adjustment) {}

}
