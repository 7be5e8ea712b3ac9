package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.util.FileUtil;

/**
 * Base node with a type, name and selection path; subclasses override generateXML and getStatus.
 */
public class IVSSBasic$Node
	{
		protected String name;
		protected String type;
		protected String selectionPath;

		public IVSSBasic$Node(String type, String name)
		{
			// The two-argument form sets an empty selection path.
			this(type, "", name);
		}

		public IVSSBasic$Node(String type, String selectionPath, String name)
		{
			this.type = type;
			this.name = name;
			this.selectionPath = selectionPath;
		}

		

		/**
		 * @return Returns the name.
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * @return Returns the type.
		 */
		public String getType()
		{
			return this.type;
		}

		/**
		 * @return whether the node is active
		 */
		public boolean isActive()
		{
			// With the default getStatus always returning ACTIVE, isActive is true and isPassive
			// and isUnknown are false unless a subclass overrides it.
			return "ACTIVE".equals(getStatus());
		}

		/**
		 * @return whether the node is passive
		 */
		public boolean isPassive()
		{
			return "PASSIVE".equals(getStatus());
		}

		/**
		 * @return whether the node is unknown
		 */
		public boolean isUnknown()
		{
			return "UNKNOWN".equals(getStatus());
		}

		/**
		 * @return the status of the node
		 */
		public String getStatus()
		{
			return "ACTIVE";
		}

		/**
		 * @return whether the object is a node with the same name
		 */
		@Override
		public boolean equals(Object obj)
		{
			// Nodes are equal by name alone; type and selection path are ignored, and a null name
			// throws here.
			if (obj != null && obj instanceof IVSSBasic$Node)
			{
				IVSSBasic$Node nodeObj = (IVSSBasic$Node) obj;
				return name.equals(nodeObj.name);
			}
			else
			{
				return false;
			}
		}

		/**
		 * @return a hash code based on the name, consistent with equals
		 */
		@Override
		public int hashCode()
		{
			return java.util.Objects.hashCode(name);
		}

		public String getSelectionPath()
		{
			return selectionPath;
		}
		
		
		public void setType(String type)
		{
			this.type = type;
		}

		public void setName(String name)
		{
			this.name = name;
		}
		
		
		
		/**
	     * @return the XML of the node, empty by default
	     */
	    public String generateXML()
	    {
	        return "";
	    }

		public String getDisplayName()
	    {
	        // The display name is the last path element of the display path, which by default is
	        // the node name.
	        return FileUtil.getFileName(getDisplayPath());
	    }

		public String getDisplayPath()
	    {
	        return name;
	    }
}
