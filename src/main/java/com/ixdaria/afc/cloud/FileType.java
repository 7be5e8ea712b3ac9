/*
 * Kinds of file system object, with tests for directory and file; UNKNOWN answers false to both.
 */
package com.ixdaria.afc.cloud;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum FileType
{	
    DIRECTORY, FILE, UNKNOWN;
    
    public static FileType fromIndex(int ordinal)
    {
        // Order matters here: 0 is DIRECTORY, 1 is FILE and 2 is UNKNOWN, and any other index
        // throws ArrayIndexOutOfBoundsException.
        return FileType.values()[ordinal];
    }
    
    public final boolean isDirectory()
    {
    	if (DIRECTORY.ordinal() == this.ordinal())
    		return true;
    	else
    		return false;
    }
    
    public final boolean isFile()
    {
    	if (FILE.ordinal() == this.ordinal())
    		return true;
    	else
    		return false;
    }

}
