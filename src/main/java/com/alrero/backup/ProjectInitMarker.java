/*
 * Empty marker interface, implemented here by ProjectInitializer.
 */
package com.alrero.backup;

public interface ProjectInitMarker {
}
