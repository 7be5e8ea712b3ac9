package com.alrero.backup;

/**
 * Named logger type for remover events; everything is inherited.
 */
public final class RemoverLogger extends EventLogger
{
}
