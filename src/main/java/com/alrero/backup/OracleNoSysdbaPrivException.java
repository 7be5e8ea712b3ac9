/*
 * Oracle error for a missing SYSDBA privilege, with its message localized once at class load.
 */
package com.alrero.backup;

public final class OracleNoSysdbaPrivException extends OracleSqlException
{
	private static final String message = OracleDBBackupEngine.getResource().getMessage("ORA_NO_SYSDBA_PRIV");

	public OracleNoSysdbaPrivException()
	{
		super(message);
	}
}
