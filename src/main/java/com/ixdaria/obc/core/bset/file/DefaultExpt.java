package com.ixdaria.obc.core.bset.file;

/**
 * Default exception
 */
public final class DefaultExpt extends QuotaException
{
}
