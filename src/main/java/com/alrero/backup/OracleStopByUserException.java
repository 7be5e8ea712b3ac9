/*
 * Oracle error whose localized stop-by-user message is read once at class load.
 */
package com.alrero.backup;

public final class OracleStopByUserException extends OracleSqlException
{
	private static final String message = OracleDBBackupEngine.getResource().getMessage("BS_STOP_BY_USER");

	public OracleStopByUserException()
	{
		super(message);
	}
}
