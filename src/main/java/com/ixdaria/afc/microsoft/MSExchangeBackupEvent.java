package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

/**
 * Events of an MS Exchange backup or restore.
 */
public class MSExchangeBackupEvent extends VSSDatabaseEvent
{
}
