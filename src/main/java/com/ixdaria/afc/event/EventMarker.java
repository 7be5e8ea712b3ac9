/*
 * Declares an empty final class with no members or behaviour.
 */
package com.ixdaria.afc.event;

public final class EventMarker
{
}
