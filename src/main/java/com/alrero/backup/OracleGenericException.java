/*
 * Oracle SQL error that carries whatever message the caller supplies.
 */
package com.alrero.backup;

public final class OracleGenericException extends OracleSqlException
{
	public OracleGenericException(String msg)
	{
		super(msg);
	}
}
