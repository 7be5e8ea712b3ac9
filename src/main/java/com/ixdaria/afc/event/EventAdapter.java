/*
 * Takes the six GeneralListener callbacks from AbstractListener and adds empty bodies for every
 * DetailedListener callback, so one instance can be registered with both kinds of source. Only
 * logEvent has behaviour: it is final and passes the event to onLog when a static debug flag is
 * on.
 */
package com.ixdaria.afc.event;

/**
 * The EventAdapter class provides empty implementations of all
 * DetailedListener callbacks so that subclasses only override the
 * ones they need.
 */

public class EventAdapter
	extends AbstractListener
	implements DetailedListener
{
	public EventAdapter()
	{
	}

	/**
	 * Forward the event to onLog if the BackupSetEvent debug flag is set.
	 */
	public final void logEvent(FiredEvent e)
	{
		// The flag is read on each call, so toggling it takes effect for the next event; when
		// false the event is dropped and onLog is not called.
		if (BackupSetEvent.debugEnabled)
		{
			// Routes through the overridable onLog, so a subclass sees log events by overriding
			// onLog rather than the final logEvent.
			onLog(e);
		}
	}

	public void onStart(FiredEvent e)
	{
	}

	public void onLog(FiredEvent e)
	{
	}

	public void onSkip(FiredEvent e)
	{
	}

	public void onComplete(FiredEvent e)
	{
	}

	public void onPause(FiredEvent e)
	{
	}

	public void onFinished()
	{
	}

	public void onResume(FiredEvent e)
	{
	}

	public void onReset()
	{
	}

	public void onRetry(FiredEvent e)
	{
	}

	public void onEnd()
	{
	}

	public void onAbort()
	{
	}

	public void onProgress(FiredEvent e)
	{
	}

	public void onBegin()
	{
	}

	public void onIdle()
	{
	}

	public void onWarning(FiredEvent e)
	{
	}

	public void onFileSkipped(FiredEvent e)
	{
	}

	public void onFileDone(FiredEvent e)
	{
	}

	public void onFileError(FiredEvent e)
	{
	}

	public void onStop()
	{
	}

	public void onUpdate(FiredEvent e)
	{
	}

	public void onCheck(FiredEvent e)
	{
	}

	public void onVerify(FiredEvent e)
	{
	}

	public void onRepair(FiredEvent e)
	{
	}

	public void onDelete(FiredEvent e)
	{
	}

	public void onCreate(FiredEvent e)
	{
	}

	public void onRename(FiredEvent e)
	{
	}

	public void onInit()
	{
	}

	public void onMove(FiredEvent e)
	{
	}

	public void onPrepare()
	{
	}

	public void onConnect()
	{
	}

	public void onRestore(FiredEvent e)
	{
	}

	public void onDisconnect()
	{
	}

	public void onUpload(FiredEvent e)
	{
	}

	public void onDownload(FiredEvent e)
	{
	}

	public void onSync(FiredEvent e)
	{
	}

	public void onLock(FiredEvent e)
	{
	}

	public void onClose()
	{
	}

	public void onOpen(FiredEvent e)
	{
	}

	public void onUnlock(FiredEvent e)
	{
	}
}
