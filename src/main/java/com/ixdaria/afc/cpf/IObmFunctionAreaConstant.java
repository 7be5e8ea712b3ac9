package com.ixdaria.afc.cpf;

/**
 * Function area constants of the management console.
 */
public interface IObmFunctionAreaConstant
{
}
