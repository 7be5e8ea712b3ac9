/*
 * Relays notifications about one backup set to the listeners kept by GeneralEvent, and can carry a
 * destination ID for callers to read back. Nearly every fire method follows one pattern. It locks
 * the inherited listeners collection, prints a trace line to standard output when the debug system
 * property is set, builds a FiredEvent from this source and obj, and calls one DetailedListener
 * callback on every listener in list order, passing the event to most of them. Some methods call
 * no callback. The GeneralEvent overrides near the end route generic log levels into these
 * methods. fireLogInfoEvent alone keeps state, the last message and a repeat counter, which it
 * uses to thin out runs of identical INFO messages.
 */
package com.ixdaria.afc.event;

import com.ixdaria.afc.util.LogUtil;

import java.text.MessageFormat;
import java.util.LinkedList;

/**
 * Fires errors, warnings, log, backup and other events of a backup set to the registered listeners.
 *
 */
public class BackupSetEvent extends GeneralEvent {
    /**
     * Read once, when the class is initialized. It is null when the JVM started without this
     * property, and later System.setProperty calls do not change it.
     */
    private static String debugProperty = System.getProperty("com.ixdaria.afc.event.BackupSetEvent.debug");
    /**
     * True only when the property text is true in any letter case. equalsIgnoreCase returns false
     * for a null argument, so an unset property turns tracing off. Being static final, the switch
     * is fixed for the life of the class, and every traced fire method tests it before formatting
     * anything.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    /**
     * Text of the last INFO message that fireLogInfoEvent passed on, compared with equals against
     * the next message's toString. It is read and written only while the listeners monitor is
     * held, so it always stays paired with repeatCount, even under concurrent callers.
     */
    private String lastMessage = "";
    /**
     * Number of identical messages in a row that fireLogInfoEvent has swallowed since it last
     * forwarded one. It is zeroed whenever a message gets through, so it stays between 0 and 128
     * and cannot overflow.
     */
    private int repeatCount = 0;
    
    /**
     * Stays null when the no-argument constructor is used; within this class only getDestinationID
     * reads it.
     */
    private String destinationId = null;
    
    public BackupSetEvent() {
        super();
    }
    
    /**
     * This constructor is to provide a destination ID for BackupSetEvent
     * 
     * @param pDestinationId
     */
    public BackupSetEvent(String pDestinationId) {
        // Chaining to the no-argument constructor runs the same GeneralEvent set-up as a plain
        // instance before the ID is stored. A null argument leaves the object in the same state as
        // that constructor.
        this();
        
        destinationId = pDestinationId;
    }
    
    /**
     * This method is to provide the destination ID for this BackupSetEvent
     * 
     * @return the destination ID, or null if none was given
     */
    public String getDestinationID() {
        return destinationId;
    }
    
    /**
     * fire a DEBUG level event
     * 
     * @param obj data object
     */
    public void fireLogDebugEvent(Object obj) {
        // Unlike most fire methods here, no trace line is printed, even with debug output on. The
        // listeners monitor is held across every callback, so a listener that blocks also stalls
        // every other fire call on this object from other threads.
        synchronized (listeners) {
            // One event object is built per call, and that same instance is handed to every
            // listener in turn.
            FiredEvent evt = new FiredEvent(this, obj);
            // The double cast gets past the generic type check at compile time only. At run time
            // the collection must really be a LinkedList, and each element is cast to
            // DetailedListener as the loop reaches it. A foreign element therefore throws
            // ClassCastException after the listeners before it have already been notified.
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // Debug data reaches listeners through logEvent; no other method in this class
                // uses that callback.
                listener.logEvent(evt);
            }
        }
    }    
    
    /**
     * fire a hidden INFO level event
     * 
     * @param obj data object
     */
    public void fireLogHideInfoEvent(Object obj) {
        // Hidden INFO messages go to onStart. They skip both the trace line and the repeat filter
        // of fireLogInfoEvent, so every call reaches every listener.
        synchronized (listeners) {
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onStart(evt);
            }
        }
    }
    
    /**
     * fire a INFO level event
     * 
     * @param obj data object
     */
    public void fireLogInfoEvent(Object obj) {
        // Passing false keeps the repeat filter on, so a message identical to the one before it is
        // usually dropped.
        fireLogInfoEvent(obj, false);
    }
    
    /**
     * With flushThis true, the message is forwarded regardless of repeats, becomes the new
     * reference text and clears the counter. With false, a run of identical messages is thinned as
     * traced below.
     */
    public void fireLogInfoEvent(Object obj, boolean flushThis) {
        // The listeners monitor also guards lastMessage and repeatCount. The compare, count and
        // reset therefore act as one step even when several threads log at once.
        synchronized (listeners) {
            // The trace is printed before the repeat check. With debug on, every call shows up in
            // standard output, including calls that listeners never see.
            if (debugEnabled) {
                // MessageFormat fills {0} to {3} from the array, and each doubled quote prints as
                // one literal quote. For example, prefix P, thread main, object text saved and two
                // listeners give: P [BackupSetEvent.fireLogInfoEvent] TotalListeners='2'
                // Thread='main' obj='saved'. The String array is passed as the varargs Object
                // array itself.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                // Trace output is written straight to standard output rather than through a
                // logger, and it is written while the lock is still held.
                System.out.println(debugMessage);
            }

            // toString is called whether or not tracing is on, so a null obj throws
            // NullPointerException here. Repeats are judged on this text alone, so two different
            // objects with equal strings count as the same message.
            String message = obj.toString();

            // a repeated message is only passed on once every 128 times
            if (!flushThis && (lastMessage.equals(message))) {
                // Reached only for a repeat when no flush was asked for. The counter records how
                // many copies have been skipped since the last forwarded one.
                repeatCount++;

                // The mask 0x7F keeps the low seven bits, which are zero only at multiples of 128.
                // Trace: the first A is forwarded. The next 127 A calls raise the count from 1 to
                // 127 and return. The 128th repeat makes it 128, the mask gives 0, and that call
                // falls through. So of 129 identical calls, the 1st and the 129th reach listeners.
                if ((repeatCount & 0x7F) > 0) {
                    // Returning leaves lastMessage unchanged, so later calls keep comparing
                    // against the same text until a different message arrives.
                    return;
                }
            }

            // Reached for a new text, a flush, or every 128th repeat. Zeroing here is what keeps
            // the counter within 0 to 128.
            repeatCount = 0;
            // Stored before the listeners run, and only for forwarded messages. A nested
            // fireLogInfoEvent from inside a callback on this thread re-enters the reentrant
            // monitor and is compared with this text.
            lastMessage = message;

            FiredEvent evt = new FiredEvent(this, obj);
            // Forwarded INFO text reaches listeners through onLog, the same callback that
            // fireRetryLogInfoEvent uses.
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onLog(evt);
            }
        }
    }
    
    /**
     * fire a INFO level event from AFC when destination retry
     * 
     * @param obj data object
     */
    public void fireRetryLogInfoEvent(Object obj) {
        // Shares onLog with fireLogInfoEvent but skips the repeat filter and leaves lastMessage
        // and repeatCount untouched. Retry messages are therefore never thinned and do not break
        // up a run of repeated INFO messages.
        synchronized (listeners) {
            if (debugEnabled) {
                // The bracketed tag is the method name, which is how trace lines from different
                // fire methods are told apart. obj.toString here throws on a null obj only when
                // tracing is on.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireRetryLogInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // If a listener throws, the loop stops and the exception propagates to the caller.
                // Listeners later in the list miss the event, and the monitor is released as the
                // block exits.
                listener.onLog(evt);
            }
        }
    }
    
    /**
     * fire a WARNING level event
     * 
     * @param obj data object
     */
    public void fireLogWarnEvent(Object obj) {
        // Warnings are delivered through onSkip. fireWarnEvent routes here too, so both entry
        // points look the same to a listener.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onSkip(evt);
            }
        }
    }
    
    /**
     * fire a ERROR level event
     * 
     * @param obj data object
     */
    public void fireLogErrorEvent(Object obj) {
        // Errors go out through onComplete. fireErrorEvent and fireSystemErrorEvent both land
        // here, so all three entry points produce identical callbacks.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onComplete(evt);
            }
        }
    }
    
    /**
     * fire a servers INFO level event
     * 
     * @param obj data object
     */
    public void fireLogServerInfoEvent(Object obj) {
        // In this method obj is dereferenced only by the trace branch's toString, so a null obj
        // raises NullPointerException only when tracing is on.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogServerInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * fire a servers WARNING level event
     * 
     * @param obj data object
     */
    public void fireLogServerWarnEvent(Object obj) {
        // Takes the same listeners monitor as the delivering methods. Even this call waits while
        // another thread is inside a listener callback.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogServerWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * fire a servers ERROR level event
     * 
     * @param obj data object
     */
    public void fireLogServerErrorEvent(Object obj) {
        // With tracing on and no listeners registered, the line reads like P
        // [BackupSetEvent.fireLogServerErrorEvent] TotalListeners='0' Thread='worker' obj='text'.
        // The count is read inside the lock, so it matches the list at that moment.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogServerErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * fire a error interrupted by system event
     * 
     * @param obj data object
     */
    public void fireInterruptedBySystemEvent(Object obj) {
        // System interruptions reach listeners through onPause, which receives the event carrying
        // obj.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedBySystemEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onPause(evt);
            }
        }
    }
    
    /**
     * fire a error interrupted by user event event
     * 
     * @param obj data object
     */
    public void fireInterruptedByUserEvent(Object obj) {
        // Listeners are told through onFinished, which takes no argument, so nothing about obj
        // reaches them. obj still has to be non-null when tracing is on.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedByUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onFinished();
            }
        }
    }
    
    /**
     * fire a error interrupted by running event
     * 
     * @param obj data object
     */
    public void fireInterruptedByRunning(Object obj) {
        // Interruptions caused by a running job go to onRetry together with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedByRunning] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onRetry(evt);
            }
        }
    }
    
    /**
     * fire a error interrupted by quota event
     * 
     * @param obj data object
     */
    public void fireInterruptedByQuotaEvent(Object obj) {
        // Quota interruptions go to onResume with the event. fireQuotaExceededEvent uses onAbort
        // instead, with no argument.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedByQuotaEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onResume(evt);
            }
        }
    }
    
    /**
     * schedule job interrupted
     * 
     * @param obj data object
     */
    public void fireInterruptedBySchedulerEvent(Object obj) {
        // Scheduler interruptions call onReset, which takes no argument, so listeners get no data
        // from obj.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedBySchedulerEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onReset();
            }
        }
    }
    
    /**
     * No more request event
     * 
     * @param obj
     */
    public void fireNoMoreRequestEvent(Object obj) {
        // The no-more-request signal is delivered as a bare onEnd call; obj appears only in the
        // trace line.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireNoMoreRequestEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onEnd();
            }
        }
    }
    
    /**
     * Quota exceeded event
     * 
     * @param obj
     */
    public void fireQuotaExceededEvent(Object obj) {
        // Delivered as onAbort with no argument, so a listener cannot tell from the callback which
        // quota or amount obj described.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireQuotaExceededEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onAbort();
            }
        }
    }
    
    /**
     * fire a completed event
     * 
     * @param obj data object
     */
    public void fireCompletedEvent(Object obj) {
        // Completion is reported through onProgress with the event, so a listener handling that
        // callback receives the completion data along with whatever else is routed there.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireCompletedEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onProgress(evt);
            }
        }
    }
    
    /**
     * show main window status
     * 
     * @param obj data object
     */
    public void fireShowMainWindowStatus(Object obj) {
        // Like the other status methods below, this one holds the listeners monitor for its whole
        // body, so it is serialized with every delivering fire call.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireShowMainWindowStatus] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * show local current status
     * 
     * @param obj data object
     */
    public void fireShowLocalCurrentStatus(Object obj) {
        // Tracing here needs obj to be non-null, because toString is called on it to fill the obj
        // field of the line.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireShowLocalCurrentStatus] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * show local total status
     * 
     * @param obj data object
     */
    public void fireShowLocalTotalStatusEvent(Object obj) {
        // The trace line counts listeners with size() on the locked collection, so the count
        // cannot change while the line is being built.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireShowLocalTotalStatusEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * show local percent status
     * 
     * @param obj data object
     */
    public void fireShowLocalPercentStatusEvent(Object obj) {
        // The percent value travels only inside obj. This method applies no range check or
        // conversion to it before tracing.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireShowLocalPercentStatusEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * start snapshot event 
     * 
     * @param obj data object
     */
    public void fireStartSnapShotEvent(Object obj) {
        // Snapshot start calls onBegin, which takes no argument; obj shows up only in the trace.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStartSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onBegin();
            }
        }
    }
    
    /**
     * finish snapshot event 
     * 
     * @param obj data object
     */
    public void fireFinishSnapShotEvent(Object obj) {
        // Snapshot finish calls onIdle, also with no argument, so start and finish reach listeners
        // without any snapshot data.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireFinishSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onIdle();
            }
        }
    }
    
    /**
     * delete snapshot event 
     * 
     * @param obj data object
     */
    public void fireDeleteSnapShotEvent(Object obj) {
        // Snapshot deletion is delivered as onWarning with the event, so the listener receives
        // obj.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireDeleteSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onWarning(evt);
            }
        }
    }
    
    /**
     * vol error event 
     * 
     * @param obj data object
     */
    public void fireVolErrorEvent(Object obj) {
        // Volume errors go to onFileSkipped with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireVolErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onFileSkipped(evt);
            }
        }
    }
    
    /**
     * complete error event
     * 
     * @param obj data object
     */
    public void fireLogCompleteErrorEvent(Object obj) {
        // obj is touched here only by the trace branch, so with tracing off any value, including
        // null, passes through this method.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogCompleteErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * fs error event
     * 
     * @param obj data object
     */
    public void fireFSErrorEvent(Object obj) {
        // File-system errors go to onFileDone with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireFSErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onFileDone(evt);
            }
        }
    }
    
    /**
     * retry snapshot event
     * 
     * @param obj data object
     */
    public void fireRetrySnapShotEvent(Object obj) {
        // Snapshot retries are reported through onFileError with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireRetrySnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onFileError(evt);
            }
        }
    }
    
    /**
     * set total backup size event
     * 
     * @param obj data object
     */
    public void fireSetTotalSizeEvent(Object obj) {
        // Size values arrive boxed in obj as any Object. Only its toString is used, and only when
        // tracing.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalSizeEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set total uploaded size event
     * 
     * @param obj data object
     */
    public void fireSetTotalUploadSizeEvent(Object obj) {
        // Holding the monitor here means this call cannot interleave with an INFO message being
        // filtered or delivered on another thread.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalUploadSizeEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set current backup filename event
     * 
     * @param obj data object
     */
    public void fireSetCurrentFilenameEvent(Object obj) {
        // With tracing on, the file name appears inside obj='...' exactly as toString renders it;
        // quotes inside the name are printed as they are.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetCurrentFilenameEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * start backup event
     * 
     * @param obj data object
     */
    public void fireStartBackupEvent(Object obj) {
        // Backup start is delivered as onStop with no argument; obj reaches only the trace.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStartBackupEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onStop();
            }
        }
    }
    
    /**
     * set total number of files on current backup set
     * 
     * @param obj data object
     */
    public void fireSetTotalNoProcessEvent(Object obj) {
        // The total count comes as a plain Object. Nothing here checks its type, so any value is
        // accepted.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalNoProcessEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set current number of files on current backup set
     * 
     * @param obj data object
     */
    public void fireSetCurrentFileNoEvent(Object obj) {
        // Each call formats a fresh trace string when tracing is on, so frequent per-file calls
        // cost a MessageFormat pass each while tracing is enabled.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetCurrentFileNoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * complete warning event
     * 
     * @param obj data object
     */
    public void fireLogCompleteWarnEvent(Object obj) {
        // Like the other non-delivering methods, this one needs a non-null obj only when
        // debugEnabled is true.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogCompleteWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * log backup event
     * 
     * @param obj data object
     */
    public void fireLogBackupEvent(Object obj) {
        // Backup log entries go to onUpdate with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogBackupEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onUpdate(evt);
            }
        }
    }
    
    /**
     * log upload event
     * 
     * @param obj data object
     */
    public void fireLogUploadEvent(Object obj) {
        // Upload log entries go to onCheck with the event. fireSystemInfoEvent routes here as
        // well.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogUploadEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onCheck(evt);
            }
        }
    }
    
    /**
     * log delta event
     * 
     * @param obj data object
     */
    public void fireLogDeltaEvent(Object obj) {
        // Delta log entries go to onVerify with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogDeltaEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onVerify(evt);
            }
        }
    }
    
    /**
     * set total percentage event
     * 
     * @param obj data object
     */
    public void fireSetTotalPercentEvent(Object obj) {
        // Total percentage goes to onRepair with the event. Percent values in obj are passed on
        // untouched.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalPercentEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onRepair(evt);
            }
        }
    }
    
    /**
     * set total delta percentage event
     * 
     * @param obj data object
     */
    public void fireSetTotalDeltaPercentEvent(Object obj) {
        // The trace line is the only place this method reads obj, so a null obj is harmless while
        // tracing is off.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalDeltaPercentEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set estimated time left info event
     * 
     * @param obj data object
     */
    public void fireSetEstimatedTimeLeftInfoEvent(Object obj) {
        // Estimated time left is delivered as onDelete with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetEstimatedTimeLeftInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onDelete(evt);
            }
        }
    }
    
    /**
     * set uploaded bytes information event
     * 
     * @param obj data object
     */
    public void fireSetUploadedInfoEvent(Object obj) {
        // Uploaded byte information goes to onCreate with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetUploadedInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onCreate(evt);
            }
        }
    }
    
    /**
     * set transfer rate event
     * 
     * @param obj data object
     */
    public void fireSetTransferRateEvent(Object obj) {
        // Transfer rate updates go to onRename with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTransferRateEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onRename(evt);
            }
        }
    }
    
    /**
     * show backup dialog event
     * 
     * @param obj data object
     */
    public void fireSetBackupDialogEvent(Object obj) {
        // Waits on the listeners monitor like every fire method, so a call made from a listener
        // callback on the same thread re-enters instead of deadlocking.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetBackupDialogEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * product log event
     * 
     * @param obj data object
     */
    public void fireProductLogEvent(Object obj) {
        // With tracing on, the product log text is printed inside obj='...' in the trace format
        // shown for fireLogInfoEvent, tagged with this method's name.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireProductLogEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * start logging file event
     * 
     * @param obj data object
     */
    public void fireLogStartLocalEvent(Object obj) {
        // obj must be non-null when tracing is on; otherwise this method does not use it.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogStartLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * end logging file event
     * 
     * @param obj data object
     */
    public void fireLogEndLocalEvent(Object obj) {
        // Shares the lock with the start-logging method, so calls from different threads are
        // strictly ordered, though nothing here checks that start came first.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogEndLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * log local info event
     * 
     * @param obj data object
     */
    public void fireLogLocalInfoEvent(Object obj) {
        // Local INFO text does not pass through the repeat filter that fireLogInfoEvent applies;
        // each call is traced when debug is on.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogLocalInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * log local warning event
     * 
     * @param obj data object
     */
    public void fireLogLocalWarnEvent(Object obj) {
        // The trace line is built only under debugEnabled, so with tracing off the call costs only
        // the lock and the event allocation.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogLocalWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * log local error event
     * 
     * @param obj data object
     */
    public void fireLogLocalErrorEvent(Object obj) {
        // The thread name in the trace line is the caller's thread, which helps match local errors
        // to the worker that raised them.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogLocalErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * new local file event
     * 
     * @param obj data object
     */
    public void fireNewLocalEvent(Object obj) {
        // No type or null check is applied to obj apart from the trace branch's toString.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireNewLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * update local file event
     * 
     * @param obj data object
     */
    public void fireUpdateLocalEvent(Object obj) {
        // With tracing on, the listener count printed is the size of the locked collection,
        // including listeners that are not DetailedListener instances.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireUpdateLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * delete local file event
     * 
     * @param obj data object
     */
    public void fireDeleteLocalEvent(Object obj) {
        // Lock ordering is the same here as in every method except fireLogAllDestinationInfoEvent:
        // only the listeners monitor is taken.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireDeleteLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * move local file event
     * 
     * @param obj data object
     */
    public void fireMoveLocalEvent(Object obj) {
        // The moved file description is read only through toString in the trace branch.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireMoveLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * update local permission file event
     * 
     * @param obj data object
     */
    public void fireUpdatePermissionLocalEvent(Object obj) {
        // Permission updates need a non-null obj only while tracing is on.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireUpdatePermissionLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * dialog message event
     * 
     * @param obj data object
     */
    public void fireDialogMessageEvent(Object obj) {
        // Dialog message text appears only in the trace line, quoted as obj='...'.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireDialogMessageEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * stop by delete user event
     * 
     * @param obj data object
     */
    public void fireStopByDeleteUserEvent(Object obj) {
        // Stop-by-deleted-user is delivered as onInit with no argument; obj reaches only the
        // trace.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStopByDeleteUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onInit();
            }
        }
    }
    
    /**
     * interrupted by error event
     * 
     * @param obj data object
     */
    public void fireInterruptedByErrorEvent(Object obj) {
        // Error interruptions go to onMove with the event.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedByErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onMove(evt); 
            }

        }
    }
    
    /**
     * copy local file event
     * 
     * @param obj data object
     */
    public void fireCopyLocalEvent(Object obj) {
        // With tracing on, the tag printed is fireCopyLocalEvent, matching this method's name.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireCopyLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * Copy local file event
     * 
     * @param obj data object
     */
    public void fireLogLocalCopyInfoEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // The bracketed tag here is fireCopyLocalEvent, so in trace output this method's
                // lines share a tag with fireCopyLocalEvent.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireCopyLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set total copy percentage event
     * 
     * @param obj data object
     */
    public void fireSetTotalLocalCopyPercentEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // The tag printed is fireSetTotalPercentEvent, so these lines share a tag with
                // that method and with fireSetLocalProcessEvent in trace output.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalPercentEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set local process event
     * 
     * @param obj data object
     */
    public void fireSetLocalProcessEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // The tag printed is fireSetTotalPercentEvent, the same tag used by
                // fireSetTotalLocalCopyPercentEvent and fireSetTotalPercentEvent.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetTotalPercentEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * set copied bytes information event
     * 
     * @param obj data object
     */
    public void fireSetLocalCopiedInfoEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // The tag printed is fireSetUploadedInfoEvent, so the thread and obj fields are
                // what tell these lines apart from that method's in the output.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSetUploadedInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }
    
    /**
     * stop by lock user event
     * 
     * @param obj data object
     */
    public void fireStopByLockUserEvent(Object obj) {
        // Stop-by-locked-user is delivered as onPrepare with no argument.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStopByLockUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onPrepare();
            }
        }
    }
    
    /**
     * stop by server stopped event
     * 
     * @param obj data object
     */
    public void fireStopByServerStoppedEvent(Object obj) {
        // Server-stopped is delivered as onConnect with no argument.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStopByServerStoppedEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onConnect();
            }
        }
    }
    
    /**
     * stop by job interrupted event
     * 
     * @param obj data object
     */
    public void fireStopByJobInterruptedEvent(Object obj) {
        // Job interruption goes to onRestore with the event, so the listener receives obj.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStopByJobInterruptedEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onRestore(evt);
            }
        }
    }
    
    /**
     * stop by user suspended
     * 
     * @param obj data object
     */
    public void fireStopByUserSuspendedEvent(Object obj) {
        // Suspension by the user is delivered as onDisconnect with no argument.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStopByUserSuspendedEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                                                           new String[] { LogUtil.getLogPrefix(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size())});
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onDisconnect();
            }            
        }
    }
    
    /**
     * skip VMware Independent Disk event
     * 
     * @param obj data object
     */
    public void fireSkipVMwareIndepDiskEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // Same trace format as the other methods. obj must be non-null when tracing is on,
                // since it is dereferenced for the line.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireSkipVMwareIndepDiskEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            // Skipped independent-disk notices go to onUpload with the event.
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                listener.onUpload(evt);
            }
        }
    }
    
    /**
     * update header local file event
     *
     * @param obj data object
     */
    public void fireUpdateHeaderLocalEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                // The array here is passed as the varargs argument just like in the other methods,
                // so placeholder {3} still receives the listener count.
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireUpdateHeaderLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                        new String[]{
                                LogUtil.getLogPrefix(),
                                Thread.currentThread().getName(),
                                obj.toString(),
                                Integer.toString(listeners.size())
                        });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (Object listener : listeners) {
                // no listener callback for this event
            }
        }
    }

    /**
     * fire a DEBUG level event
     * 
     * @param obj data object
     */
    @Override
    public void fireDebugEvent(Object obj) {
        // Debug-level messages go to fireLogInfoEvent, not fireLogDebugEvent. They reach listeners
        // through onLog and are subject to the repeat filter.
        fireLogInfoEvent(obj);
    }
    
    /**
     * fire a INFO level event
     * 
     * @param obj data object
     */
    @Override
    public void fireInfoEvent(Object obj) {
        // Goes through the one-argument form, so the repeat filter applies with flushThis false.
        fireLogInfoEvent(obj);
    }
    
    /**
     * fire a WARNING level event
     * 
     * @param obj data object
     */
    @Override
    public void fireWarnEvent(Object obj) {
        // Delegates to fireLogWarnEvent, so listeners see these as onSkip calls.
        fireLogWarnEvent(obj);
    }
    
    /**
     * fire a ERROR level event
     * 
     * @param obj data object
     */
    @Override
    public void fireErrorEvent(Object obj) {
        // Delegates to fireLogErrorEvent, so listeners see these as onComplete calls.
        fireLogErrorEvent(obj);
    }
    
    /**
     * fire a system logging INFO level event
     * 
     * @param obj data object
     */
    @Override
    public void fireSystemInfoEvent(Object obj) {
        // System INFO messages go to fireLogUploadEvent and reach listeners as onCheck, not onLog,
        // so they bypass the repeat filter.
        fireLogUploadEvent(obj);
    }
    
    /**
     * fire a system logging ERROR level event
     * 
     * @param obj data object
     */
    @Override
    public void fireSystemErrorEvent(Object obj) {
        // Shares fireLogErrorEvent with fireErrorEvent, so system errors and ordinary errors are
        // indistinguishable to listeners.
        fireLogErrorEvent(obj);
    }
    
    /**
     * Logging all destination INFO logging message
     * 
     * @param obj
     */
    public synchronized void fireLogAllDestinationInfoEvent(Object obj) {
        // As a synchronized method, this one takes the monitor on this first and then the
        // listeners monitor. It is the only method here that holds both, so code that locks
        // listeners and then this could deadlock against it.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogAllDestinationInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // All-destination INFO messages go to onDownload with the event.
                listener.onDownload(evt);
            }
        }           
    }
    
    /**
     * Logging all destination Warn logging message
     * 
     * @param obj
     */
    public void fireLogAllDestinationWarnEvent(Object obj) {
        // Unlike the INFO variant, this method takes only the listeners monitor.
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogAllDestinationWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // All-destination warnings go to onSync with the event.
                listener.onSync(evt);
            }
        }          
    }
    
    /**
     * Logging all destination ERROR logging message
     * 
     * @param obj
     */
    public void fireLogAllDestinationErrorEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireLogAllDestinationErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }

            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // All-destination errors go to onLock with the event.
                listener.onLock(evt);
            }
        }   
    }
    
    /**
     * start backup ready event
     * 
     * @param obj data object
     */
    public void fireStartBackupReadyEvent(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireStartBackupReadyEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // Backup-ready is delivered as onClose with no argument, so obj reaches only the
                // trace.
                listener.onClose();
            }
        }           
    }
    
    /**
     * fire a pre-backup error event
     * 
     * @param obj
     */
    public void firePreBackupError(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.firePreBackupError] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // Pre-backup errors go to onOpen with the event.
                listener.onOpen(evt);
            }
        }                  
    }
    
    /**
     * fire an interrupted by IPC event
     * 
     * @param obj
     */
    public void fireInterruptedByIPC(Object obj) {
        synchronized (listeners) {
            if (debugEnabled) {
                String debugMessage = MessageFormat.format("{0} [BackupSetEvent.fireInterruptedByIPC] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
                    new String[] {
                          LogUtil.getLogPrefix(),
                          Thread.currentThread().getName(),
                          obj.toString(),
                          Integer.toString(listeners.size())
                });
                System.out.println(debugMessage);
            }
            
            FiredEvent evt = new FiredEvent(this, obj);
            for (DetailedListener listener : (LinkedList<DetailedListener>) (LinkedList) listeners) {
                // IPC interruptions go to onUnlock with the event.
                listener.onUnlock(evt);
            }
        }                  
    }
}
