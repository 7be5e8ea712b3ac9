/*
 * Holds an F or D element's RestoreFile and flags from startElement until endElement pops it.
 * hasPendingSiblings records whether an enclosing element was open at push time.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

final class PendingFile
{
	boolean hasPendingSiblings;

	RestoreFile file;

	boolean isContainer;

	boolean isMergeDelta;

	public PendingFile(DownloadFileSetTreeHandler parent, boolean hasPendingSiblings, RestoreFile file, boolean isContainer, boolean isMergeDelta)
	{
		this.hasPendingSiblings = hasPendingSiblings;
		this.file = file;
		this.isContainer = isContainer;
		this.isMergeDelta = isMergeDelta;
	}
}
