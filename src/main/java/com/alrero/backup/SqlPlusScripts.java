/*
 * Writes SQL*Plus statements for database maintenance through the inherited writeCommand and
 * builds the sqlplus command line that runs the resulting script. beginScript adds error traps
 * that must come before the other statements for them to apply. The statement methods emit restore
 * and clone steps: shutdown, version and control file queries, privilege grants, spfile creation,
 * datafile and tempfile handling and global name renaming. Each writes one or more complete
 * statements ending in a semicolon, with arguments joined in unescaped.
 */
package com.alrero.backup;

final class SqlPlusScripts extends OracleCommand {
	
	SqlPlusScripts( OracleManager mgr, String scriptName ) {
		super( mgr, scriptName );
	}

	/**
	 * On Windows the executable needs the ".exe" suffix, giving "sqlplus.exe"; on other platforms
	 * it is plain "sqlplus".
	 */
	protected final String getExecutableName(){
	    String exeName = "sqlplus";
	    if (PlatformFlags.isWindows)
	        exeName += ".exe";
	    return exeName;	
	}

	protected final String getScriptName() {
		return "tmp.sql";
	}

	/**
	 * Returns null when scriptPath is null or empty, so no command exists without a script to run.
	 */
	protected final String buildCommand(String oracleHome, String oraUser, String oraPwd, String oraInstHost, String oraInstPort, String oraName, String scriptPath) {
		if(scriptPath != null && !"".equals(scriptPath)){
			String command = null;
 		    // The credential form is used only when user, password and host are all non-empty;
 		    // port and name are not checked here and go to buildConnectString as given. For
 		    // example, user "sys", password "p" and host "h" give "<exe> -l sys/p@<connect> as
 		    // sysdba "@<script>"".
 		    if(oraUser != null && !"".equals(oraUser) && oraPwd != null && !"".equals(oraPwd) && oraInstHost != null && !"".equals(oraInstHost)){
 		        String connectString = buildConnectString(oraInstHost, oraInstPort, oraName);
 		        // The -l flag makes sqlplus try the logon once instead of prompting again, and
 		        // quoting "@scriptPath" keeps a path containing spaces as a single argument.
 		        command = getExecutablePath(oracleHome) + " -l " + oraUser + "/" + oraPwd + "@" + connectString + " as sysdba \"@" + scriptPath + "\"";
 		    }else{
 		        // no credentials given: connect through OS authentication
 		        command = getExecutablePath(oracleHome) + " -l / as sysdba \"@" + scriptPath + "\"";
 		    }
 		 	return command;
		}
		return null;
	}

	/**
	 * Both traps make sqlplus exit with status 1 on the first SQL or OS error, so later statements
	 * do not run and the caller can detect failure from the exit code.
	 */
	protected final void beginScript() {
		writeCommand( "whenever sqlerror exit 1;" );
		writeCommand( "whenever oserror exit 1;" );
	}
	
	protected final void endScript() {

	}
	
	protected final void shutdownAbort() {
		writeCommand( "shutdown abort;" );
	}

	protected final void queryVersion() {
		writeCommand( "select * from v$version where banner like 'Oracle%';" );
	}

	/**
	 * The password change is written only for a non-empty newpwd; both grants are always written.
	 */
	protected final void grantPrivileges( String uid, String newpwd ) {
		writeCommand( new StringBuffer( "grant javasyspriv to " ).append( uid ).append( ";" ).toString() );
		writeCommand( new StringBuffer( "grant sysdba to " ).append( uid ).append( ";" ).toString() );
		if( newpwd != null && !"".equals( newpwd ) ) {
			writeCommand( new StringBuffer( "alter user " ).append( uid ).append( " identified by " ).append( newpwd ).append( ";" ).toString() );
		}
	}

	protected final void createSpfile( String pfilePath ) {
		writeCommand( new StringBuffer( "create spfile from pfile='" ).append( pfilePath ).append( "';" ).toString() );
	}

	/**
	 * An empty or null name gives "as new", so Oracle chooses the file location instead of an
	 * explicit path.
	 */
	protected final void createDatafile( String datafileNo, String datafileName ) {
		if( datafileName != null && !"".equals( datafileName ) ) {
			writeCommand( new StringBuffer( "alter database create datafile " ).append( datafileNo ).append( " as '" ).append( datafileName ).append( "';" ).toString() );
		} else {
			writeCommand( new StringBuffer( "alter database create datafile " ).append( datafileNo ).append( " as new;" ).toString() );
		}
	}

	protected final void setDatafileOnline( String datafileNo, boolean isOnline ) {
		if( isOnline )
			writeCommand( new StringBuffer( "alter database datafile " ).append( datafileNo ).append( " online;" ).toString() );
		else
			writeCommand( new StringBuffer( "alter database datafile " ).append( datafileNo ).append( " offline;" ).toString() );
	}

	protected final void dropDatafile( String datafileNo ) {
		// "offline for drop" takes the file offline without needing media recovery first.
		writeCommand( new StringBuffer( "alter database datafile " ).append( datafileNo ).append( " offline for drop;" ).toString() );
	}

	/**
	 * sizeMb and autoExtend are copied raw, so any unit must already be in the text; for example
	 * "100M" and "on" give "... size 100M reuse autoextend on;". Only the named form has "reuse",
	 * allowing an existing file at that path to be overwritten.
	 */
	protected final void addTempfile( String tablespaceName, String tempfileName, String sizeMb, String autoExtend ) {
		if( tempfileName != null && !"".equals( tempfileName ) ) {
			writeCommand( new StringBuffer( "alter tablespace " ).append( tablespaceName ).append( " add tempfile '" ).append( tempfileName ).append( "' size " ).append( sizeMb ).append( " reuse autoextend " ).append( autoExtend ).append( ";" ).toString() );
		} else {
			writeCommand( new StringBuffer( "alter tablespace " ).append( tablespaceName ).append( " add tempfile size " ).append( sizeMb ).append( " autoextend " ).append( autoExtend ).append( ";" ).toString() );
		}
	}

	protected final void dropTempfile( String tempfileNo ) {
		// The argument is put inside single quotes, so Oracle reads it as a tempfile name.
		writeCommand( new StringBuffer( "alter database tempfile '" ).append( tempfileNo ).append( "' drop including datafiles;" ).toString() );
	}

	protected final void renameGlobalName( String newInstName ) {
		// The new name is double-quoted, so Oracle keeps its case exactly as given.
		writeCommand( new StringBuffer( "alter database rename global_name to \"" ).append( newInstName ).append( "\";" ).toString() );
	}

	protected final void queryControlfiles() {
		writeCommand( "select name from v$controlfile;" );
	}
}
