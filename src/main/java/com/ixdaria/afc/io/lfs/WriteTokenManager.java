package com.ixdaria.afc.io.lfs;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Counts the write tokens handed out for a LoggedFileSystem and lets one
 * thread freeze the file system until all tokens have been released.
 */
final class WriteTokenManager {
    private DefaultLoggedFileSystem lock;

    private boolean frozen;

    private int tokenCount;

    private HashMap tokenOwners;

    /**
     * Constructor
     * 
     * @param lock
     *            LoggedFileSystem
     */
    WriteTokenManager(DefaultLoggedFileSystem lock) {
        this.lock = lock;
        frozen = false;
        tokenCount = 0;
        tokenOwners = new HashMap();

    }

    /**
     * if lfs is frozen, then it just wait to get the token, when it get it,
     * increment tokenCount ++
     * 
     * @param msg
     *            String
     * @throws LfsException
     *             if interrupted while waiting
     */
    public final void getWriteToken(String msg) throws LfsException {
        synchronized (lock) {
            // All reads and writes of frozen and tokenCount happen under the monitor of the owning
            // file system, so freeze() and unfreeze() see a consistent count.
            try {
                // A loop, not an if: a wakeup from notifyAll or the timeout does not mean the
                // freeze has ended, so the flag is checked again.
                while (frozen) {
                    DefaultLoggedFileSystem
                            .log(Thread.currentThread().getName()
                                    + " Waiting for write token. Number of tokens = "
                                    + tokenCount);

                    // Wait for up to 10 minutes before checking again.
                    lock.wait(600000);
                }
                if (LfsDebug.debugEnabled || LfsDebug.tokenDebugEnabled) {
                    // Owners are keyed by thread name, so a thread taking a second token replaces
                    // its first entry, and a release removes the entry even if that thread still
                    // holds another token.
                    tokenOwners.put(Thread.currentThread().getName(),
                            new TokenHolder(this, System.currentTimeMillis(),
                                    msg));
                    DefaultLoggedFileSystem.log(Thread.currentThread()
                            .getName()
                            + "Write " + msg);
                }
                // The count only goes up once the freeze is off, so a freezing thread never sees
                // it grow while it is frozen.
                tokenCount++;

            }
            catch (InterruptedException e) {
                throw new LfsException(e.getMessage());
            }
        }
    }

    /**
     * deduct the token by 1, notify all other threads by lock
     * 
     * @param msg
     *            String
     */
    public final void releaseWriteToken(String msg) {
        synchronized (lock) {
            // No check against zero: a release without a matching get drives the count negative,
            // and freeze() then treats it as "no tokens held".
            tokenCount--;
            if (LfsDebug.debugEnabled || LfsDebug.tokenDebugEnabled) {
                tokenOwners.remove(Thread.currentThread().getName());
                DefaultLoggedFileSystem.log(Thread.currentThread().getName()
                        + "Release " + msg);

            }
            if (tokenCount > 0) {
                DefaultLoggedFileSystem
                    .log(Thread.currentThread().getName()
                            + " Released write token. Number of tokens = "
                            + tokenCount);
            }
            // Wakes both the freezing thread, which waits for the count to reach zero, and any
            // threads queued for a token.
            lock.notifyAll();
        }
    }

    /**
     * Sets the frozen status and waits until no thread holds a write token.
     * Threads asking for a write token are held until unfreeze() is called.
     */
    public final void freeze() throws LfsException {
        // Wait step in milliseconds; it starts at 10 s and grows by 10 s per round up to 60 s,
        // then drops back to 10 s: 10, 20, ... 60, 10, ...
        long k = 10 * 1000L;
        DefaultLoggedFileSystem.logVerbose("Start freezeing lfs");
        // The count is checked under the lock on every round, after the flag is set, so no writer
        // can obtain a token once the loop ends; it is checked again before each back-off.
        while (true) {
            try {
                synchronized (lock) {
                    // Set on every round, because a back-off calls unfreeze() and clears it.
                    frozen = true;
                    if (tokenCount <= 0)
                        break;

                    DefaultLoggedFileSystem.logVerbose(Thread.currentThread()
                            .getName()
                            + " Freezing lfs. Number of token = "
                            + tokenCount);
             
                    if (tokenCount > 0) {
                        DefaultLoggedFileSystem
                            .logVerbose(Thread.currentThread().getName()
                                + " Waiting to freeze lfs. Number of token = "
                                + tokenCount);
                    }
                    if (LfsDebug.debugEnabled || LfsDebug.tokenDebugEnabled) {
                        Set keys = tokenOwners.keySet();
                        Iterator keyItr = keys.iterator();
                        String owner = null;
                        TokenHolder holder = null;
                        while (keyItr.hasNext()) {
                            owner = (String) keyItr.next();
                            holder = (TokenHolder) tokenOwners.get(owner);
                            DefaultLoggedFileSystem.logVerbose("Threads having tokens = " + owner + ", token obtained at "
                                    + new Date(holder.getTime()) + ", message: " + holder.getMessage());
                        }
                    }

                    // Wait up to k milliseconds for the token holders to
                    // release their tokens.

                    DefaultLoggedFileSystem.logVerbose(Thread.currentThread().getName()
                            + " Freezing LFS for "
                            + (k / 1000)
                            + " seconds");
                    // Releases the monitor, so holders can call releaseWriteToken() and wake this
                    // thread early.
                    lock.wait(k);
               
                    if (k < 60 * 1000L) {
                        k += 10 * 1000L;
                        DefaultLoggedFileSystem.logVerbose(Thread.currentThread().getName()
                                + " Freeze time is increased to "
                                + (k / 1000)
                                + " seconds");
                    }
                    else
                        k = 10 * 1000L;

                    // Holders still have tokens after the wait: give up the freeze for now so new
                    // writers are not starved, then try again after the back-off.
                    if (tokenCount > 0) {
                        // Let the threads waiting for a token go on while the
                        // freeze backs off.
                        unfreeze();
                        
                        // Back off for 10 minutes before trying to freeze
                        // again.
                        
                        long timeout = 10 * 60 * 1000L;
            		    // Absolute deadline, so a wakeup by notifyAll before the 10 minutes are up
            		    // does not cut the back-off short.
            		    timeout += System.currentTimeMillis(); 
            		    long l = 10 * 60 * 1000L;
            		    
            	        // Loops until the deadline has passed; each early wakeup waits only for
            	        // the time still left.
            	        while (l > 0) {
            	            lock.wait(l);
            	            l = timeout - System.currentTimeMillis();
            	        }
           
                        DefaultLoggedFileSystem.logVerbose(Thread.currentThread().getName() 
                                + " After unfreeze, Number of token = " + tokenCount);
                    }
                }
            }
            catch (InterruptedException e) {
                throw new LfsException(e.getMessage());
            }
        }
        DefaultLoggedFileSystem.logVerbose(Thread.currentThread().getName() + " Finished freeze"); 
    }

    /**
     * reset the frozen status to false and notify all other threads
     */
    public final void unfreeze() {
        synchronized (lock) {

            // Does not wait for or change the token count; it only lets threads blocked in
            // getWriteToken() go on.
            frozen = false;
            DefaultLoggedFileSystem.logVerbose(Thread.currentThread().getName()
                    + " Unfreezing lfs. Number of token = "
                    + tokenCount);
            lock.notifyAll();
        }
    }
}
