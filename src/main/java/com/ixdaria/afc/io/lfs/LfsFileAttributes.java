package com.ixdaria.afc.io.lfs;

import java.io.File;
import java.io.IOException;

/**
 * Attributes of a file kept in a backend store
 */
public interface LfsFileAttributes
{
    /**
     * commits any uncommited attribute updates to the backend store
     *
     * @throws IOException if the commit fails
     */
    void commit() throws IOException;

    /**
     * get the File pointing at the data file
     * @return the File
     */
    java.io.File getFile();

    /**
     * get the File pointing at the backup of the data file
     * @return the File
     */
    java.io.File getBackupFile();

    /**
     * get the File pointing at temporary copy of the data file
     * @return the File
     */
    java.io.File getTempFile();

    /**
     * get the size attribute
     * @return the attribute value
     */
    long getSize();

    /**
     * get the flags attribute
     * @return the attribute value
     */
    short getFlags();

    /**
     * set the flags attribute
     * @param newFlags the attribute value
     */
    void setFlags(short newFlags);

    /**
     * set the mode attribute
     * @param newMode the attribute value
     */
    void setMode(short newMode);

    /**
     * set the size attribute
     * @param size the attribute value
     */
    void setSize(long size);

    /**
     * test if the file is read-only
     *
     * @return true if file is read-only
     */
    boolean isReadOnly();

    /**
     * set the read-only flag on a file
     * @param yes true means the file is read-only
     */
    void setReadOnly(boolean yes);

    /**
     * get the hidden file state
     *
     * @return true if the file is to be hidden
     */
    boolean isHidden();

    /**
     * set the hidden flag of a file
     *
     * @param yes true if the file is to be hidden
     */
    void setHidden(boolean yes);

    /**
     * test if the file is marked as deleted
     *
     * @return true if file is deleted
     */
    boolean isDeleted();

    /**
     * set the delete flag on a file
     * @param yes true means the file is deleted
     */
    void setDeleted(boolean yes);

    /**
     * set the file creation time
     * @param time the creation time
     */
    void setTime(long time);

    /**
     * get the file creation time
     * @return the creation time
     */
    long getTime();

}
