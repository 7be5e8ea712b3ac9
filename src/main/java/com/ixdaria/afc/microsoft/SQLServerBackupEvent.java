package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

/**
 * Events of an MS SQL Server backup or restore.
 */
public class SQLServerBackupEvent extends VSSDatabaseEvent
{
}
