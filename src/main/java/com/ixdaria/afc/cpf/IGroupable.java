package com.ixdaria.afc.cpf;

/**
 * Marks the settings objects that can be members of a group (users, administrators, policies, privileges).
 */
public interface IGroupable
{
}
