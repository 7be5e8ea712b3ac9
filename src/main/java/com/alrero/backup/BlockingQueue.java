/*
 * Bounded FIFO queue shared by producer and consumer threads, with every operation synchronized on
 * the instance. Enqueue always appends first and then blocks until the new item sits within the
 * first capacity positions, while dequeue removes the head and wakes those waiters. When the debug
 * system property is set, each enqueue and dequeue appends a line to a debug file.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public final class BlockingQueue
	implements Queue {

	private LinkedList items = new LinkedList();
	private int capacity;
	private boolean stopped = false;
	private OutputStream out;

	public BlockingQueue(int capacity) {
		this.capacity = capacity;
		// In debug mode the log file is deleted at construction so that each queue starts a fresh
		// log; any failure is ignored.
		if (debug) {
			try {
				(new File("com.ixdaria.afc.adt.Queue.debug")).delete();
			} catch (Exception e) {
			}
		}
	}

	private final synchronized boolean isFull() {
		if (items.size() >= capacity) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized boolean isEmpty() {
		if (items.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized void enqueue(Object o)
		throws InterruptedException {
		enqueue(o, -1);
	}

	private synchronized void enqueue(Object o, long timeout)
		throws InterruptedException {

		if (debug) {
			try {
				Thread thread = Thread.currentThread();
				String s = LogUtil.getLogPrefix()
					+ thread.getName() + thread.hashCode() + "[Queue.enqueue] ";
				out = new FileOutputStream(
					new File("com.ixdaria.afc.adt.Queue.debug"), true);
				try {
					out.write(s.getBytes());
					out.write(o.toString().getBytes());
					out.write(Environment.dir.getBytes());
				} finally {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
		// The item is appended even when the queue is full, so the list can temporarily hold more
		// than capacity items.
		if (!isFull()) {
			items.add(o);
		} else if (timeout == -1) {
			// infinite waiting
			items.add(o);
			// Waits until the item's last position falls within capacity; e.g. capacity 2 with
			// [a,b] plus c gives index 2 > 1, and after one dequeue c is at index 1 and the call
			// returns.
			while (items.lastIndexOf(o) > (capacity - 1)) {
				wait();
			}
		} else {
			// time bound waiting
			items.add(o);
			long deadline = System.currentTimeMillis() + timeout;
			long duration;
			while (items.lastIndexOf(o) > (capacity - 1)) {
				duration = deadline - System.currentTimeMillis();
				// Remaining time is recomputed from the fixed deadline after each wakeup; once it
				// reaches zero, the item is withdrawn and the caller gets an InterruptedException.
				if (duration <= 0) {
					items.remove(o);
					throw new InterruptedException("Enqueue timeout!");
				}
				wait(duration);
			}
		}
		// Wakes the other threads waiting in enqueue so they recheck their positions.
		notifyAll();
	}

	public final synchronized Object dequeue() {

		if (!isEmpty()) {
			Object o = items.removeFirst();
			// Removing the head moves every waiting item one position forward, so blocked
			// enqueuers must recheck.
			notifyAll();

			if (debug) {
				try {
					Thread thread = Thread.currentThread();
					String s = LogUtil.getLogPrefix()
						+ thread.getName() + thread.hashCode() + "[Queue.dequeue] ";
					out = new FileOutputStream(
						new File("com.ixdaria.afc.adt.Queue.debug"), true);
					try {
						out.write(s.getBytes());
						out.write(o.toString().getBytes());
						out.write(Environment.dir.getBytes());
					} finally {
						out.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
			return o;
		} else {
			// An empty queue yields null immediately rather than blocking.
			return null;
		}
	}

	/**
	 * Draining through dequeue notifies waiters on each removal.
	 */
	public final synchronized void clear() {
		while (!isEmpty()) {
			dequeue();
		}
	}

	public final synchronized int size() {
		return items.size();
	}
}
