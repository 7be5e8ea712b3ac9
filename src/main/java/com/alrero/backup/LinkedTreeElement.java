package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Ordering and equality both come from compareTo, so subclasses must make compareTo consistent
 * with the keys used for lookup.
 */
public abstract class LinkedTreeElement implements Comparable {

	private Keyed key;
	private Keyed lastKey;
	LinkedTreeElement parent;
	private Collection children;
	private boolean flagged;

	/**
	 * Creates an alternative search item for this element, so that an
	 * occurrence of the element can be found by a binary search over the
	 * ordered storage set.
	 *
	 * @return a LinkedTreeElement object used as the search item.
	 */
	public abstract LinkedTreeElement findAlternate();

	public LinkedTreeElement() {
		// A default element has null keys, so adding it to a LinkedTree makes it the root.
		this(null, null, null, new ArrayList(), false);
	}

	public LinkedTreeElement(Keyed lastKey,
							 Keyed key,
							 LinkedTreeElement parent,
							 Collection linkedList,
							 boolean flagged) {
		this.lastKey = lastKey;
		this.key = key;
		this.parent = parent;
		this.children = linkedList;
		this.flagged = flagged;
	}

	public final Keyed getLastKey() {
		return lastKey;
	}

	public final void setLastKey(Keyed key) {
		lastKey = key;
	}

	public final Keyed getKey() {
		return key;
	}

	public final LinkedTreeElement getParent() {
		return parent;
	}

	public final void setParent(LinkedTreeElement parent) {
		this.parent = parent;
	}

	public final Collection getChildren() {
		return children;
	}

	public final void setChildren(final Collection children) {
		this.children = children;
	}

	public final void setFlagged(final boolean isMaverick) {
		flagged = isMaverick;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	/*
	 * Equality is defined as o1.compareTo(o2) == 0.
	 */
	@Override
	public boolean equals(Object o) {
		boolean r = false;
		if (this.compareTo(o) == 0) {
			r = true;
		}
		return r;
	}
}
