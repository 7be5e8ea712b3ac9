package com.alrero.backup;

/**
 * Named logger type for the events of a utility job (space freeing); everything is inherited.
 */
public final class JobLogger extends EventLogger
{
}
