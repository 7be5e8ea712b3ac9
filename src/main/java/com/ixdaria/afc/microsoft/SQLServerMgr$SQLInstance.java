/*
 * Holds one SQL Server instance entry: its name, which listInstance rewrites to a host-prefixed
 * form, and whether it is local, fixed at construction because no setter exists.
 */
package com.ixdaria.afc.microsoft;

public class SQLServerMgr$SQLInstance extends SQLServerMgr$Node
	{
		private boolean local;

		public SQLServerMgr$SQLInstance(String InstanceName, boolean local)
		{
			super(InstanceName);
			this.local = local;
		}

		public String getInstanceName()
		{
			return this.name;
		}
		
		public void setInstanceName(String InstanceName)
		{
			this.name = InstanceName;
		}
		
		public boolean isLocal()
		{
			return local;
		}

		public String toString()
		{
			return name;
		}
	}
