/*
 * Calls doAction over and over on the thread that runs run(), sleeping on a SignalGate between
 * calls, until another thread calls stop(). run() holds runLock for its whole loop. It announces
 * start through startLock, and after a stop request it calls doAction once more, then postStop.
 * stop() first waits for that start announcement. It then sets stopRequested, signals the gate and
 * polls the ended flag every 500 ms. Once the timeout runs out it interrupts the thread, and
 * finally it blocks on runLock until run() has let go of it.
 */
package com.ixdaria.afc.util;

import java.text.MessageFormat;

public abstract class PeriodicAction implements Runnable {
   /**
    * Reads the system property once at class load; a missing property or any value other than
    * true, in any case, turns debug output off.
    */
   private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.PeriodicAction.debug"));
   private Object startLock = new Object();
   private Object stopLock = new Object();
   private Object runLock = new Object();
   private boolean started = false;
   private boolean ended = false;
   private boolean stopRequested = false;
   private SignalGate sleeper = new SignalGate();
   private long period;
   private long stopTimeout;
   private Thread thread;

   /**
    * Runs on the run() thread once per period, plus one final time after a stop request.
    */
   protected abstract void doAction();

   public PeriodicAction(long period) {
      this(period, 10000L);
   }

   private PeriodicAction(long period, long stopTimeout) {
      this.period = period;
      this.stopTimeout = 10000L;
      this.reset();
   }

   public void run() {
      try {
         // Holding runLock for the whole loop is what lets the empty synchronized block in stop()
         // wait for run() to finish.
         synchronized (this.runLock) {
            this.thread = Thread.currentThread();
            if (debug) {
               String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Started", LogUtil.getTimestamp(), this.thread.getName());
               System.out.println(message);
            }

            // Clears the flags and the gate again, so values left by a previous run do not stop
            // this one.
            this.reset();
            if (debug) {
               String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running init() ...", LogUtil.getTimestamp(), this.thread.getName());
               System.out.println(message);
            }

            if (debug) {
               String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running init() ... Completed", LogUtil.getTimestamp(), this.thread.getName());
               System.out.println(message);
            }

            if (debug) {
               String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running preStart() ...", LogUtil.getTimestamp(), this.thread.getName());
               System.out.println(message);
            }

            if (debug) {
               String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running preStart() ... Completed", LogUtil.getTimestamp(), this.thread.getName());
               System.out.println(message);
            }

            // notifyAll wakes a stop() call that is waiting for the start; before this point
            // stop() would find started false.
            synchronized (this.startLock) {
               this.started = true;
               this.startLock.notifyAll();
            }

            while (true) {
               try {
                  while (true) {
                     if (this.period == 60000L) {
                        // A one-minute period sleeps until just past the next minute boundary.
                        long untilMinute;
                        // Rounds the time left in the minute up to the next whole second beyond
                        // it. If now % 60000 is 42300, untilMinute is 17700 and 300 is added,
                        // giving 18000 ms, which wakes 300 ms past the boundary. An exact 18000
                        // would become 19000.
                        long sleepTime = (untilMinute = 60000L - System.currentTimeMillis() % 60000L) + (1000L - untilMinute % 1000L);
                        if (debug) {
                           String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Sleeping for {2}ms ...", LogUtil.getTimestamp(), this.thread.getName(), Long.toString(sleepTime));
                           System.out.println(message);
                        }

                        this.sleeper.await(sleepTime);
                     } else {
                        if (debug) {
                           String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Sleeping for {2}ms ...", LogUtil.getTimestamp(), this.thread.getName(), Long.toString(this.period));
                           System.out.println(message);
                        }

                        this.sleeper.await(this.period);
                     }

                     // The flag is checked only after a sleep, so a stop request ends the loop
                     // without calling doAction inside it; the break leads to the final call
                     // below.
                     if (this.stopRequested) {
                        break;
                     }

                     if (debug) {
                        String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Calling doAction() from weakup ...", LogUtil.getTimestamp(), this.thread.getName());
                        System.out.println(message);
                     }

                     this.doAction();
                  }
               } catch (Throwable t) {
                  String message = MessageFormat.format("{0}[PeriodicAction.run] Unexpected exception within while, Thread=''{1}'' Throwable=''{2}''", LogUtil.getTimestamp(), this.thread.getName(), t.toString());
                  System.out.println(message);
                  t.printStackTrace(System.out);
                  continue;
               }

               if (debug) {
                  String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running the last doAction() ...", LogUtil.getTimestamp(), this.thread.getName());
                  System.out.println(message);
               }

               try {
                  this.doAction();
                  if (debug) {
                     String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running the postStop() ...", LogUtil.getTimestamp(), this.thread.getName());
                     System.out.println(message);
                  }
               } finally {
                  // postStop runs even if the last doAction throws; in that case the throwable
                  // goes to the outer catch, and ended is not set.
                  this.postStop();
               }

               if (debug) {
                  String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Running postStop() ... Completed", LogUtil.getTimestamp(), this.thread.getName());
                  System.out.println(message);
               }

               this.ended = true;
               break;
            }
         }

         if (debug) {
            String message = MessageFormat.format("{0}[PeriodicAction.run] Thread=''{1}'' Ended", LogUtil.getTimestamp(), this.thread.getName());
            System.out.println(message);
         }
      } catch (Throwable t) {
         String message = MessageFormat.format("{0}[PeriodicAction.run] Unexpected exception at the end of run(), Thread=''{1}'' Throwable=''{2}''", LogUtil.getTimestamp(), this.thread.getName(), t.toString());
         System.out.println(message);
         t.printStackTrace(System.out);
      }

   }

   public final void stop() {
      if (debug) {
         String message = MessageFormat.format("{0}[PeriodicAction.stop] Thread=''{1}'' Started", LogUtil.getTimestamp(), this.thread == null ? "Not started" : this.thread.getName());
         System.out.println(message);
      }

      Object stopMonitor;
      // stopLock keeps concurrent stop() calls one at a time; once run() has ended, a later call
      // returns at once.
      synchronized (stopMonitor = this.stopLock) {
         if (this.ended) {
            return;
         }

         Object startMonitor;
         synchronized (startMonitor = this.startLock) {
            // Waits up to 15000 ms for run() to announce its start; wait releases startLock
            // meanwhile. After that the stop goes ahead even if run() never started.
            if (!this.started) {
               try {
                  this.startLock.wait(15000L);
               } catch (InterruptedException e) {
                  InterruptedException interrupted = e;
                  e.printStackTrace();
               }
            }

            this.started = false;
         }

         if (debug) {
            String message = MessageFormat.format("{0}[PeriodicAction.stop] Waiting at most {2}ms for thread=''{1}'' to end ...", LogUtil.getTimestamp(), this.thread == null ? "Not started" : this.thread.getName(), Long.toString(this.stopTimeout));
            System.out.println(message);
         }

         this.stopRequested = true;
         this.sleeper.signal();

         // With stopTimeout at 10000, remaining counts down from 10000 to 0 in 500 ms pauses, 21
         // pauses in all, before going negative and leading to the interrupt.
         for(long remaining = this.stopTimeout; !this.ended; remaining -= 500L) {
            if (remaining < 0L) {
               if (debug) {
                  String message = MessageFormat.format("{0}[PeriodicAction.stop] Thread=''{1}'' doesn't terminate gracefully. Interrupting this thread by calling Thread.interrupt() ....", LogUtil.getTimestamp(), this.thread == null ? "Not started" : this.thread.getName(), Long.toString(this.stopTimeout));
                  System.out.println(message);
               }

               if (this.thread != null) {
                  this.thread.interrupt();
               }
               break;
            }

            (new SignalGate()).await(500L);
         }

         if (debug && !this.ended) {
            String message = MessageFormat.format("{0}[PeriodicAction.stop] Waiting again for thread=''{1}'' to end ...", LogUtil.getTimestamp(), this.thread == null ? "Not started" : this.thread.getName());
            System.out.println(message);
         }

         // Blocks until run() has released its lock.
         Object runMonitor;
         // Returns at once if run() never took runLock; otherwise it waits until run() has left
         // its loop.
         synchronized (runMonitor = this.runLock) {
            ;
         }
      }

      if (debug) {
         String message = MessageFormat.format("{0}[PeriodicAction.stop] Thread=''{1}'' Ended", LogUtil.getTimestamp(), this.thread == null ? "Not started" : this.thread.getName());
         System.out.println(message);
      }

   }

   /**
    * Hook that runs on the run() thread after the final doAction; it does nothing by default.
    */
   protected void postStop() {
   }

   private void reset() {
      this.started = false;
      this.ended = false;
      this.stopRequested = false;
      this.sleeper.reset();
   }
}
