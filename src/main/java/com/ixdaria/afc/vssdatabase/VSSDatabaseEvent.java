package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.event.FiredEvent;
import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

/**
 * Holds the listener list and fans each event out to every listener, in the order they were added.
 */
public class VSSDatabaseEvent implements EventSource
{
	/**
	 * Receives the events of a VSS database backup or restore.
	 */
	public interface Listener extends EventListener
	{
		public void doInfo(FiredEvent e);

		public void doWarn(FiredEvent e);

		public void doError(FiredEvent e);

		public void doStartBackup(FiredEvent e);

		public void doEndBackup(FiredEvent e);

		public void doStartBackupServer(FiredEvent e);

		public void doEndBackupServer(FiredEvent e);

		public void doStartRestore(FiredEvent e);

		public void doEndRestore(FiredEvent e);

		public void doStartBackupService(FiredEvent e);

		public void doEndBackupService(FiredEvent e);

		public void doStartBackupStorageGroup(FiredEvent e);

		public void doEndBackupStorageGroup(FiredEvent e);

		public void doStartBackupDatabase(FiredEvent e);

		public void doEndBackupDatabase(FiredEvent e);

		public void doStartBackupFile(FiredEvent e);

		public void doEndBackupFile(FiredEvent e);

		public void doStartBackupLog(FiredEvent e);

		public void doEndBackupLog(FiredEvent e);

		public void doStartTruncateLog(FiredEvent e);

		public void doRemoveLogFile(FiredEvent e);

		public void doEndTruncateLog(FiredEvent e);

		public void doStartSnapShot(FiredEvent e);

		public void doFinishSnapShot(FiredEvent e);

		public void doRetrySnapShot(FiredEvent e);

		public void doStartRestoreDatabase(FiredEvent e);

		public void doEndRestoreDatabase(FiredEvent e);

		public void doDismountDatabase(FiredEvent e);

		public void doMountDatabase(FiredEvent e);

		public void doRestoreFileToDatabase(FiredEvent e);

		public void doUpdateDatabase(FiredEvent e);

		public void doSuspendDatabase(FiredEvent e);

		public void doResumeDatabase(FiredEvent e);

		public void doRestoreDifferentialFileToDatabase(FiredEvent e);

		public void doStartRestoreStorageGroup(FiredEvent e);

		public void doEndRestoreStorageGroup(FiredEvent e);

		public void doRestoreFileToStorageGroup(FiredEvent e);
	}


	/** Listeners for the events */
	private LinkedList listeners = new LinkedList();

	/**
	 * Publishes the information message to listeners.
	 * 
	 * @param message
	 */
	public void fireInfoEvent(Object message)
	{
		// The message is wrapped once and the same FiredEvent object is given to every listener.
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			// Every registered listener is cast to VSSDatabaseEvent.Listener, so adding any other
			// EventListener makes each fire call fail with a ClassCastException.
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			// Listeners are called on the caller's thread; an exception from one stops delivery to
			// the ones after it.
			l.doInfo(e);
		}
	}

	/**
	 * Publishes the warning message to listeners.
	 * 
	 * @param message
	 */
	public void fireWarnEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doWarn(e);
		}
	}

	/**
	 * Publishes the error message to listeners.
	 * 
	 * @param message
	 */
	public void fireErrorEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doError(e);
		}
	}
	
	/**
	 * Publishes the start backup message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackup(e);
		}
	}

	/**
	 * Publishes the finish backup message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackup(e);
		}
	}
	
	/**
	 * Publishes the start back up server message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupServerEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupServer(e);
		}
	}

	/**
	 * Publishes the finish back up server message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupServerEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupServer(e);
		}
	}
	
	/**
	 * Publishes the start restore message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartRestoreEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartRestore(e);
		}
	}

	/**
	 * Publishes the finish restore message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndRestoreEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndRestore(e);
		}
	}
	
	/**
	 * Publishes the start back up service message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupServiceEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupService(e);
		}
	}


	/**
	 * Publishes the finish back up service message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupServiceEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupService(e);
		}
	}
	
	/**
	 * Publishes the start back up storage group message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupStorageGroupEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupStorageGroup(e);
		}
	}


	/**
	 * Publishes the finish back up storage group message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupStorageGroupEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupStorageGroup(e);
		}
	}
	
	/**
	 * Publishes the start back up database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupDatabase(e);
		}
	}


	/**
	 * Publishes the finish back up database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupDatabase(e);
		}
	}
	
	/**
	 * Publishes the start backup file message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupFileEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupFile(e);
		}
	}

	/**
	 * Publishes the finish backup file message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupFileEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupFile(e);
		}
	}
	
	
	/**
	 * Publishes the start backup log message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartBackupLogEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartBackupLog(e);
		}
	}

	/**
	 * Publishes the finish backup log message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndBackupLogEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndBackupLog(e);
		}
	}
	
	/**
	 * Publishes the start truncate log message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartTruncateLogEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartTruncateLog(e);
		}
	}
	
	/**
	 * Publishes the remove log file message to listeners.
	 * 
	 * @param message
	 */
	public final void fireRemoveLogFileEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doRemoveLogFile(e);
		}
	}

	/**
	 * Publishes the finish truncate log message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndTruncateLogEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndTruncateLog(e);
		}
	}
	
	/**
	 * Publishes the start snapshot message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartSnapShotEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartSnapShot(e);
		}
	}
	
	/**
	 * Publishes the finish snapshot message to listeners.
	 * 
	 * @param message
	 */
	public final void fireFinishSnapShotEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doFinishSnapShot(e);
		}
	}
	
	/**
	 * Publishes the retry snapshot message to listeners.
	 * 
	 * @param message
	 */
	public final void fireRetrySnapShotEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doRetrySnapShot(e);
		}
	}
	
	
	/**
	 * Publishes the start restore database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireStartRestoreDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartRestoreDatabase(e);
		}
	}

	/**
	 * Publishes the finish restore database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireEndRestoreDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndRestoreDatabase(e);
		}
	}
	
	
	/**
	 * Publishes the dismount database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireDismountDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doDismountDatabase(e);
		}
	}

	/**
	 * Publishes the mount database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireMountDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doMountDatabase(e);
		}
	}
	
	/**
	 * Publishes the restore file to database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireRestoreFileToDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doRestoreFileToDatabase(e);
		}
	}

	/**
	 * Publishes the update database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireUpdateDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doUpdateDatabase(e);
		}
	}
	
	/**
	 * Publishes the suspend database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireSuspendDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doSuspendDatabase(e);
		}
	}
	
	/**
	 * Publishes the resume database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireResumeDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doResumeDatabase(e);
		}
	}
	
	/**
	 * Publishes the restore differential file to database message to listeners.
	 * 
	 * @param message
	 */
	public final void fireRestoreDifferentialFileToDatabaseEvent(Object message)
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doRestoreDifferentialFileToDatabase(e);
		}
	}
	
	/**
	 * Publishes the start restore storage group message to listeners.
	 */
	public void fireStartRestoreStorageGroupEvent( Object message )
	{
		// Unlike most fire methods this one is not final and may be overridden.
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doStartRestoreStorageGroup(e);
		}
	}
	
	/**
	 * Publishes the finish restore storage group message to listeners.
	 */
	public void fireEndRestoreStorageGroupEvent( Object message )
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doEndRestoreStorageGroup(e);
		}
	}
	
	/**
	 * Publishes the restore file to storage group message to listeners.
	 */
	public void fireRestoreFileToStorageGroupEvent( Object message )
	{
		FiredEvent e = new FiredEvent(this, message);

		// go through the listener list and fire the event
		for (java.util.ListIterator i = listeners.listIterator(); i.hasNext();)
		{
			VSSDatabaseEvent.Listener l = (VSSDatabaseEvent.Listener) i.next();
			l.doRestoreFileToStorageGroup(e);
		}
	}

	/**
	 * Adds an Event Listener.
	 * 
	 * @param el
	 *            the Event Listener
	 */
	public final void addListener(EventListener el)
	{
		// Duplicates are allowed, and a listener added twice is notified twice per event.
		listeners.add(el);
	}

	/**
	 * Removes an Event Listener.
	 * 
	 * @param el
	 *            the Event Listener
	 */
	public final void removeListener(EventListener el)
	{
		// Removes only the first occurrence of an equal listener.
		listeners.remove(el);
	}

	/** Removes all Event Listeners. */
	public final void removeAllListeners()
	{
		listeners.clear();
	}
}
