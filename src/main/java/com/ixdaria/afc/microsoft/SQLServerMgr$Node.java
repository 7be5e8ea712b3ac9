/*
 * Base class holding the protected name that subclasses read and rename directly.
 */
package com.ixdaria.afc.microsoft;

public class SQLServerMgr$Node
	{

		protected String	name	= null;

		public SQLServerMgr$Node(String nodeName)
		{
			name = nodeName;
		}

	}
