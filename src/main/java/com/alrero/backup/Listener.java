/*
 * Marker interface extending EventListener; it declares no methods of its own.
 */
package com.alrero.backup;

import java.util.EventListener;

public interface Listener
extends EventListener
{
}
