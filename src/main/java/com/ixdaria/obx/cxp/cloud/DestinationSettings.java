/*
 * Holds the list of backup destinations and a concurrency level as one setting key that may appear
 * only once. Destinations are keyed by ID: putDestination replaces an entry with the same ID or
 * appends a new one. The finders search the top level and one level into pooled destinations.
 * preWrite writes the level and adds each destination as a sub-key, and postRead rebuilds the list
 * from those sub-keys. copyFrom merges this object's list into the target's, reusing target
 * entries whose IDs match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public class DestinationSettings extends Key
	{
		/**
		 * Defaults to 1 in the no-argument constructor.
		 */
		private int concurrencyLevel;
		/**
		 * Held by reference: the constructor, setter and getter all share the caller's list
		 * instance, so outside changes show up here.
		 */
		private ArrayList<AbstractDestination> destinations;

		public DestinationSettings()
		{
			this(1, null);
		}
		
		public DestinationSettings(int argConcurrencyLevel, ArrayList<AbstractDestination> argDestinations)
		{
			super("com.ixdaria.obx.cxp.cloud.DestinationSettings");
			// Only one instance of this key is allowed.
			setAllowMultiple(false);
			this.concurrencyLevel = argConcurrencyLevel;
			// A null argument becomes an empty list, so a new object always starts with a list.
			this.destinations = (argDestinations != null) ? argDestinations : new ArrayList<AbstractDestination>();
		}

		/**
		 * @return Returns the concurrencyLevel.
		 */
		public final int getConcurrencyLevel()
		{
			return this.concurrencyLevel;
		}

		/**
		 * @param concurrencyLevel The concurrencyLevel to set.
		 */
		public final void setConcurrencyLevel(int concurrencyLevel)
			{
				this.concurrencyLevel = concurrencyLevel;
			}

		/**
		 * Puts a cloud storage destination object into the array.
		 * <p>An cloud storage destination object is replaced by a newer one only if both have
		 * the same ID.
		 */
		public static void putDestination(ArrayList<AbstractDestination> buffer, AbstractDestination dest)
			{
				// A null list, destination or destination ID leaves the list unchanged.
				if (buffer == null || dest == null)
					{
						return;
					}
		
				String id = dest.getId();
				if (id == null)
					{
						return;
					}
		
				ListIterator<AbstractDestination> iter = buffer.listIterator();
				while (iter.hasNext())
					{
						AbstractDestination element = iter.next();
						// The first entry with an equal ID is replaced in place and keeps its
						// position; the loop stops there.
						if (id.equals(element.getId()))
							{
								iter.set(dest);
								return;
							}
					}
		
				// No ID matched, so the destination is appended at the end.
				buffer.add(dest);
			}
		
		/**
		 * @return Returns the destinations.
		 */
		public final ArrayList<AbstractDestination> getDestinations()
			{
				return this.destinations;
			}
		
		/**
		 * @param destinations The destinations to set.
		 */
		public final void setDestinations(ArrayList<AbstractDestination> destinations)
			{
				this.destinations = destinations;
			}
		
		public final AbstractDestination findDestinationById(String id)
			{
				// An empty or null list and a null ID both give null.
				if (this.destinations == null || this.destinations.isEmpty())
					{
						return null;
					}
				
				if (id == null)
					{
						return null;
					}
				
				for (AbstractDestination destination : this.destinations)
					{
						// Each top-level entry is tested before its pool members, and the first
						// match in that order wins.
						if (id.equals(destination.getId()))
							{
								return destination;
							}
						
						// Only one level is searched: the members of a pooled destination, not any
						// pools nested inside them.
						if (destination instanceof PooledDestination)
							{
								PooledDestination pooledDestination = (PooledDestination)destination;
								ArrayList<AbstractDestination> poolDestinations = pooledDestination.getDestinations();
								
								for (AbstractDestination poolDestination : poolDestinations)
									{
										if (id.equals(poolDestination.getId()))
											{
												return poolDestination;
											}
									}
							}
					}
				
				return null;
			}
		
		public final AbstractDestination findDestinationByName(String name)
			{
				if (this.destinations == null || this.destinations.isEmpty())
					{
						return null;
					}
				
				if (name == null)
					{
						return null;
					}
				
				for (AbstractDestination destination : this.destinations)
					{
						// The name search mirrors the ID search, with the same order and the same
						// one level into pools.
						if (name.equals(destination.getName()))
							{
								return destination;
							}
						
						if (destination instanceof PooledDestination)
							{
								PooledDestination pooledDestination = (PooledDestination)destination;
								ArrayList<AbstractDestination> poolDestinations = pooledDestination.getDestinations();
								
								for (AbstractDestination poolDestination : poolDestinations)
									{
										if (name.equals(poolDestination.getName()))
											{
												return poolDestination;
											}
									}
							}
					}
				
				return null;
			}
		
		public final void addDestination(AbstractDestination destination)
			{
				// Creates the list on first use, then applies the same replace-by-ID rule as
				// putDestination.
				if (this.destinations == null)
					{
						this.destinations = new ArrayList<AbstractDestination>();
					}
				
				DestinationSettings.putDestination(this.destinations, destination);
			}
		
		public final void removeDestination(AbstractDestination dest)
			{
				if (this.destinations == null)
					{
						return;
					}
				
				// ArrayList.remove(Object) drops the first element equal to the argument under its
				// equals, not by ID.
				this.destinations.remove(dest);
			}
		
		protected void preWrite()
			{
				// Clears the key before rebuilding it from the current fields.
				clear();
		
				updateValue("concurrency-level", this.concurrencyLevel);
		
				if (this.destinations != null)
					{
						for (AbstractDestination destination : this.destinations)
							{
								// Each destination becomes a sub-key, in list order.
								addSubKey(destination);
							}
					}
			}
		
		protected void postRead() throws SettingException.InvalidValueTypeExpt
			{
				// A value that cannot be read as an integer raises the declared
				// InvalidValueTypeExpt.
				this.concurrencyLevel = getIntegerValue("concurrency-level");
				if (this.destinations != null)
					{
						// An existing list is emptied in place, so callers holding it see the
						// reloaded contents.
						this.destinations.clear();
					}
				else
					{
						this.destinations = new ArrayList<AbstractDestination>();
					}
		
				Collection<Key> buffer;
		
				buffer = getSubKeys();
				if (buffer != null && buffer.size() > 0)
					{
						for (Iterator<Key> iter = buffer.iterator(); iter.hasNext();)
							{
								Key key = iter.next();
								// Sub-keys of other types are skipped.
								if (key instanceof AbstractDestination)
									{
										AbstractDestination dest;
										dest = (AbstractDestination)key;
										// The stored entry is whatever newDefaultDestination
										// returns (for DropboxDestination, a fresh copy of the
										// read key). Adding through addDestination means a later
										// sub-key with a repeated ID replaces the earlier one.
										dest = dest.newDefaultDestination();
										addDestination(dest);
									}
							}
					}
			}
		
		public void validate() throws SettingException
			{
				String namespace = getKeyName();
				if (!namespace.equals("com.ixdaria.obx.cxp.cloud.DestinationSettings"))
					{
						throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.DestinationSettings");
					}		
			}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof DestinationSettings))
			return false;
		DestinationSettings that = (DestinationSettings) obj;
		if (this.concurrencyLevel != that.concurrencyLevel)
			return false;
		// ArrayList.equals compares element by element in order, so the same destinations in
		// another order are not equal.
		if (!this.destinations.equals(that.destinations))
			return false;
		return true;
	}

	public String toString()
	{
		StringBuffer aBuffer = new StringBuffer();
		aBuffer.append("Destination Settings: ");
		aBuffer.append("Concurrency Level = ").append(this.concurrencyLevel);
		aBuffer.append(", Destination List = [").append(BackupSetActions.listToString(this.destinations));
		aBuffer.append("]");
		return aBuffer.toString();
	}

		public final DestinationSettings newCopy()
		{
			// A new default object receives this object's level and copies of its destinations.
			return copyFrom(new DestinationSettings());
		}
	
		public final DestinationSettings copyFrom(DestinationSettings dest)
		{
			if (dest == null)
				{
					return newCopy();
				}
		
			// Clone base attributes
			dest.setAllowMultiple(isAllowMultiple());
			// The target's level is overwritten.
			dest.concurrencyLevel = this.concurrencyLevel;

			ArrayList<AbstractDestination> theseDestinations = this.destinations;
			ArrayList<AbstractDestination> thoseDestinations = dest.destinations;
			
			if (theseDestinations != null)
				{
					if (thoseDestinations == null)
						{
							// A target without a list gets a new one sized to this list.
							thoseDestinations = new ArrayList<AbstractDestination>(theseDestinations.size());
						}
		
					ArrayList<AbstractDestination> copies = new ArrayList<AbstractDestination>(theseDestinations.size());
		
					for (AbstractDestination src : theseDestinations)
						{
							String srcId = src.getId();
		
							boolean found = false;
							// Target entries are matched by ID; a match is removed from the target
							// list so it cannot match twice.
							for (Iterator<AbstractDestination> iter = thoseDestinations.iterator(); iter.hasNext();)
								{
									AbstractDestination candidate = iter.next();
									if (srcId.equals(candidate.getId()))
										{
											found = true;
											iter.remove();
											// The matched target object is reused: this entry's
											// values are written into it, and it goes into the
											// result.
											copies.add(src.copyTo(candidate));
											break;
										}
								}
							
							if (!found)
								{
									// With no matching target entry, a new object comes from this
									// entry's newDefaultDestination.
									copies.add(src.newDefaultDestination());
								}
						}
		
					// Target entries with IDs absent here are dropped. Example: this [A,B], target
					// [B',C] gives [copy of A, B' updated from B], and C is gone.
					thoseDestinations.clear();
					thoseDestinations.addAll(copies);
		
					theseDestinations = thoseDestinations;
				}
			
			// When this list is null the target's list becomes null too; otherwise it is the
			// target's own list instance, refilled in this list's order.
			dest.destinations = theseDestinations;
		
			return dest;
		}

		public Object clone()
			{
				return newCopy();
			}
	}
