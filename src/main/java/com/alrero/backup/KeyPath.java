package com.alrero.backup;

import java.util.LinkedList;

/**
 * The path of nodes walked down a tree: used as a stack (push, pop, peek) from the current node up
 * to the root, or as a queue (add, poll). Taking from an empty path gives null.
 */
public class KeyPath
{
	private final LinkedList<Object> nodes = new LinkedList<Object>();

	public void push(Object node)
	{
		nodes.addFirst(node);
	}

	public Object pop()
	{
		return nodes.isEmpty() ? null : nodes.removeFirst();
	}

	public Object peek()
	{
		return nodes.isEmpty() ? null : nodes.getFirst();
	}

	/**
	 * The node on top of the path, left in place.
	 */
	public Object getNode()
	{
		return peek();
	}

	public void add(Object node)
	{
		nodes.addLast(node);
	}

	public Object poll()
	{
		return pop();
	}

	public void clear()
	{
		nodes.clear();
	}

	public boolean isEmpty()
	{
		return nodes.isEmpty();
	}

	public int size()
	{
		return nodes.size();
	}

	public int depth()
	{
		return nodes.size();
	}

	/**
	 * A plain path has no bound.
	 */
	public boolean isFull()
	{
		return false;
	}

	public String toString()
	{
		return nodes.toString();
	}
}
