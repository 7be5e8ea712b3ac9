/*
 * Runs as a background task that, every 30 seconds, asks the BlockFile to commit its journal up to
 * the entry before the journal's last sequence. A round is skipped while a commit is already
 * running. stop() sets a flag that the loop checks once per pass, so the thread ends after its
 * current sleep. An interrupt during the sleep ends it at once.
 */
package com.ixdaria.afc.db.bdb2;

public class CommitJournalTicker implements Runnable {
    private static final String propertyName = System.getProperty("com.ixdaria.afc.db.bdb2.CommitJournalTicker"); //$NON-NLS-1$

    private static final boolean debug = "true".equalsIgnoreCase(propertyName); //$NON-NLS-1$

    private BlockFile blockFile;
    /**
     * Volatile so that a stop() called from another thread is seen by the run loop.
     */
    private volatile boolean stopped;

    public CommitJournalTicker(BlockFile blockFile) {
        this.blockFile = blockFile;
        this.stopped = false;
    }

    public final synchronized void stop() {
        this.stopped = true;
    }

    public void run() {
        Thread thd = Thread.currentThread();
        while (!stopped) {
            try {
                // 30 seconds sleep
                Thread.sleep(30 * 1000);
            }
            catch (InterruptedException ex) {
                break;
            }

            if (debug) System.out.println("[CommitJournalTicker.run] Going to commit."); //$NON-NLS-1$

            try {
                if (!blockFile.isCommitting()) {
                    if (debug) System.out.println("[CommitJournalTicker.run] Can commit now."); //$NON-NLS-1$

                    // Example: a lastSeq of 10 gives idx 9. A lastSeq of 0 gives -1, which is
                    // logged and skipped until the next tick.
                    long idx = blockFile.getJournal().getHeader().getLastSeq() - 1;
                    if (idx < 0) {
                        if (debug) System.out
                                .println("[CommitJournalTicker.run] Invalid end sequence # " //$NON-NLS-1$
                                        + blockFile.getJournal().getHeader().getLastSeq());
                        continue;
                    }

                    blockFile.commitFromJournal(idx);
                }
                else
                    if (debug) System.out.println("[CommitJournalTicker.run] Skip commit this time."); //$NON-NLS-1$
            }
            catch (Exception ex) {
                // Errors from a commit are printed, and the loop carries on to the next tick.
                ex.printStackTrace();
            }
        }
    }
}
