/*
 * Declares what each RPS context supplies: its current session, a logged file system, and a reset
 * operation.
 */
package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.SignalGate;

public abstract class RpsContext implements IRps
{
	private static final SignalGate gate = new SignalGate();
	
	public abstract RpsSession getSession();
	
	public abstract void reset();
	
	public abstract LoggedFileSystem getFileSystem();
}
