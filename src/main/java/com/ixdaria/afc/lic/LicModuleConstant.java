package com.ixdaria.afc.lic;

import java.text.MessageFormat;

public class LicModuleConstant
{
	public static enum Module
	{
		/**
		 * Ids are not contiguous, so look modules up through fromId rather than by ordinal; the
		 * version argument is accepted but not stored.
		 */
		MSSQL( 1, "1.0.0.0", "Microsoft SQL Server Backup Module" ),
		ORACLE( 3, "1.0.0.0", "Oracle Database Server Backup Module" ),
		DOMINO( 4, "1.0.0.0", "IBM Lotus Domino Backup Module" ),
		NOTES( 5, "1.0.0.0", "IBM Lotus Notes Backup Module" ),
		MSVM( 10, "1.0.0.0", "Microsoft Hyper-V Backup Module" ),
		VMWARE( 11, "1.0.0.0", "VMware Backup Module" ),
		WIN_SYS( 12, "1.0.0.0", "Microsoft Windows System Backup Module" ),
		MYSQL( 14, "1.0.0.0", "MySQL Backup Module" ),
		/**
		 * The only description with a MessageFormat placeholder; formatDescription fills {0} with
		 * the product name.
		 */
		BASIC( 16, "1.0.0.0", "{0} software" ),
		MSEX( 17, "1.0.0.0", "Microsoft Exchange Server Backup Module" );
		
		private long id;
		
		private String description;
		
		/**
		 * Returns all the Module for iteration
		 */
		public static Module[] getAll()
		{
			// Cloning keeps callers from altering the array that fromId iterates.
			return values().clone();
		}
		
		private Module( long id, String version, String description )
		{
			this.id = id;
			this.description = description;
		}
		
		/**
		 * Returns unique ID for the particular module
		 */
		public final long getId()
		{
			return id;
		}
		
		/**
		 * Returns description of this module which contain the product name for basic module
		 */
		public final String formatDescription( String productName )
		{
			// Only BASIC goes through MessageFormat, so other descriptions may hold braces or
			// quotes without being reformatted.
			if ( this.id == BASIC.id )
				return MessageFormat.format( description, productName );
			else
				return description;
		}
	}
	
	/**
	 * Converts unique module id into module, or null if no module has that id
	 */
	public static Module fromId( long id )
	{
		// This is a linear scan, and an unknown id returns null rather than throwing, so callers
		// must check for null.
		for ( Module module : Module.getAll() )
			if ( module.getId() == id )
				return module;
		return null;
	}
	
	/**
	 * Checks whether the id belongs to core module
	 */
	public static boolean isCoreModule( long id )
	{
		// Core means BASIC, NOTES or WIN_SYS only; any other id, known or not, is false.
		if ( id == Module.BASIC.getId() || id == Module.NOTES.getId() || id == Module.WIN_SYS.getId() )
			return true;
		else
			return false;
	}
}
