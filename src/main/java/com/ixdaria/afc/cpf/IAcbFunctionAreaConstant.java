package com.ixdaria.afc.cpf;

/**
 * Function area constants of the backup client.
 */
public interface IAcbFunctionAreaConstant
{
}
