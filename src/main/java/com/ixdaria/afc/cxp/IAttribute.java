package com.ixdaria.afc.cxp;

/**
 * Marks a setting attribute, which carries priority and inheritance rules of a key.
 */
public interface IAttribute
{
}
