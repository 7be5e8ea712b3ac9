package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Elements are kept sorted in a BackupFileList and looked up by binary search, so every element
 * must be a LinkedTreeElement and its sort key must not change while stored.
 */
public final class LinkedTree implements Set {

	/**
	 * The tree is kept as an ordered collection of elements together with
	 * the parent/children links among them. An element that cannot yet be
	 * attached to the root is flagged and kept in the collection of flagged
	 * nodes, so that it can be attached later when its parent element becomes
	 * available.
	 */
	private static Comparator comparator = new Comparator() {

		// Anything that is not a LinkedTreeElement sorts before every element, so such a value is
		// never found by a search.
		public final int compare(final Object o1, final Object o2) {
			LinkedTreeElement match1 = null, match2 = null;
			if (o1 instanceof LinkedTreeElement) {
				match1 = (LinkedTreeElement) o1;
			}
			if (o2 instanceof LinkedTreeElement) {
				match2 = (LinkedTreeElement) o2;
			}
			if (match1 == null) {
				return -1;
			} else if (match2 == null) {
				return 1;
			}
			return match1.compareTo(match2);
		}
	};

	private LinkedTreeElement root = null;
	private Collection flaggedNodes;
	private BackupFileList nodes = new BackupFileList(comparator);

	public LinkedTree() {
		this(null);
	}

	private LinkedTree(LinkedTreeElement root) {
		flaggedNodes = new ArrayList();
	}

	public final Collection getFlaggedNodes() {
		return flaggedNodes;
	}

	private boolean isRoot(LinkedTreeElement element) {
		if (element.parent == null && element.equals(root)) {
			return true;
		}
		return false;
	}

	/**
	 * An element with a null key becomes the root and only one is allowed. Any other element is
	 * attached if its chain reaches the root, otherwise it is flagged until its parent arrives. A
	 * duplicate returns false.
	 */
	public final boolean add(final Object o) {

		if (!(o instanceof LinkedTreeElement)) {
			throw new RuntimeException(
					"[LinkedTree.add] Non LinkedTree.Element object, o, not allowed!");
		}

		boolean success = false;
		final LinkedTreeElement element = (LinkedTreeElement) o;

		if (element.getKey() == null) {
			if (root != null) {
				throw new RuntimeException("[LinkedTree.add] Adding another root node a linked tree!");
			}
			root = element;
			root.setParent(null);
			nodes.add(element);
			success = true;
			return success;
		}

		int index = findIndex(element);
		if (index < 0) {
			final boolean attached = canAttach(element, false);
			if (attached) {
				element.setFlagged(false);
			} else {
				element.setFlagged(true);
				flaggedNodes.add(element);
			}
			success = nodes.add(element);

			// Attaching one element may complete the chain for flagged ones, so the flagged list
			// is rescanned from the start after every attach until no flagged element can attach.
			if (success && attached) {
				reparent(element);
				LinkedTreeElement flagged = null, jointed = null;
				if (!flaggedNodes.isEmpty()) {
					Iterator i = flaggedNodes.iterator();
					while (i.hasNext()) {
						flagged = (LinkedTreeElement) i.next();
						jointed = findByKey(flagged);
						if (canAttach(flagged, true)) {
							flagged.setParent(jointed);
							// the stored element becomes attached to its parent
							LinkedTreeElement stored = (LinkedTreeElement) elementAt(findIndex(flagged));
							// The stored copy is taken out and put back around the change so that
							// the sorted order stays valid for later binary searches.
							nodes.remove(stored);
							stored.setFlagged(false);
							stored.setParent(flagged.getParent());
							nodes.add(stored);
							reparent(stored);
							i.remove();
							// The iterator is restarted because the latest attach may let an
							// element that was already passed attach as well.
							i = flaggedNodes.iterator();
						}
					}
				}
			}
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Removing an attached element detaches it from its parent and flags its whole subtree.
	 * Removing the parentless attached element clears the root.
	 */
	public final boolean remove(final Object o) {
		boolean isObject = (o instanceof LinkedTreeElement);
		if (!isObject) {
			return false;
		}
		boolean success = nodes.remove(o);
		if (success) {
			if (((LinkedTreeElement) o).isFlagged()) {
				success = flaggedNodes.remove(o);
				return success;
			} else {
				LinkedTreeElement match = (LinkedTreeElement) o;
				LinkedTreeElement parent = match.getParent();

				success = true;
				// detach the element from its parent
				if (parent == null) {
					root = null;
				} else {
					// The parent is taken out and put back so that its sorted position is
					// recomputed after its children change.
					nodes.remove(parent);
					final BackupFileList list =
						new BackupFileList(parent.getChildren(), comparator);
					Collection siblings = list;
					siblings.remove(match);
					parent.setChildren(siblings);
					nodes.add(parent);
				}
				// the children lose their parent and are flagged together with
				// their descendants
				Collection children = new BackupFileList(match.getChildren(), comparator);
				int length = children.size();
				if (length > 0) {
					for (Iterator i = children.iterator(); i.hasNext(); ) {
						LinkedTreeElement child = (LinkedTreeElement) i.next();
						nodes.remove(child);
						child.parent = null;
						child.setFlagged(true);
						nodes.add(child);
					}
					for (Iterator i = children.iterator(); i.hasNext(); ) {
						collectSubtree((LinkedTreeElement) i.next());
					}
				}
			}
		}
		return success;
	}

	/**
	 * Builds a search item from the element and gives it the element's key as its last key, so the
	 * binary search finds the stored element whose last key matches.
	 */
	private LinkedTreeElement findByKey(final LinkedTreeElement element) {
		LinkedTreeElement jointed = null;
		LinkedTreeElement searchItem = element.findAlternate();
		searchItem.setLastKey(element.getKey());
		int index = nodes.indexOf(searchItem);
		if (index >= 0) {
			LinkedTreeElement object = (LinkedTreeElement) elementAt(index);
			jointed = object;
		}
		return jointed;
	}

	/**
	 * With isParentChecked, the walk starts at the element found by key. Otherwise the first peer
	 * whose last key equals an ancestor's key becomes that ancestor's parent and the element's
	 * parent, and the walk then climbs until it reaches the root.
	 */
	private boolean canAttach(LinkedTreeElement element, boolean isParentChecked) {
		boolean attached = false;
		LinkedTreeElement ancestor = element;
		if (isParentChecked) {
			LinkedTreeElement node = findByKey(element);
			if (node != null) {
				ancestor = node;
				while (ancestor != null) {
					if (isRoot(ancestor)) {
						attached = true;
						break;
					}
					ancestor = ancestor.getParent();
				}
			}
		} else {
			boolean isParentRedirected = false;
			// An element whose last key equals its own key is never attached by this check.
			if (!element.getLastKey().equals(element.getKey())) {
				// walk up the chain of ancestors and check whether it
				// reaches the root of the tree
				while (ancestor != null) {
					if (!isParentRedirected) {
						Iterator i = iterator();
						while (i.hasNext()) {
							LinkedTreeElement peer = (LinkedTreeElement) i.next();
							if (ancestor.getKey().equals(peer.getLastKey())) {
								isParentRedirected = true;
								ancestor.setParent(peer);
								element.setParent(peer);
								break;
							}
						}
					}
					if (isRoot(ancestor)) {
						attached = true;
						break;
					}
					ancestor = ancestor.getParent();
				}
			}
		}
		return attached;
	}

	/**
	 * The element's parent must not be null here. The parent is re-sorted after its child list is
	 * replaced.
	 */
	private void reparent(LinkedTreeElement element) {
		LinkedTreeElement parent = element.getParent();
		nodes.remove(parent);
		Collection children = parent.getChildren();
		children = new BackupFileList(children, comparator);
		children.add(element);
		parent.setChildren(children);
		nodes.add(parent);
	}

	/**
	 * Every descendant is flagged and unlinked, and each child is removed from the visited child
	 * list, so that parent ends up with no children.
	 */
	private void collectSubtree(LinkedTreeElement element) {
		flaggedNodes.add(element);
		if (element.getChildren() != null) {
			// then continue to collect the descendants
			for (Iterator i = element.getChildren().iterator(); i.hasNext(); ) {
				LinkedTreeElement child = (LinkedTreeElement) i.next();
				nodes.remove(child); // lost with the parent
				child.setFlagged(true);
				child.parent = null; // unattached to the future parent
				nodes.add(child);
				collectSubtree(child);
				i.remove();
			}
		}
	}

	private Object elementAt(int index) {
		Object o = nodes.get(index);
		return o;
	}

	public final boolean contains(final Object o) {
		boolean exists = false;
		int index = findIndex(o);
		if (index >= 0) {
			exists = true;
		}
		return exists;
	}

	/**
	 * Any miss returns -1, never the binary search insertion point.
	 */
	private int findIndex(final Object o) {
		int index = Collections.binarySearch(nodes, o, comparator);
		if (index < 0) {
			index = -1;
		}
		return index;
	}

	public final int size() {
		return nodes.size();
	}

	public final boolean isEmpty() {
		return nodes.isEmpty();
	}

	public final Iterator iterator() {
		return nodes.iterator();
	}

	public final Object[] toArray() {
		return nodes.toArray();
	}

	public final Object[] toArray(final Object[] o) {
		return nodes.toArray(o);
	}

	public final boolean addAll(final Collection c) {
		if (c == null) {
			return false;
		}
		Iterator elements = c.iterator();
		boolean result = true;
		while (elements.hasNext()) {
			result &= add(elements.next());
		}
		return result;
	}

	public final boolean removeAll(final Collection c) {
		if (c == null) {
			return false;
		}
		Iterator elements = c.iterator();
		boolean result = true;
		while (elements.hasNext()) {
			result &= remove(elements.next());
		}
		return result;
	}

	/**
	 * Calls remove while iterating a copy of the backing list, so the list may change during the loop.
	 */
	public final boolean retainAll(final Collection c) {
		boolean result = false;
		LinkedTreeElement element;
		Iterator elements = new ArrayList(nodes).iterator();
		while (elements.hasNext()) {
			element = (LinkedTreeElement) elements.next();
			if (!c.contains(element)) {
				remove(element);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Test if this set contains all the elements of the specified collection.
	 * <code>true</code> will be returned if all of the elements can be found
	 * in this set.
	 *
	 * @param c  the collection containing the elements to be checked for in this
	 *           set.
	 * @return <code>true</code> if all of the elements can be found in this set.
	 */
	public final boolean containsAll(final Collection c) {
		return nodes.containsAll(c);
	}

	/**
	 * Goes through remove for each element so that parents and flags are updated as elements
	 * leave.
	 */
	public final void clear() {
		removeAll(new ArrayList(nodes));
	}

	@Override
	public final void finalize() throws Throwable {
		super.finalize();
		clear();
	}
}
