/*
 * Models a component as a node with a backup timestamp, owner servers and two ordered lists, one
 * of file descriptors and one of databases, and moves that state to and from a COMPONENT XML
 * element. The constructor parses the given XML with loadXML, which fills the lists by calling
 * load on each child. generateXML writes the header attributes, then every descriptor, then every
 * database, so its output can be passed back to the constructor to rebuild the lists. The guid is
 * stored as the node's selection path, and neither the guid nor the type appears in the XML.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ConfigNode;
import com.alrero.backup.XmlParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class IVSSBasic$ComponentNode extends IVSSBasic$Node
	{
		/**
		 * Keeps the constructor's XML text exactly as given. Later changes through addDatabases or
		 * setOwnerServers do not update it; only generateXML reflects the current state.
		 */
		private String descriptorsXML = "";
		
		private String backupStamp = "";
		
		private String ownerServers = "";
		
		private ArrayList<IVSSBasic$ComponentNode$Database> databases = new ArrayList<IVSSBasic$ComponentNode$Database>();
		
		private ArrayList<IVSSBasic$ComponentNode$FileDescriptor> descriptors = new ArrayList<IVSSBasic$ComponentNode$FileDescriptor>();
		
		public IVSSBasic$ComponentNode(String type, String guid, String name, String descriptorsXML)
		{
			// The guid fills the parent's selection-path slot, which is where getGuid reads it
			// from.
			super(type, guid, name);
			
			this.descriptorsXML = descriptorsXML;
			// An empty string skips parsing. Both lists then stay empty, and the timestamp and
			// owner servers stay empty strings.
			if (!"".equals(this.descriptorsXML))
			{
				loadXML(this.descriptorsXML);
			}
		}
		
		/**
		 * Returns the live list, so callers that add or remove entries change what generateXML
		 * writes.
		 */
		public ArrayList<IVSSBasic$ComponentNode$FileDescriptor> getDescriptors()
		{
			return descriptors;
		}
		
		public String getGuid()
		{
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
			IVSSBasic$ComponentNode$Database database = new IVSSBasic$ComponentNode$Database(guid, name, type, edbPath);
			databases.add(database);
		}
		
		public ArrayList<IVSSBasic$ComponentNode$Database> getDatabases()
		{
			return databases;
		}
		
		private void loadXML(String descriptorsXML)
		{
			if ("".equals(descriptorsXML))
				return;
			
	    	try
			{
	    		ConfigNode dom = null;
		    	dom = XmlParser.parse(descriptorsXML);
        
		    	// Only the first child of the parsed document is used as the component element.
		    	ConfigNode root = (ConfigNode) dom.getChildren().nextElement();
		    	XmlParser.checkTag(root, "COMPONENT");
		    	
	    		// check if the attribute values are encoded
	    		boolean isEncoded = false;
	    		String encodeStr = root.getProperty("URL_ENCODE");
	    		if (encodeStr != null)
	    		{
	    			isEncoded = "TRUE".equals(encodeStr);
	    		}
    	
	    		String tempStr = root.getProperty("NAME");
	    		if (tempStr != null)
	    		{
	    			// NAME replaces the constructor's name only when the attribute exists. Because
	    			// Node.equals and hashCode compare names, this changes which nodes this one
	    			// matches.
	    			name = isEncoded ? new String(BackupSetActions.urlDecode(tempStr)) : tempStr;
	    		}
			    					
    		    // Unlike NAME, the timestamp and owner servers are assigned even when the
    		    // attribute is absent. In the unencoded case they take whatever getProperty
    		    // returns.
    		    backupStamp = isEncoded ? new String(BackupSetActions.urlDecode(root
    						.getProperty("BACKUP_TIMESTAMP"))) : root
    						.getProperty("BACKUP_TIMESTAMP");
    		    	
    		    ownerServers = isEncoded ? new String(BackupSetActions.urlDecode(root
						.getProperty("OWNER_SERVERS"))) : root
						.getProperty("OWNER_SERVERS");
    		    	
        		// Children keep their document order in each list, and tags other than
        		// FILE_DESCRIPTOR and DATABASE are skipped.
        		for (Enumeration enu = root.getChildren(); enu.hasMoreElements();)
        		{
        			ConfigNode cfgServer = (ConfigNode) enu.nextElement();
        			// get the nodeTag for checking
        			String nodeTag = cfgServer.getName();
        		
        			if ("FILE_DESCRIPTOR".equals(nodeTag))
        			{
        				IVSSBasic$ComponentNode$FileDescriptor node = new IVSSBasic$ComponentNode$FileDescriptor();
        				node.load(cfgServer);
        				descriptors.add(node);
        			}
        			else if ("DATABASE".equals(nodeTag))
        			{
        				IVSSBasic$ComponentNode$Database database = new IVSSBasic$ComponentNode$Database();
        				database.load(cfgServer);
        				databases.add(database);
        			}
        		}
			
			}
			catch (Exception e)
			{
				// Any exception from parsing or loading is only printed. Entries added before the
				// failure stay in the lists, and the constructor still returns normally.
				System.out.println("Fail to read xml, error = " + e.getMessage());
			}
		}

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
	        xmlStr += getAttrib("URL_ENCODE", "TRUE");

	        // The URL_ENCODE attribute tells loadXML to decode these three values.
	        xmlStr += ">";
	        
	        // attributes of file descriptor and databases
	        // first file descriptor
	        Iterator it = descriptors.iterator();
	        // Descriptors are always written before databases, whatever order they were added in,
	        // so parsing the output back fills each list in the same order.
	        while (it.hasNext())
	        {
	        	IVSSBasic$ComponentNode$FileDescriptor fd = (IVSSBasic$ComponentNode$FileDescriptor) it.next();
	        	xmlStr += fd.generateXML();
	        }
	        
	        // then database
	        it = databases.iterator();
	        while (it.hasNext())
	        {
	        	IVSSBasic$ComponentNode$Database db = (IVSSBasic$ComponentNode$Database) it.next();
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
	        if (name == null)
	        {
	            return "";
	        }

	        StringBuffer buf = new StringBuffer(100);
	        buf.append(" ");
	        buf.append(name.toString());
	        buf.append("=");
	        buf.append("\"");
	        // A null value still produces the attribute, with empty quotes:
	        // getAttrib("URL_ENCODE", null) gives URL_ENCODE="" with a leading space. A non-null
	        // value is passed through StringUtil.escapeXml before it is quoted.
	        if (value != null)
	        {
	        	// escape the value for the attribute
	        	buf.append(StringUtil.escapeXml(value.toString()));
	        }
	        buf.append("\"");

	        return buf.toString();
	    }
	}
