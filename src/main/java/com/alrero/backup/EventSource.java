/*
 * Marker type with no members; ValueChangedEvent takes one as its event source.
 */
package com.alrero.backup;

public interface EventSource
{
}
