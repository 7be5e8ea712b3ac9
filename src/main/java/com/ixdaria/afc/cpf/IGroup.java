package com.ixdaria.afc.cpf;

/**
 * Marks the settings objects that group other objects by their IDs.
 */
public interface IGroup
{
}
