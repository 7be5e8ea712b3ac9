/*
 * Holds one checked exception type that carries a message string, plus public static string
 * constants whose "ORA_" prefixed values act as the codes handed to its constructor. The constants
 * fall into groups for platform and environment setup, configuration lookup, clone settings,
 * missing files, database state and version checks, and datafile, password, Windows service,
 * privilege and global name steps. The only constructor passes its string straight to Exception,
 * so getMessage returns the code unchanged.
 */
package com.alrero.backup;

public final class OracleException extends Exception {

	public static String platformNotSupported = "ORA_PLATFORM_NOT_SUPPORT";
	public static String commandNotSupported = "ORA_COMMAND_NOT_SUPPORT";
	public static String homeNotDefined = "ORA_HOME_NOT_DEFINE";

	/**
	 * The value keeps the numeric Oracle error number in its text, unlike the descriptive names of
	 * the other constants.
	 */
	public static String err01244 = "ORA_ERR_01244";
	
	public static String dbConfigNotFound = "ORA_DBCFG_NOT_FOUND";
	public static String userConfigNotFound = "ORA_USRCFG_NOT_FOUND";
	
	public static String cloneInfoUniName = "ORA_CLONEINFO_UNINAME";
	public static String cloneInfoSid = "ORA_CLONEINFO_SID";
	public static String cloneInfoSidExist = "ORA_CLONEINFO_SID_EXIST";
	public static String cloneInfoPwd = "ORA_CLONEINFO_PWD";
	public static String cloneInfoLocalhost = "ORA_CLONEINFO_LOCALHOST";

	public static String fileNotFound = "ORA_FILE_NOT_FOUND";

	public static String dbShutdown = "ORA_DB_SHUTDOWN";
	public static String dbVersionNotMatch = "ORA_DB_VERSION_NOT_MATCH";
	public static String dbVersionNotSupport = "ORA_DB_VERSION_NOT_SUPPORT";
	public static String dbMount = "ORA_DB_MOUNT";
	public static String dbSetPara = "ORA_DB_SET_PARA";
	public static String dbResetlogs = "ORA_DB_RESETLOGS";
	public static String dbOpen = "ORA_DB_OPEN";
	public static String dbRecover = "ORA_DB_RECOVER";
	
	public static String dbDatafile = "ORA_DB_DATAFILE";
	public static String dbNewPwd = "ORA_DB_NEW_PWD";
	public static String dbNewWinService = "ORA_DB_NEW_WIN_SERVICE";
	public static String dbEditWinService = "ORA_DB_EDIT_WIN_SERVICE";
	public static String dbSetPrivilege = "ORA_DB_SET_PRIVILEGE";
	public static String dbSetGlobalName = "ORA_DB_SET_GLOBALNAME";


	public OracleException( String _message ) {
		super( _message );
	}
}
