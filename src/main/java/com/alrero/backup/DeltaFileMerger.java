/*
 * Merges a chain of delta files into one by linking a DeltaFileReader per file to the reader of
 * the file before it and starting the merge from the last one; merged units go to the subclass
 * through emitUnit. run wraps process with start, error and complete events on the progress
 * source, and a listener on that source sets the cancel flag that process and the readers check
 * through isCancelled.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import lombok.SneakyThrows;

public abstract class DeltaFileMerger
implements Closeable, Runnable
{
  private DeltaEventSource progress;
  private DeltaFileReader reader ;
  private ArrayList files;
  private ArrayList streams;

  /**
   * Set by the cancel listener; once true, process and the readers stop with
   * DeltaInterruptedException.
   */
  boolean cancelled = false; 
  private DeltaListener cancelListener = new DeltaListener()
  {
    @Override
    public final void doInterruptedByUser()
    {
      cancelled = true;
    }
  };
  
  public abstract void emitUnit(DeltaUnit unit) throws IOException;

  public DeltaFileMerger(DeltaEventSource progress, ArrayList files, ArrayList streams)
  {
    this.progress = progress;
    this.files = files;
    this.streams = streams;
  }

  public void run()
  {
    this.progress.fireStart("");
    try
    {
      process();
    }
    catch(Exception e)
    {
      if ( TRACE ) {
        e.printStackTrace();
      }
      this.progress.fireError(e);
    }
    this.progress.fireComplete("");
  }

  @SneakyThrows
  public final void process()
  {
    progress.addListener(cancelListener);
    // Every stream stored here is closed in the finally block, including ones supplied through
    // streams.
    BufferedRandomAccessFile[] ins = new BufferedRandomAccessFile[files.size()];

    try
    {
      DeltaFileReader[] readers = new DeltaFileReader[ins.length];
      DeltaFileReader prevReader = null;

      for( int i = 0; i < ins.length; i++ )
      {
        if (cancelled) {
          throw new DeltaInterruptedException("");
        }
        File f = (File)files.get(i);
        if(TRACE)System.out.println("[DelteFileMerger.process] DeltaFile" + (i) + "="+f.getAbsolutePath());
        // When streams is given it must hold one BufferedRandomAccessFile per file in the same
        // order; files still supply the names.
        if( streams != null )
        {
          ins[i] = (BufferedRandomAccessFile)streams.get(i);
        }
        else
        {
          ins[i] = new BufferedRandomAccessFile(f, "r", 12, 33554432, 20, 0, true, 0);
        }

        // every DeltaFileReader reads its USE data from the reader of the file before it
        readers[i] = new DeltaFileReader(this, ins[i], f, prevReader);
        prevReader = readers[i];
      }
      // files must not be empty: with no readers, prevReader stays null and merge cannot start.
      reader = prevReader;
      reader.merge();
    }
    catch( DeltaException de )
    {
      throw new DeltaException("[DeltaFileMerger.process] Error=" + de.getMessage(), de );      
    }
    catch( IOException e )
    {
      if ( TRACE ) {
        e.printStackTrace();
      }

      // This one IOException is passed on unchanged; every other one is wrapped in DeltaException.
      if( "NotInGZipFormat".equals(e.getMessage()) )
      {
        throw e;
      }
      throw new DeltaException("[DeltaFileMerger.process] IOException=" + e.getMessage(), e );
    }
    finally
    {
      try
      {
        for( int i = 0; i < ins.length; i++ )
        {
          if( ins[i] != null )
          {
            ins[i].close();
          }
        }
      }
      catch( Exception e )
      {
        if ( TRACE ) {
          e.printStackTrace();
        }

        IOException ioe = new IOException("[DeltaFileMerger.process] Fail to close file");
        ioe.initCause(e);
        throw ioe;
      }
      finally
      {
        // The listener is removed even if closing a stream fails.
        progress.removeListener(cancelListener);
      }
    }
  }

  public final boolean isCancelled()
  {
    return cancelled;
  }

}
