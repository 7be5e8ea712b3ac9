package com.ixdaria.afc.cxp;

/**
 * Shared by the setting classes.
 */
public interface IConstants
{
}
