package com.alrero.backup;

/**
 * A key path that holds at most a given number of nodes.
 */
public final class BoundedKeyPath extends KeyPath
{
	private final int capacity;

	public BoundedKeyPath(int capacity)
	{
		this.capacity = capacity;
	}

	/** True once the path holds capacity nodes. */
	@Override
	public boolean isFull()
	{
		return size() >= capacity;
	}
}
