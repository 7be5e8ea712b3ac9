package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * It can only be used to run task with the same {@link ThreadGroup}. And it only runs task that does
 * not confilict to any tasks currently running.
 * 
 * The logic works by running any tasks submitted if there are any available slots.
 */
public final class ConcurrencyManager
{
	static final boolean DEBUG = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.util.ConcurrencyManager.debug" ) );

	private final ThreadGroup threadGroup;
	private final int maxThreads;

	// Field to track the running tasks.
	volatile ArrayList<JobDescriptor> running = new ArrayList<JobDescriptor>( 0x10 );

	// Field to track the tasks waiting in the queue.
	volatile LinkedList<QueuedTask> pending = new LinkedList<QueuedTask>();

	volatile boolean closed = false;

	// While paused, queued tasks are kept and not started.
	volatile boolean paused = false;

	public ConcurrencyManager( String name, int maxThreads )
	{
		this( new ThreadGroup( name ), maxThreads );
	}

	public ConcurrencyManager( ThreadGroup threadGroup, int maxThreads )
	{
		this.threadGroup = threadGroup;
		this.maxThreads = maxThreads;
	}

	public synchronized final int getTaskCount()
	{
		// Counts both started tasks and tasks still waiting in the queue.
		return running.size() + pending.size();
	}

	public synchronized final void shutdown( boolean yn )
	{
		// Passing false only clears the flag; nothing already terminated or dropped comes back.
		this.closed = yn;
		if ( !this.closed )
			return;

		// Every running and queued task is terminated and forgotten while the lock is held, so no
		// new task can start in between.
		for ( JobDescriptor g : running )
		{
			g.cancel();
		}
		running.clear();

		for ( QueuedTask qg : pending )
		{
			qg.task.cancel();
		}
		pending.clear();
	}

	public synchronized final List<JobDescriptor> getRunningTasks()
	{
		// Returns a fresh list, running tasks first and then queued ones in queue order, so
		// callers can iterate it without holding the lock.
		LinkedList<JobDescriptor> jobs = new LinkedList<JobDescriptor>();
		for ( JobDescriptor g : running )
		{
			jobs.add( g );
		}
		for ( QueuedTask qg : pending )
		{
			jobs.add( qg.task );
		}
		return jobs;
	}

	/**
	 * 
	 * Wrapper method to submit a task and wait until it has started or is no longer queued.
	 * 
	 * @param g task to run
	 * @param taskName name of task
	 */
	public synchronized final void submit( JobDescriptor g, String taskName )
	{
		// Holds this monitor for the whole wait, but wait() inside releases it, so other
		// submitters and finishing tasks can still proceed.
		submitAndWait( g, taskName, true );
	}

	/**
	 * Submit a task to the pool and run as part of running tasks.
	 * 
	 * If there are any waiting to run tasks in the queue already it will be added to the queue and
	 * any conflicting or non-conflicting task in the queue will be popped if available slot exists.
	 * 
	 * {@link ConflictAwareTask} can be used to implement different logic where multiple jobs from
	 * the same source can be run in parallel as long as there is no job running for the same
	 * destination etc.
	 * 
	 * If a task is non compatible it will be added to the queue, other tasks can still be worked on
	 * as long as they do not conflict.
	 * 
	 * @param task task to run
	 * @param taskName name of task
	 * @param waitTillRun wait until execution has started before returning to caller
	 */
	public synchronized final void submitAndWait( final JobDescriptor task, String taskName, boolean waitTillRun )
	{
		try
		{
			// A closed manager silently ignores submissions and never starts queued work.
			if ( this.closed )
				return;

			// A null task is used by finishing threads only to start the next queued task.
			if ( task != null )
			{
				QueuedTask queued = new QueuedTask( task, taskName );
				if ( queued.task instanceof ConflictAwareTask )
				{
					final ConflictAwareTask cf = (ConflictAwareTask) queued.task;
					ListIterator<QueuedTask> lit = pending.listIterator();
					while ( lit.hasNext() )
					{
						QueuedTask tmp = lit.next();
						// if the next one does not conflict and no later one conflicts, insert the
						// current submitted task ahead of it.
						if ( tmp.task instanceof ConflictAwareTask && !cf.conflictsWith( tmp.task ) && !conflictsWithQueuedFrom( cf, lit.nextIndex() ) )
						{
							// set() replaces the found entry with the new task and add() puts the
							// old entry right after it, so the new task moves one place ahead.
							lit.set( queued );
							lit.add( tmp );
							tmp = null;
							queued = null;
							break;
						}
					}

					// no non-conflicting task found
					if ( queued != null )
						pending.add( queued );
				}
				else
				{
					pending.add( queued );
				}

				queued = null;
			}

			// if able to start new task, start new task
			if ( !paused && running.size() < maxThreads )
			{
				QueuedTask next;
				// remove the first task from queue
				// get next non-conflict to run
				if ( pending.isEmpty() )
					throw new QueueEmptyException();

				// remove an item that is not under conflicting condition from queue
				QueuedTask qNext = null;

				// Scans the queue in order and takes the first entry that conflicts with no
				// running task and no conflict-aware or plain task queued ahead of it.
				QUEUE_LOOP: for ( Iterator<QueuedTask> it = pending.iterator(); it.hasNext(); )
				{
					QueuedTask tmp = it.next();

					// if conflict aware task, then check at runtime
					if ( tmp.task instanceof ConflictAwareTask )
					{
						ConflictAwareTask cf = (ConflictAwareTask) tmp.task;
						// check if conflicting with running tasks
						for ( JobDescriptor t : running )
						{

							if ( !cf.conflictsWith( t ) )
							{
								// not conflicted, continue searching
								continue;
							}
							else
							{
								// conflicted, try next
								tmp = null;
								// The task stays queued and the next queued entry is tried.
								continue QUEUE_LOOP;
							}
						}

						// then check if conflicting with any task queued ahead of it
						for ( QueuedTask qt : pending )
						{
							if ( tmp != qt )
							{
								// Any earlier queued task, plain or conflict-aware, that conflicts
								// blocks this one, which keeps queue order among conflicting
								// tasks.
								if ( !cf.conflictsWith( qt.task ) )
								{
									// no conflict, continue searching
									continue;
								}
								else
								{
									// conflicted, try next
									tmp = null;
									continue QUEUE_LOOP;
								}
							}
							else
							{
								// reached the task itself, means no task queued ahead of it
								// conflicts to the current one.
								it.remove();
								qNext = tmp;
								break QUEUE_LOOP;
							}
						}
					}
					else
					{
						// not conflict aware task, pick it and break.
						it.remove();
						qNext = tmp;
						break QUEUE_LOOP;
					}
				}

				next = qNext;
				qNext = null;

				if ( next != null )
				{
					final JobDescriptor g = next.task;
					final String name = next.name;
					next = null;

					// Checked again because the closed flag is volatile and shutdown may run on
					// another thread.
					if ( closed )
						return;

					Runnable r = new Runnable()
					{
						public final void run()
						{
							try
							{
								try
								{
									g.run();
								}
								finally
								{
									try
									{
										if ( g instanceof CleanableTask )
										{
											( (CleanableTask) g ).cleanup();
										}
										else if ( g instanceof CleanableConflictTask )
										{
											( (CleanableConflictTask) g ).cleanup();
										}
									}
									finally
									{
										// Cleanup has already run, in both the normal and the
										// failing case, before the task is dropped from the
										// running list.
										synchronized ( ConcurrencyManager.this )
										{
											if ( DEBUG )
												System.out.println( LogUtil.getLogPrefix() + " [ConcurrencyManager.runTask] Removing " + name );

											// Freeing the slot first lets the nested submitAndWait
											// start a queued task in its place.
											running.remove( g );

											for ( int free = maxThreads - running.size(); free > 0 && !closed && !pending.isEmpty(); free-- )
											{
												// A null task with no waiting starts at most one
												// queued task from this worker thread.
												submitAndWait( null, null, false );
											}

											// Wakes submitters waiting in the loop below so they
											// can recheck their task.
											ConcurrencyManager.this.notifyAll();
										}
									}
								}
							}
							catch ( Throwable t )
							{
								// Errors from the task are only printed; the thread then ends.
								t.printStackTrace();
							}
						}
					};
					// open thread and store current tasl;
					Thread thread = new Thread( threadGroup, r, name );
					r = null;
					// Added before start() so the task counts as running, even if it finishes at
					// once, before its worker thread removes it.
					running.add( g );
					if ( DEBUG )
						System.out.println( LogUtil.getLogPrefix() + " [ConcurrencyManager.runTask] Starting " + name );
					thread.start();
					thread = null;
				}
			}

			// wait until after task started if required

			while ( waitTillRun && !isRunningOrNotQueued( task ) )
			{
				if ( DEBUG )
					System.out.println( LogUtil.getLogPrefix() + Thread.currentThread() + "[ConcurrencyManager.run] Sleeping " + 15000 + "ms" );

				// The 15000 ms timeout rechecks the task even if a notification is missed.
				wait( 15000 );

				if ( DEBUG )
					System.out.println( LogUtil.getLogPrefix() + Thread.currentThread() + "[ConcurrencyManager.run] Woken up" );
			}
		}
		catch ( QueueEmptyException e )
		{
			// do nothing.
		}
		catch ( InterruptedException e )
		{
			// passed on to the caller without being declared
			throw sneakyThrow( e );
		}
		finally
		{
			// Always wakes other waiters, even when nothing was started.
			this.notifyAll();
		}
	}

	/**
	 * True when the task is running or in neither list, for example finished, dropped by shutdown,
	 * or null, so a submitter never waits on it.
	 */
	private boolean isRunningOrNotQueued( JobDescriptor task )
	{
		for ( JobDescriptor g : running )
		{
			if ( g == task )
			{
				return true;
			}
		}

		for ( QueuedTask qg : pending )
		{
			if ( qg.task == task )
			{
				return false;
			}
		}
		return true;
	}

	private boolean conflictsWithQueuedFrom( ConflictAwareTask cf, int from )
	{
		for ( ListIterator<QueuedTask> it = pending.listIterator( from ); it.hasNext(); )
		{
			if ( cf.conflictsWith( it.next().task ) )
				return true;
		}
		return false;
	}

	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

	// Other names callers use for the members above

	public final List<JobDescriptor> getTasks()
	{
		return getRunningTasks();
	}

	public final List<JobDescriptor> getJobs()
	{
		return getRunningTasks();
	}

	public final int size()
	{
		return getTaskCount();
	}

	public final int getActiveCount()
	{
		return getTaskCount();
	}

	public final void stop( boolean yn )
	{
		shutdown( yn );
	}

	public final void execute( JobDescriptor task, String taskName )
	{
		submit( task, taskName );
	}

	/**
	 * Pausing keeps queued tasks from starting; running tasks go on. Resuming starts queued tasks
	 * in the free slots.
	 */
	public synchronized final void setPaused( boolean yn )
	{
		this.paused = yn;
		if ( yn )
			return;

		for ( int free = maxThreads - running.size(); free > 0 && !closed && !pending.isEmpty(); free-- )
		{
			submitAndWait( null, null, false );
		}
		notifyAll();
	}
}
