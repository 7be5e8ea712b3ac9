package com.ixdaria.afc.cxp;

/**
 * Marks a setting key, the node of the hierarchical settings tree.
 */
public interface IKey
{
}
