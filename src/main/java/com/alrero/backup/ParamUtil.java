package com.alrero.backup;

/**
 * The static helpers of OracleDBBackupEngine (host, path, version and home spec parsing) under
 * the name the restore side uses. Never instantiated.
 */
public final class ParamUtil extends OracleDBBackupEngine
{
  private ParamUtil() throws Exception
  {
    super(null, null, null, null, null, null, 0L);
  }
}
