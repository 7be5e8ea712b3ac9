/*
 * Debug switches read from system properties once, when the interface initializes; NODE_DEBUG is
 * also on whenever DEBUG is on.
 */
package com.ixdaria.afc.microsoft;

public interface MAPIConstants extends MSExchangeConstants
{
	public boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.microsoft.mapi.debug"));
	
	public boolean NODE_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.microsoft.mapi.node.debug")) || DEBUG;
	
	public boolean SUPPRESS_STG_FILE_ALREADY_EXISTS = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.microsoft.mapi.suppressStgFileAlreadyExists"));
	
	public String[] ADMIN_GROUP_NAMES = { "Administrators", "Organization Management", "Exchange Organization Administrators" };
}
