/*
 * A server request, with user and password, for the "MergeDeltaFile" stub. It carries a source
 * backup set and a remark as its two parameters.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

public final class MergeDeltaFileStub extends ServerRequest {
	public MergeDeltaFileStub(ProjectInfo projInfo, String user, String pswd, String sSrcBackupSet, String remark) {
		super(user, pswd, projInfo);
		// The two values are sent under the names BACKUP_SET and OTHERS.
		add("BACKUP_SET", sSrcBackupSet);
		add("OTHERS", remark);
	}

	public final String getStubURI() {
		return getRPCPathStubURI( command.trim());
	}
	private static final String command = new StringBuffer()
												.append( " MergeDeltaFile").toString();
}
