/*
 * Loading this class reads the line separator and calls ProjectInfo.getResource, discarding both.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

public final class ProjectInitializer implements ProjectInitMarker {
    static {
        System.getProperty("line.separator");
        ProjectInfo.getResource();
    }
}
