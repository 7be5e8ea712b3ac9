package com.alrero.backup;

/**
 * A command sent to the server as a JSON request; AbstractCmd holds the common part.
 */
public interface ServerCommand
{
}
