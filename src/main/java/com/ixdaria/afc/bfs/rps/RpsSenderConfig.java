package com.ixdaria.afc.bfs.rps;

/**
 * State of the sender that replicates a backup set's files to a replication server: the file it
 * is sending, and the paths to send first.
 */
public interface RpsSenderConfig
{
	public boolean isEnabled();

	/**
	 * True when files are replicated as they are written rather than by a later scan.
	 */
	public boolean isSync();

	/**
	 * Path of the file being sent now.
	 */
	public String getSendingFile();

	public long getSendPosition();

	/**
	 * Folder whose files are being replicated.
	 */
	public String getReplicatingPath();

	public boolean hasPriorityPath();

	public void addPriorityPath();

	public void clearPriorityPath();

	public void stopSending();

	public void restartSending();
}
