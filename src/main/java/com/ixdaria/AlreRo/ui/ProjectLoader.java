/*
 * Loads a named project through a ComponentController, returning its ProjectInfo, and refreshes
 * it.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.obc.core.ProjectInfo;

public interface ProjectLoader
{
    public ProjectInfo loadProject(ComponentController cc, String projectName) throws Exception;

    public void refresh();
}
