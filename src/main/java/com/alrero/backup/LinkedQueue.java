/*
 * Unbounded FIFO queue over a linked list, with every method synchronized on the instance. Enqueue
 * never blocks, and dequeue returns null instead of waiting when empty.
 */
package com.alrero.backup;

import java.util.LinkedList;

public final class LinkedQueue
	implements Queue {

	private LinkedList items = new LinkedList();

	public final synchronized boolean isEmpty() {
		if (items.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized void enqueue(Object o) {
		items.add(o);
	}

	public final synchronized Object dequeue() {
		if (!isEmpty()) {
			Object o = items.removeFirst();
			return o;
		} else {
			return null;
		}
	}

	public final synchronized void clear() {
		items.clear();
	}

	public final synchronized int size() {
		return items.size();
	}

}
