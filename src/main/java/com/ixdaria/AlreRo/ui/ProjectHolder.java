/*
 * Static holder for the current ProjectInfo, set through setProjectInfo, plus helpers that read
 * edition constants from ProjectInfo.getConstant.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public final class ProjectHolder
{
    private static ProjectInfo projectInfo = null;
    
    public static ProjectInfo getProjectInfo()
    {
        return projectInfo;
    }
    
    public static void setProjectInfo(ProjectInfo pi)
    {
        projectInfo = pi;
    }
    
    public static Edition getProjectConstants()
    {
        return ProjectInfo.getConstant();
    }

    public static String getProjectName()
    {
        return ProjectInfo.getConstant().getLocalizedName();
    }
    
    /**
     * Null or empty names come back unchanged; otherwise the product code and a dot are put in
     * front, so "main" becomes "<productCode>.main".
     */
    public static String qualifyName(String name)
    {
        if(name == null || "".equals(name))
        {
            return name;
        }
        else
        {
            return ProjectInfo.getConstant().getProductCode() + "." + name;
        }
    }
    
    /**
     * Stays false until project info has been set.
     */
    public static boolean isCbpEdition()
    {        
        if(projectInfo != null && projectInfo.isCBP())
        {
            return true;
        }

        return false;
    }
}
