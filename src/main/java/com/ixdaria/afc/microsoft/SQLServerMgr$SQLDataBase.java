/*
 * Holds one database entry: its name, kept in the inherited field, and a recovery mode string,
 * which addDatabaseNode sets to "" when no mode is given. toString yields the name.
 */
package com.ixdaria.afc.microsoft;

public class SQLServerMgr$SQLDataBase extends SQLServerMgr$Node
	{
		private String mode;

		public SQLServerMgr$SQLDataBase(String DatabaseName, String mode)
		{
			super(DatabaseName);
			this.mode = mode;
		}
		
		public String getDataBaseName()
		{
			return name;
		}
		
		public void setDataBaseName(String DatabaseName)
		{
			this.name = DatabaseName;
		}
		
		public String getMode()
		{
			return mode;
		}
		
		public void setMode(String mode)
		{
			this.mode = mode;
		}

		public String toString()
		{
			return name;
		}
	}
