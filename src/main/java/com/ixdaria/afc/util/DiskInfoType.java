/*
 * Selects which property getDiskInfo reads from the matched volume entry.
 */
package com.ixdaria.afc.util;

enum DiskInfoType
{
	FREE_SPACE, TOTAL_SPACE, DRIVE_TYPE, VOL_NAME;
}
