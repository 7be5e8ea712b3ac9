package com.alrero.backup;

/**
 *
 * The asynchronous abstract queue-based logger class
 * 
 */

abstract class AsyncLogger  
{
   private Queue oQueue = new LinkedQueue();
   
   /**
    * 
    * next record from queue
    * 
    */
   protected final LogRecord nextRecord()
   {    
     return (LogRecord)oQueue.dequeue();
   }
   
   /**
    * 
    * offer the message to be logged to the queue
    * 
    */
   public void log(String pLogMessage)
   {    
     LogRecord l;
     
     try
     {
       l = new LogRecord(pLogMessage);
       
       oQueue.enqueue(l);
     }
     catch(InterruptedException e)
     {
       e.printStackTrace(System.err);
     }
   }
   
   /**
    * 
    * clear the whole queue
    * 
    */
   protected final void clearQueue()
   {
     oQueue.clear();
   }

   /**
    * 
    * get the number of records in the queue
    * 
    */
   protected final int pendingCount()
   {
     return oQueue.size();
   }
}
