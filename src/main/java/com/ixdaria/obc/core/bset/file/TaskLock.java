package com.ixdaria.obc.core.bset.file;

/**
 * Monitor a caller waits on until the task given it is cleaned up; the task's cleanup notifies it.
 */
public final class TaskLock
{
}
