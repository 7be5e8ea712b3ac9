/*
 * A server request that carries the user and password and targets the RPC stub for
 * "GetDefaultBackupSet".
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

public final class DefaultBackupSetStub extends ServerRequest {
	public DefaultBackupSetStub(ProjectInfo projInfo, String user, String pswd) {
		super(user, pswd, projInfo);
	}

	public final String getStubURI() {
		return getRPCPathStubURI( command.trim());
	}
	/**
	 * The leading space is removed by trim() in getStubURI before the path is built.
	 */
	private static final String command = new StringBuffer()
												.append( " GetDefaultBackupSet").toString();
}
