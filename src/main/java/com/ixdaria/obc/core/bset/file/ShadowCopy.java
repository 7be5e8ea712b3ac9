/*
 * Stand-in for the Windows volume shadow copy (VSS) snapshot, which needs the native Windows
 * library: no snapshot is ever made, so every path stays the path of the live volume and a
 * request for a snapshot fails with ShadowExpt, after which the backup runs without one.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;

import java.util.ArrayList;

public class ShadowCopy
{
	/**
	 * Whether snapshots can be made on this computer
	 */
	public static final boolean enabled = false;

	public ShadowCopy(BackupSetEvent event)
	{
	}

	public boolean IsSnapShotCreated()
	{
		return false;
	}

	public boolean isSnapShotExist(BackupSetEvent event)
	{
		return false;
	}

	public void isShadowSupport(BackupSetEvent event, boolean debug) throws ShadowExpt
	{
		throw new ShadowExpt("Volume shadow copy is not supported on this computer");
	}

	public void getVolumeShadowName(ArrayList volumes, boolean debug, BackupSetEvent event) throws ShadowExpt
	{
		getVolumeShadowName(volumes, debug, true, event);
	}

	public void getVolumeShadowName(ArrayList volumes, boolean debug, boolean writers, BackupSetEvent event) throws ShadowExpt
	{
		throw new ShadowExpt("Volume shadow copy is not supported on this computer");
	}

	public void SetBackupfinish(BackupSetEvent event, boolean success)
	{
	}

	public String VolumeToShadowPath(String path)
	{
		return path;
	}

	public String ShadowPathToVolume(String path)
	{
		return path;
	}

	public String getOriginalName(String path)
	{
		return path;
	}

	public String getIDToVolume(String id)
	{
		return id;
	}

	public String Case_Error(String message)
	{
		return message;
	}
}
