/*
 * Declares an index that lists child paths under a parent path, can be reset, and reports whether
 * it applies to a backup set.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Collection;

public interface BackupFileIndex
{
    public Collection<String> listPaths( String parentPath );

    public void reset();

    public boolean isApplicable( BackupSet backupSet );
}
