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
    CREATE_BACKUP_SET,
    GENERAL_SETTING,
    LEAVE_BACKUP_SOURCE,
    TEMP_DIR,
    START_BACKUP;

}
