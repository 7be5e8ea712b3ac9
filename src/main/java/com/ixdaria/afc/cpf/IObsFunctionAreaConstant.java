package com.ixdaria.afc.cpf;

/**
 * Function area constants of the backup server.
 */
public interface IObsFunctionAreaConstant
{
}
