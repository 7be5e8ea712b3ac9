/*
 * Keeps the current file lists, single files, names and a root completion flag for seven slots
 * (source, target, log, tag, root, child, data), each set as a group by one setter and read back
 * by separate getters. Every accessor is synchronized on the instance, so a setter's assignments
 * land together as far as other accessors see. Reading a slot's file and its name still takes two
 * calls, and another setter may run between them. Every field stays null until its setter runs,
 * and the class extends LineReader through that class's package-private byte constructor.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;

public final class BackupFileCache extends LineReader
{
    /**
     * The list slots hold the very list the caller passed, not a copy, so later changes the caller
     * makes to it show through the getters.
     */
    private volatile ArrayList<BackupFileLocal> sourceFiles = null;
    private volatile ArrayList<BackupFileLocal> targetFiles = null;
    private volatile ArrayList<BackupFileLocal> logFiles = null;
    private volatile ArrayList<BackupFileLocal> tagFiles = null;

    private volatile BackupFileLocal rootFile = null;
    private volatile BackupFileLocal childFile = null;
    private volatile BackupFileLocal dataFile = null;

    private volatile String sourceName = null;
    private volatile String targetName = null;
    private volatile String logName = null;
    private volatile String tagName = null;

    private volatile String rootName = null;
    private volatile String childName = null;
    private volatile String dataName = null;

    /**
     * Boxed so that null can mean no root has been set yet, as distinct from false.
     */
    private volatile Boolean rootFlag = null;

    public BackupFileCache()
    {
        // LineReader's no-argument constructor is private, so a subclass has to go through the
        // package-private byte overload; the byte value itself is not used.
        super((byte) 0);
    }

    public synchronized final ArrayList<BackupFileLocal> getSourceFiles()
    {
        return sourceFiles;
    }

    public synchronized final String getSourceName()
    {
        return sourceName;
    }

    public synchronized final void setSource(ArrayList<BackupFileLocal> theFileList, String theName)
    {
        sourceFiles = theFileList;
        sourceName = theName;
    }

    public synchronized final ArrayList<BackupFileLocal> getTargetFiles()
    {
        return targetFiles;
    }

    public synchronized final String getTargetName()
    {
        return targetName;
    }

    public synchronized final void setTarget(ArrayList<BackupFileLocal> theFileList, String theName)
    {
        targetFiles = theFileList;
        targetName = theName;
    }

    public synchronized final ArrayList<BackupFileLocal> getLogFiles()
    {
        return logFiles;
    }

    public synchronized final String getLogName()
    {
        return logName;
    }

    public synchronized final void setLog(ArrayList<BackupFileLocal> theFileList, String theName)
    {
        logFiles = theFileList;
        logName = theName;
    }

    public synchronized final ArrayList<BackupFileLocal> getTagFiles()
    {
        return tagFiles;
    }

    public synchronized final String getTagName()
    {
        return tagName;
    }

    public synchronized final void setTag(ArrayList<BackupFileLocal> theFileList, String theName)
    {
        tagFiles = theFileList;
        tagName = theName;
    }

    public synchronized final BackupFileLocal getRootFile()
    {
        return rootFile;
    }

    public synchronized final String getRootName()
    {
        return rootName;
    }

    public synchronized final Boolean getRootFlag()
    {
        return rootFlag;
    }

    /**
     * Replaces all three root values together; passing null for isComplete makes getRootFlag
     * report null again.
     */
    public synchronized final void setRoot(BackupFileLocal theFile, String theName, Boolean isComplete)
    {
        rootFile = theFile;
        rootName = theName;
        rootFlag = isComplete;
    }

    public synchronized final BackupFileLocal getChildFile()
    {
        return childFile;
    }

    public synchronized final String getChildName()
    {
        return childName;
    }

    public synchronized final void setChild(BackupFileLocal theFile, String theName)
    {
        childFile = theFile;
        childName = theName;
    }

    public synchronized final BackupFileLocal getDataFile()
    {
        return dataFile;
    }

    public synchronized final String getDataName()
    {
        return dataName;
    }

    public synchronized final void setData(BackupFileLocal theFile, String theName)
    {
        dataFile = theFile;
        dataName = theName;
    }
}
