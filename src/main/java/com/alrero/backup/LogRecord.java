/*
 * Holds the text of one log message, which toString returns unchanged to the file writer.
 */
package com.alrero.backup;

import java.util.Calendar;

public final class LogRecord
{
    private String sText;
    
    private LogRecord()
    {      
    }
    
    public LogRecord(String pText)
    {
        sText = pText;
        Calendar.getInstance();
    }           
    
    public final String toString()
    {
        return sText;
    }
}
