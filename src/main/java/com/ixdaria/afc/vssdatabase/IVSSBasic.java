package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ConfigNode;
import com.alrero.backup.XmlParser;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.io.IOException;

/**
 * Common browse/backup/restore interface of the VSS based application managers.
 */
public interface IVSSBasic
{
	public void startShadowCopy(BackupOption backupOption, VSSDatabaseEvent event);

	public void endShadowCopy(boolean backupSuccess, VSSDatabaseEvent event);

	public void setBackupSuccess(boolean backupSuccess);

	public boolean getBackupSuccess();

	/**
	 * Callbacks through which the native snapshot code asks the backup job what to back up and
	 * reports each file it adds.
	 */
	public interface BackupOption
	{
		public boolean isInterrupted();

		public String getBackupFilePath(String backupPath, String originalPath);

		public boolean isComponentSelected(String componentPath);

		public String getWorkingDir(String path);

		public int getBackupType();

		public void addBackupPath(String logicalPath, String dbName, String path, String logicalPathOriginal, String pathOriginal, boolean isLog);

		public void skipBackupDatabase(String logicalPath, String dbName);

		public String getLastBackupStamp(String logicalPath);
	}

	/**
	 * Callbacks through which the native restore code asks the restore job where to restore.
	 */
	public interface RestoreOption
	{
		public boolean isInterrupted();

		public boolean isComponentSelected(String componentPath);

		public String getWorkingDir(String path);

		public void addRestorePath(String logicalPath, String dbName, String path);

		public String getRestoreXML(String path);

		public String getRestoreDir(String path);

		public String getRestoreFilePath(String originalPath, String virtualFilePath);
	}

/**
 * A component node that carries its file descriptors and databases, and can rebuild them from the
 * COMPONENT XML it is given.
 */
public static class ComponentNode extends IVSSBasic.Node
	{
		private String descriptorsXML = "";
		
		private String backupStamp = "";
		
		private String ownerServers = "";
		
		private ArrayList<IVSSBasic.ComponentNode.Database> databases = new ArrayList<IVSSBasic.ComponentNode.Database>();
		
		private ArrayList<IVSSBasic.ComponentNode.FileDescriptor> descriptors = new ArrayList<IVSSBasic.ComponentNode.FileDescriptor>();
		
		public ComponentNode(String type, String guid, String name, String descriptorsXML)
		{
			// The guid argument is passed as the selection path of the base node, which is why
			// getGuid derives the GUID from that path.
			super(type, guid, name);
			
			this.descriptorsXML = descriptorsXML;
			// An empty descriptor XML skips parsing, leaving both lists empty and the stamp and
			// owner servers as empty strings.
			if (!"".equals(this.descriptorsXML))
			{
				loadXML(this.descriptorsXML);
			}
		}
		
		public ArrayList<IVSSBasic.ComponentNode.FileDescriptor> getDescriptors()
		{
			return descriptors;
		}
		
		public String getGuid()
		{
			// The GUID is the last path element of the selection path, as returned by
			// FileUtil.getFileName.
			return FileUtil.getFileName(getSelectionPath());
		}
		
		public String getDescriptorsXML()
		{
			return descriptorsXML;
		}
		
		public String getBackupStamp()
		{
			return backupStamp;
		}
		
		public String getOwnerServers()
		{
			return ownerServers;
		}
		
		public void setOwnerServers(String ownerServers)
		{
			this.ownerServers = ownerServers;
		}
		
		public void addDatabases(String guid, String name, String type, String edbPath)
		{
			IVSSBasic.ComponentNode.Database database = new IVSSBasic.ComponentNode.Database(guid, name, type, edbPath);
			databases.add(database);
		}
		
		public ArrayList<IVSSBasic.ComponentNode.Database> getDatabases()
		{
			return databases;
		}
		
		/**
		 * Parse errors of any kind are caught and printed, so a bad XML string yields a node with
		 * whatever was loaded before the failure.
		 */
		private void loadXML(String descriptorsXML)
		{
			if ("".equals(descriptorsXML))
				return;
			
	    	try
			{
	    		ConfigNode dom = null;
		    	dom = XmlParser.parse(descriptorsXML);
        
		    	// Only the first child of the parsed document is used as the root, and it must be
		    	// a COMPONENT element.
		    	ConfigNode root = (ConfigNode) dom.getChildren().nextElement();
		    	XmlParser.checkTag(root, "COMPONENT");
		    	
	    		// check if the attribute values are encoded
	    		boolean isEncoded = false;
	    		String encodeStr = root.getProperty("URL_ENCODE");
	    		if (encodeStr != null)
	    		{
	    			isEncoded = "TRUE".equals(encodeStr);
	    		}
    	
	    		// NAME overrides the constructor name only when the attribute is present; a
	    		// missing NAME keeps the name passed in.
	    		String tempStr = root.getProperty("NAME");
	    		if (tempStr != null)
	    		{
	    			name = isEncoded ? new String(BackupSetActions.urlDecode(tempStr)) : tempStr;
	    		}
			    					
    		    backupStamp = isEncoded ? new String(BackupSetActions.urlDecode(root
    						.getProperty("BACKUP_TIMESTAMP"))) : root
    						.getProperty("BACKUP_TIMESTAMP");
    		    	
    		    ownerServers = isEncoded ? new String(BackupSetActions.urlDecode(root
						.getProperty("OWNER_SERVERS"))) : root
						.getProperty("OWNER_SERVERS");
    		    	
        		// Children other than FILE_DESCRIPTOR and DATABASE are skipped; entries are
        		// appended in document order to the existing lists.
        		for (Enumeration enu = root.getChildren(); enu.hasMoreElements();)
        		{
        			ConfigNode cfgServer = (ConfigNode) enu.nextElement();
        			// get the nodeTag for checking
        			String nodeTag = cfgServer.getName();
        		
        			if ("FILE_DESCRIPTOR".equals(nodeTag))
        			{
        				IVSSBasic.ComponentNode.FileDescriptor node = new IVSSBasic.ComponentNode.FileDescriptor();
        				node.load(cfgServer);
        				descriptors.add(node);
        			}
        			else if ("DATABASE".equals(nodeTag))
        			{
        				IVSSBasic.ComponentNode.Database database = new IVSSBasic.ComponentNode.Database();
        				database.load(cfgServer);
        				databases.add(database);
        			}
        		}
			
			}
			catch (Exception e)
			{
				System.out.println("Fail to read xml, error = " + e.getMessage());
			}
		}

		/**
		 * Writes NAME, BACKUP_TIMESTAMP and OWNER_SERVERS URL encoded, then all file descriptors
		 * before all databases, matching what loadXML reads.
		 */
		@Override
		public String generateXML()
	    {
	        String xmlStr = "";
	
	        // Start tag component
	        xmlStr += "<" + "COMPONENT";
	
	        // attributes
	        xmlStr += getAttrib("NAME", BackupSetActions.urlEncode(getName()));
	        xmlStr += getAttrib("BACKUP_TIMESTAMP", BackupSetActions.urlEncode(getBackupStamp()));
	        xmlStr += getAttrib("OWNER_SERVERS", BackupSetActions.urlEncode(getOwnerServers()));

	        // Unlike the child elements, COMPONENT has no URL_ENCODE attribute here, so loadXML
	        // reads these three values without decoding.
	        xmlStr += ">";
	        
	        // attributes of file descriptor and databases
	        // first file descriptor
	        Iterator it = descriptors.iterator();
	        while (it.hasNext())
	        {
	        	IVSSBasic.ComponentNode.FileDescriptor fd = (IVSSBasic.ComponentNode.FileDescriptor) it.next();
	        	xmlStr += fd.generateXML();
	        }
	        
	        // then database
	        it = databases.iterator();
	        while (it.hasNext())
	        {
	        	IVSSBasic.ComponentNode.Database db = (IVSSBasic.ComponentNode.Database) it.next();
	        	xmlStr += db.generateXML();
	        }
	        
	        // Terminate tag component
	        xmlStr += "</" + "COMPONENT" + ">";
	        
	        return xmlStr;
	    }
	    
	    /**
	     * Returns String " name="value"", or an empty string if name is null
	     * 
	     * @param name
	     * @param value
	     * @return
	     */
	    public static String getAttrib(Object name, Object value)
	    {
	        // A null name gives no attribute at all; a null value still writes the attribute with
	        // an empty quoted value.
	        if (name == null)
	        {
	            return "";
	        }

	        StringBuffer buf = new StringBuffer(100);
	        buf.append(" ");
	        buf.append(name.toString());
	        buf.append("=");
	        buf.append("\"");
	        if (value != null)
	        {
	        	// escape the value for the attribute
	        	buf.append(StringUtil.escapeXml(value.toString()));
	        }
	        buf.append("\"");

	        return buf.toString();
	    }

	/**
	 * One database entry of a component: holds the GUID, name, type and EDB path, and round-trips
	 * them through a self-closing DATABASE element.
	 */
	public static class Database
	{
		private String guid = "";
		
		private String name = "";
		
		private String edbPath = "";
		
		private String type = "";
		
		public Database()
		{
			
		}
		
		/**
		 * Argument order is guid, name, type, edbPath, which differs from the field order; callers
		 * passing edbPath third would swap it with type.
		 */
		public Database(String guid, String name, String type, String edbPath)
		{
			this.guid = guid;
			this.name = name;
			this.edbPath = edbPath;
			this.type = type;
		}
		
		public String getGUID()
		{
			return guid;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getEdbPath()
		{
			return edbPath;
		}
		
		public String getType()
		{
			return type;
		}
		
	    /**
	     * Every attribute value is URL encoded before XML escaping, and URL_ENCODE="TRUE" is
	     * written so load decodes them again.
	     */
	    public String generateXML()
	    {
	        String xmlStr = "";
	
	        // Start tag Database
	        xmlStr += "<" + "DATABASE";
	
	        // attributes
	        xmlStr += ComponentNode.getAttrib("GUID", BackupSetActions.urlEncode(guid));
	        xmlStr += ComponentNode.getAttrib("NAME", BackupSetActions.urlEncode(name));
	        xmlStr += ComponentNode.getAttrib("TYPE", BackupSetActions.urlEncode(type));
	        
	        xmlStr += ComponentNode.getAttrib("EDB_PATH", BackupSetActions.urlEncode(edbPath));
	        
	        // Mark that the attribute values are URL encoded.
	        xmlStr += ComponentNode.getAttrib("URL_ENCODE", "TRUE");
	
	        // Terminate tag DATABASE
	        xmlStr += "/>";
	
	        return xmlStr;
	    }
	    
	    /**
		 * @param cfgNode
		 * @throws IOException
	     */
	    public void load(ConfigNode cfgNode) throws IOException
	    {
    		// Only a node named exactly DATABASE is accepted; any other tag fails with an
    		// IOException before any field is changed.
    		String cfgNodeTag = cfgNode.getName();

    		// Check if the Node is "Database"
    		if (!"DATABASE".equals(cfgNodeTag))
    		{
    			throw new IOException("[Database.load] Tag='"
    					+ cfgNodeTag + "' encountered.");
    		}

    		// check if the attribute values are encoded
    		boolean isEncoded = false;
    		// A missing URL_ENCODE or any value other than "TRUE" means the attributes are read as
    		// stored, without decoding.
    		String encodeStr = cfgNode.getProperty("URL_ENCODE");
    		if (encodeStr != null)
    		{
    			isEncoded = "TRUE".equals(encodeStr);
    		}
    		
    		// load the config for Database
    		guid = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode.getProperty("GUID")))
    							: cfgNode.getProperty("GUID");
    		
    		// Each attribute is read on its own, so an absent one leaves that field as whatever
    		// getProperty returns for a missing key, not the empty default.
    		name = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode.getProperty("NAME")))
						: cfgNode.getProperty("NAME");
	    					
			type = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode
							.getProperty("TYPE"))) : cfgNode
							.getProperty("TYPE");
	    					    	
			edbPath = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode
							.getProperty("EDB_PATH"))) : cfgNode
							.getProperty("EDB_PATH");
			
	    }
	}

	/**
	 * One file entry of a component: a path and a file spec, written as a self-closing
	 * FILE_DESCRIPTOR element with URL encoded values.
	 */
	public static class FileDescriptor
	{
		private String path = "";
		
		private String fileSpec = "";
		
		public FileDescriptor()
		{
			
		}
		
		public FileDescriptor(String path, String fileSpec)
		{
			this.path = path;
			this.fileSpec = fileSpec;
		}
		
		public String getPath()
		{
			return path;
		}
		
		public String getFileSpec()
		{
			return fileSpec;
		}
		
	    /**
	     * The output is the same shape load expects: PATH, FILE_SPEC and URL_ENCODE="TRUE" on one
	     * FILE_DESCRIPTOR tag.
	     */
	    public String generateXML()
	    {
	        String xmlStr = "";
	
	        // Start tag FileDescriptor
	        xmlStr += "<" + "FILE_DESCRIPTOR";
	
	        // attributes
	        xmlStr += ComponentNode.getAttrib("PATH", BackupSetActions.urlEncode(path));
	        xmlStr += ComponentNode.getAttrib("FILE_SPEC", BackupSetActions.urlEncode(fileSpec));
	        
	        // Mark that the attribute values are URL encoded.
	        xmlStr += ComponentNode.getAttrib("URL_ENCODE", "TRUE");
	
	        // Terminate tag FileDescriptor
	        xmlStr += "/>";
	
	        return xmlStr;
	    }
	    
	    /**
		 * @param cfgNode
		 * @throws IOException
	     */
	    public void load(ConfigNode cfgNode) throws IOException
	    {
    		// The tag must be exactly FILE_DESCRIPTOR, otherwise an IOException is thrown and path
    		// and fileSpec keep their old values.
    		String cfgNodeTag = cfgNode.getName();

    		// Check if the Node is "FileDescriptor"
    		if (!"FILE_DESCRIPTOR".equals(cfgNodeTag))
    		{
    			throw new IOException("[ComponentNode.load] Tag='"
    					+ cfgNodeTag + "' encountered.");
    		}

    		// check if the attribute values are encoded
    		boolean isEncoded = false;
    		// Values are URL decoded only when URL_ENCODE is exactly "TRUE"; older or plain XML
    		// without the flag is read unchanged.
    		String encodeStr = cfgNode.getProperty("URL_ENCODE");
    		if (encodeStr != null)
    		{
    			isEncoded = "TRUE".equals(encodeStr);
    		}
    		
    		// load the config for FileDescriptor
    		path = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode.getProperty("PATH")))
    							: cfgNode.getProperty("PATH");
    		
    		fileSpec = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode.getProperty("FILE_SPEC")))
						: cfgNode.getProperty("FILE_SPEC");
	    					    	
	    }
		
		
	}
	}

/**
 * Base node with a type, name and selection path; subclasses override generateXML and getStatus.
 */
public static class Node
	{
		protected String name;
		protected String type;
		protected String selectionPath;

		public Node(String type, String name)
		{
			// The two-argument form sets an empty selection path.
			this(type, "", name);
		}

		public Node(String type, String selectionPath, String name)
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
			if (obj != null && obj instanceof Node)
			{
				Node nodeObj = (Node) obj;
				return name.equals(nodeObj.name);
			}
			else
			{
				return false;
			}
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
}
