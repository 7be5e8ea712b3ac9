/*
 * Oracle error for a database not in archived log mode, with its message localized at class load.
 */
package com.alrero.backup;

public final class OracleNotArchivedLogModeException extends OracleSqlException
{
	private static final String message = OracleDBBackupEngine.getResource().getMessage("ORA_NOT_ARCHIVED_LOG_MODE");

	public OracleNotArchivedLogModeException()
	{
		super(message);
	}
}
