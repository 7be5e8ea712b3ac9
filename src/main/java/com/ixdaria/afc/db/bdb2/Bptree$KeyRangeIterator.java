package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.KeyPath;
import com.alrero.backup.PathTree;

import java.util.Iterator;

/**
 * The purpose of this class (internal) is to provide next range value.
 *
 * Basic strategy:
 *
 * 1. get the whole list from key (>,>=) to a final node
 *
 *		if it is <code>null</code> find the left most node instead
 * 		use "=" if key exists
 *
 * 2. For each key from left to right,
 * 		a. get treevalue
 * 		b. check to-key
 * 		c. if inside the range, return value object
 */
public class Bptree$KeyRangeIterator implements Iterator
{
	/**
	 * Iterates leaves left to right. currentNode is the node being scanned. lastKeyMap is the last
	 * returned entry. Scanning continues with higher(lastKeyMap) when index is -1, so positions
	 * survive between calls without a stored index.
	 */
	private TreeKeyNode currentNode; // current node in B+Tree
	private TreeKeyNode.KeyMap lastKeyMap; // extra duplicate / last returned
	private TreeKeyNode.KeyMap pendingKeyMap;// extra duplicate / potentially be last KeyMap
	private TreeValueNode currentValue; //current returned value
	private TreeValueNode nextValue; // next potential value to return

	private boolean exhausted; // exhausted?

	private IBptree.IKey fromKey; // >/>=
	private IBptree.IKey toKey; //</<=
	private boolean toKeyInclusive;

	private byte fromFlag, toFlag;
	private Bptree tree;

	/**
	 * Flags of 0 select the current tree and the first index.
	 */
	public Bptree$KeyRangeIterator(Bptree btreePart, IBptree.IKey fromKey, IBptree.IKey toKey, boolean inclusive)
	{
		this(btreePart, fromKey, toKey, inclusive, (byte)0, (byte)0);
	}//end BPT$KeyRangeIterator

	/**
	 * Constructor
	 * @param fromKey IKey
	 * @param toKey IKey
	 * @param inclusive boolean
	 */
	public Bptree$KeyRangeIterator(Bptree btreePart, IBptree.IKey fromKey, IBptree.IKey toKey, boolean inclusive, byte fromFlag, byte toFlag)
	{
		tree = btreePart;
		currentNode = null;
		lastKeyMap = null;
		pendingKeyMap = null;
		currentValue = null;
		nextValue = null;
		exhausted = false;
		this.fromKey = fromKey;

		// A null toKey bounds the range at fromKey, exclusive. get2 relies on this to return only
		// the entry found at fromKey.
		if(toKey == null)
			{
				this.toKey = fromKey;
				toKeyInclusive = false;
			}
		else
			{
				this.toKey = toKey;
				this.toKeyInclusive = inclusive;
			}
		this.fromFlag = fromFlag;
		this.toFlag = toFlag;
	}//end BPT$KeyRangeIterator()

	/**
	 * Are there any more values ?
	 * @return boolean
	 */
	public boolean hasNext()
	{
		try
			{
				if(exhausted)
					return false;

				if(this.nextValue != null)
					return true;

				// need to parse the next value
				int index = -1;
				KeyPath stack = new PathTree();
				// if no start point
				if(currentNode == null)
					{
						if(fromKey == null)
							{
								long lRootOffset = tree.blockFile.getFileHeader().getRootOffset(fromFlag, toFlag);
								//Create a TreeKeyNode at the binary address at being root.
								TreeKeyNode tkn = tree.blockFile.getTreeKeyNode(lRootOffset, toFlag);
								tree.blockFile.findSmallestKeyMap(stack, tkn);
								index = 0;
							}
						else
							{
								if((index = tree.search(stack, null, fromKey, true, fromFlag, toFlag)) < 0)
									index = -index - 1;
								// resuming: continue after the last returned key
								if(lastKeyMap != null)
									index = -1;
							}

						// set initial node to returned node from search
						currentNode = (TreeKeyNode)stack.pop();
					}

				// finished search
				stack.clear();

				// if no more any?
				if(currentNode == null)
					{
						exhausted = true;
						return false;
					}

				BackupFileList keyMaps = currentNode.getKeyMaps();

				// key maps not loaded: restart from the last returned key
				if(keyMaps == null)
					{
						currentNode = null;
						if(currentValue != null)
							fromKey = currentValue.getKey();
						return hasNext(); // get next again!
					}

				// check directly
				TreeKeyNode.KeyMap key = null;
				if(index < keyMaps.size() && (key = (index == -1 ? higher(keyMaps, lastKeyMap) : (TreeKeyNode.KeyMap)keyMaps.get(index))) != null)
					{
						// past the to-key (no upper bound for IBptree.MAX_KEY)
						if(toKey != IBptree.MAX_KEY && (toKeyInclusive ? key.getKey().compareTo(toKey) >= 0 : key.getKey().compareTo(toKey) > 0))
							{
								exhausted = true;
								return false;
							}

						long offset = key.getOffset();
						TreeKeyNode parentNode = currentNode;
						IBptree.IKey useKey = key.getKey();

						pendingKeyMap = key; // probable the last one

						// load value node
						if(parentNode.isLeaf())
							{
								// load now ...
								nextValue = tree.loadValueNode(offset, useKey, parentNode.getSnapshotNum());
								return true; // exists next value
							}
						else
							{
								// internal node, continue
								currentNode = tree.blockFile.getTreeKeyNode(offset, parentNode.getSnapshotNum());
								return hasNext(); // another try
							}
					}
				else
					{ // load next possible node
						// if not found in current node, check others
						TreeKeyNode tkn = findNextLeaf(currentNode, fromFlag, toFlag);

						if(tkn != null)
							{
								currentNode = tkn;
								return hasNext(); // another try
							}
						else
							{
								exhausted = true; // exhausted
								return false; // no more field!
							}
					}
			}
		catch(Throwable T)
			{
				T.printStackTrace();
				throw new RuntimeException("[Bptree.KeyRangeIterator.hasNext] Error=" + T.getMessage(), T);
			}
	}//end hasNext()

	/**
	 * Get next object
	 * @return Object
	 */
	public Object next()
	{
		long tt = 0;
		if(Bptree.perform)
			tt = System.currentTimeMillis();
		try
			{
				// A pending value is handed over and pendingKeyMap becomes lastKeyMap, so the next
				// hasNext continues after it. Returns null rather than throwing when exhausted.
				if(nextValue != null || hasNext())
					{
						// get next and update from-key
						lastKeyMap = pendingKeyMap; // last
						pendingKeyMap = null;

						// update
						currentValue = nextValue;
						nextValue = null;

						if(Bptree.debug)
							System.out.println(LogUtil.getLogPrefix() + "[Bptree.KeyRangeIterator.next][" + tree.blockFile.getPath() + "] Returning '" + currentValue + "'");

						return currentValue;
					}
				else
					{
						return null;
					}
			}
		catch(Exception e)
			{
				RuntimeException re = new RuntimeException("[Bptree.KeyRangeIterator.next] Unknown error. Caused by '" + e.getMessage() + "'", e);
				if(Bptree.info)
					re.printStackTrace();
				throw re;
			}
		finally
			{
				if(Bptree.perform)
					{
						long tt3 = System.currentTimeMillis();
						System.out.println(LogUtil.getLogPrefix() + "[Bptree.KeyRangeIterator.next][" + tree.blockFile.getPath() + "] Returned row='" + currentValue + "' (" + (tt3 - tt) + "ms used)");
					}
			}
	}//end next()

	/**
	 * Remove current field
	 */
	public void remove()
	{
		throw new RuntimeException("[Bptree.KeyRangeIterator.remove] Should never be called");
	}//end remove()

	/**
	 * Find the next TreeKeyNode and return
	 * @param currentNode TreeKeyNode
	 */
	private TreeKeyNode findNextLeaf(TreeKeyNode currentNode, byte fromFlag, byte toFlag)
	{
		KeyPath stack = tree.blockFile.getParentKeyPath(currentNode, fromFlag, toFlag);
		TreeKeyNode parentNode = (TreeKeyNode)stack.pop();

		long offset = -1L;
		if(parentNode != null)
			{
				BackupFileList parentKeyMaps = parentNode.getKeyMaps();

				// find key maps
				TreeKeyNode.KeyMap matchedKey = null;

				for(Iterator it = parentKeyMaps.iterator(); it.hasNext();)
					{
						TreeKeyNode.KeyMap key = (TreeKeyNode.KeyMap)it.next();
						if(key.getOffset() == currentNode.getBlockStart())
							{
								matchedKey = key;
								break;
							}
					}

				if(matchedKey != null)
					{
						matchedKey = higher(parentKeyMaps, matchedKey);

						if(matchedKey != null)
							offset = matchedKey.getOffset();
						else // shall be the sibling
							offset = parentNode.getRightSiblingOffset();
					}
			}

		if(offset == -1L)
			{
				if(parentNode != null && (parentNode = findNextLeaf(parentNode, fromFlag, toFlag)) != null)
					{
						BackupFileList list = parentNode.getKeyMaps();

						TreeKeyNode.KeyMap firstKey = (TreeKeyNode.KeyMap)list.first();
						offset = firstKey.getOffset();
						return tree.blockFile.getTreeKeyNode(offset, currentNode.getSnapshotNum());
					}
				else
					{
						return null; // no more search
					}
			}
		else
			return tree.blockFile.getTreeKeyNode(offset, currentNode.getSnapshotNum());
	}//end findNextLeaf()

	/**
	 * The first key map of the sorted list above km, or null when km is the last.
	 */
	private static TreeKeyNode.KeyMap higher(BackupFileList keyMaps, TreeKeyNode.KeyMap km)
	{
		int i = keyMaps.binarySearch(km);
		i = i < 0 ? -i - 1 : i + 1;
		while (i < keyMaps.size() && ((Comparable)keyMaps.get(i)).compareTo(km) == 0)
		{
			i++;
		}
		return i < keyMaps.size() ? (TreeKeyNode.KeyMap)keyMaps.get(i) : null;
	}
}
