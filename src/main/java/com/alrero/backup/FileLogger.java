/*
 * Writes logged messages to a file from a background thread. log queues each message, and run
 * waits up to lWriteInterval between passes, rolling the file by size and then appending every
 * queued record. stop and flush signal oInt to start a pass at once. stop then waits for run to
 * leave its loop, and flush holds back new messages until the queue is empty. run must be running
 * on its own thread before stop or flush have a loop to wait on.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger extends AsyncLogger implements Runnable
{
  private File oLogFile;
  private long lRollSizeLimit;
  private int iRollCount;
  private long lWriteInterval;
  private boolean bTerminated;
  private SignalGate oInt = new SignalGate();
  private Object oStopped = new Object();
  private Object oIdle = new Object();
  private Object oRun = new Object();
  private int iErrorCount = 0;
  private boolean bStarted = false;
  private Object oFlush = new Object();
  
  /**
   * Read once at class load. With debug on, run prints progress and dumps a stack trace when it
   * starts.
   */
  private static String sPropDebugEnabled = System.getProperty("com.ixdaria.afc.log.FileLogger.debug");
  private static boolean bDebugEnabled = "true".equalsIgnoreCase(sPropDebugEnabled);
  
  private static String sNoPrintStackTrace = System.getProperty("com.ixdaria.afc.log.FileLogger.NoPrintStackTrace");
  private static boolean bNoPrintStackTrace = "true".equalsIgnoreCase(sNoPrintStackTrace);
  
  // use system specific line separator
  private static final String sLineSeparator = System.getProperty ("line.separator");

  
  public FileLogger(File pLogFile, long plRollSizeLimit, int piRollCount, long plWriteInterval)
  {
    oLogFile = pLogFile;
    lRollSizeLimit = plRollSizeLimit;
    iRollCount = piRollCount;
    lWriteInterval = plWriteInterval;
    bTerminated = false;
  }
  
  public final File getFile()
  {
    return oLogFile;
  }
  
  public void run()
  {
    // oRun is held for the whole run, so a second thread calling run waits until the first one
    // returns.
    synchronized(oRun)
    {      
      if (bDebugEnabled) 
      {
        System.out.println("Starting FileLogger ("+hashCode()+") ThreadName=" + Thread.currentThread().getName() + " ...");
        Thread.dumpStack();
      }
      
      LogRecord oLog = null;
      
      bTerminated = false;
      
      oInt.reset();
      
      // Lets a stop that is waiting on oIdle know that the loop has started.
      synchronized(oIdle) 
      { 
        bStarted = true;  
        oIdle.notifyAll(); 
      }
      
      // A do-while: after stop sets bTerminated and signals, the pass in progress still drains the
      // queue before the loop ends.
      do
      {
        if (bDebugEnabled) System.out.println("Inside while loop thread "+Thread.currentThread().getName());
        try
        {
          oInt.await(lWriteInterval);
          // A record left in oLog by a failed pass is retried before a new one is taken.
          if (oLog == null) oLog = nextRecord();
          if (oLog != null)
          {
            this.rollLogFile();

            // make sure directory exists before open the file
            if (!oLogFile.exists()) {
              File oParent = oLogFile.getParentFile(); // log dir
              if (oParent != null) {
                FileUtil.makeDirectories(oParent, true);
              }
            }
            FileOutputStream oOutput = new FileOutputStream(oLogFile.toString(), true);
            OutputStreamWriter oOutputWriter = new OutputStreamWriter(oOutput,"UTF8");
            BufferedWriter oWriter = new BufferedWriter(oOutputWriter, 32*1024);
                        
            try
            {
              while (oLog!=null)
              {
                oWriter.write(oLog.toString());
                oWriter.write(sLineSeparator);
                oLog = nextRecord();
              }
            }
            finally
            {
              oWriter.close();
            }
            iErrorCount = 0;
            oLog=null;
          }
        }
        catch(Exception e)
        {
          if (bNoPrintStackTrace) 
          {
            clearQueue();
          }
          else
          {
            iErrorCount++;
            // Prints a stack trace only on every 16th consecutive failure (16, 32, ...). The count
            // resets to 0 after a pass that succeeds.
            if ((iErrorCount & 0xF) == 0)
            {
              e.printStackTrace(System.err);
            }            
          }
        }
      }
      while(!bTerminated);
      
      synchronized(oStopped)
      {
        if (bDebugEnabled) System.out.println("Notifying oStopped...");
        oStopped.notifyAll();  
      }
    }
  }
  
  public final void stop()
  {
    if (bDebugEnabled) System.out.println("Stopping FileLogger ("+hashCode()+") ...");
    
    if (bTerminated) return;
    
    // stop holds oStopped before it signals, so run cannot notify oStopped until the wait below
    // releases the lock, and the notification cannot be missed.
    synchronized(oStopped)
    {
      synchronized(oIdle)
      {
        if (!bStarted)
        {
          try
          {
            // Waits at most 15 s for run to start. If it never starts, stop returns without
            // waiting on oStopped.
            oIdle.wait(15000); // wait 15 secs
          }
          catch(InterruptedException e) {}
          if (!bStarted) return;
        }

        // Cleared so that a later flush breaks out of its loop.
        bStarted = false;
      }
      
      bTerminated=true;
      
      if (bDebugEnabled) System.out.println("lWriteInterval = " + lWriteInterval + ", bTerminated is set to "+bTerminated+", interrupting idle...");

      oInt.signal();
                          
      try
      {
        oStopped.wait();
      }
      catch(InterruptedException e)
      {
        System.err.println(e.getMessage());
      }
    }
    
    if (bDebugEnabled) System.out.println("FileLogger ("+hashCode()+") stopped! ");
  }
  
  private void rollLogFile()
    throws IOException
  {
    // A negative limit turns rolling off. A limit of 0 rolls on every pass, since a file length is
    // never below 0.
    if (lRollSizeLimit < 0) return;
    if (oLogFile.length() < lRollSizeLimit)
      return;
    String sLogFilePath = oLogFile.getPath();
    // Shifts the numbered files up, highest first. With iRollCount 3, .3 becomes .4, then .2
    // becomes .3, then .1 becomes .2. After that the live file becomes .1 and a new empty file is
    // created.
    for (int i = iRollCount; i > 0; --i)
    {
      File oCur = new File(sLogFilePath + "." + new Integer(i).toString());
      File oOne = new File(sLogFilePath + "." + new Integer(i + 1).toString());
      if (oCur.exists())
      {
        if (oOne.exists())
        {
          oOne.delete();
        }
        oCur.renameTo(oOne);
      }
    }
    File oLog1 = new File(sLogFilePath + ".1");
    oLogFile.renameTo(oLog1);
    oLogFile = new File(sLogFilePath);
    oLogFile.createNewFile();

    if (bDebugEnabled) System.out.println("new log file created");
  }
  
  @Override
  public final void log(String pLogMessage)
  {      
    // Sharing oFlush with flush keeps new messages out while a flush is draining, so the queue can
    // only shrink during that time.
    synchronized(oFlush)
    {
      super.log(pLogMessage);
    }
  }
  
  public final void flush()
  {
    // we are pausing the log operation
    synchronized(oFlush)
    {
      SignalGate oSig = new SignalGate();

      while(pendingCount()>0)
      {
        if (bDebugEnabled) System.out.println("flush logs, remain : "+pendingCount());
        // Without a running loop nothing drains the queue, so waiting here would never end.
        if ((!bStarted)||bTerminated) break;
        oInt.signal(); // interrupt the run
        oInt.reset();          
        oSig.await(100); // wait 100 ms
      }
    }
  }
}
