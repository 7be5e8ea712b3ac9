/*
 * Oracle error for a missing Java system privilege, with its message localized once at class load.
 */
package com.alrero.backup;

public final class OracleNoJavaSysPrivException extends OracleSqlException
{
	private static final String message = OracleDBBackupEngine.getResource().getMessage("ORA_NO_JAVA_SYS_PRIV");

	public OracleNoJavaSysPrivException()
	{
		super(message);
	}
}
