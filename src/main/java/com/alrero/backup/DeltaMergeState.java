/*
 * Empty type; DeltaMergeJob holds one instance as its state.
 */
package com.alrero.backup;

public final class DeltaMergeState 
{
}
