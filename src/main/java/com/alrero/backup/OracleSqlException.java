/*
 * Common SQLException base for the Oracle errors, holding only a message.
 */
package com.alrero.backup;

import java.sql.SQLException;

public class OracleSqlException extends SQLException
{
	public OracleSqlException(String msg)
	{
		super(msg);
	}
}
