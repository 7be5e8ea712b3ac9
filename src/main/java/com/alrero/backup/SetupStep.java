package com.alrero.backup;

/**
 * The step of the setup progress. 
 */
public enum SetupStep
{
    /**
     * None marks that no setup step has been reached yet.
     */
    None,
    Create_BackupSet,
    General_Setting,
    Leave_BackupSource,
    Temp_Dir,
    Start_Backup;

}
