/*
 * Widens GeneralListener with many lifecycle and file-operation callbacks; some receive a
 * FiredEvent carrying data, others take no argument. EventAdapter implements all of them with
 * empty bodies, except logEvent, which it routes to onLog.
 */
package com.ixdaria.afc.event;

/**
 * Extended listener that reacts to a set of predefined events in
 * addition to the general ones.
 */

public interface DetailedListener
	extends GeneralListener
{
	/**
	 * Called with the log message specific event.
	 * @param e The log message specific event
	 */
	public void logEvent(FiredEvent e);

	public void onStart(FiredEvent e);

	/**
	 * EventAdapter calls this from logEvent, so an override receives log events only while that
	 * adapter's forwarding flag is set.
	 */
	public void onLog(FiredEvent e);

	public void onSkip(FiredEvent e);

	public void onComplete(FiredEvent e);

	public void onPause(FiredEvent e);

	/**
	 * Takes no event, so an implementation learns only that the step happened; the same holds for
	 * every other callback here declared without a parameter.
	 */
	public void onFinished();

	public void onResume(FiredEvent e);

	public void onReset();

	public void onEnd();

	public void onAbort();

	public void onRetry(FiredEvent e);

	public void onProgress(FiredEvent e);

	public void onBegin();

	public void onIdle();

	public void onWarning(FiredEvent e);

	public void onFileSkipped(FiredEvent e);

	public void onFileDone(FiredEvent e);

	public void onFileError(FiredEvent e);

	public void onStop();

	public void onUpdate(FiredEvent e);

	public void onCheck(FiredEvent e);

	public void onVerify(FiredEvent e);

	public void onRepair(FiredEvent e);

	public void onDelete(FiredEvent e);

	public void onCreate(FiredEvent e);

	public void onRename(FiredEvent e);

	public void onInit();

	public void onMove(FiredEvent e);

	public void onPrepare();

	public void onConnect();

	public void onRestore(FiredEvent e);

	public void onDisconnect();

	public void onUpload(FiredEvent e);

	public void onDownload(FiredEvent e);

	public void onSync(FiredEvent e);

	public void onLock(FiredEvent e);

	public void onClose();

	public void onOpen(FiredEvent e);

	public void onUnlock(FiredEvent e);
}
