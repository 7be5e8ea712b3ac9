/*
 * Holds the four string attributes of one DATABASE element and converts them to and from XML.
 * generateXML writes each value URL-encoded and marks the tag with URL_ENCODE="TRUE". load decodes
 * the values only when that mark is present, so the output of one can be read back by the other.
 * The component node creates these objects either through its addDatabases method or by calling
 * load on each DATABASE child it parses.
 */
package com.ixdaria.afc.vssdatabase;

import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ConfigNode;

import java.io.IOException;

	public class IVSSBasic$ComponentNode$Database
	{
		private String guid = "";
		
		private String name = "";
		
		private String edbPath = "";
		
		private String type = "";
		
		public IVSSBasic$ComponentNode$Database()
		{
			
		}
		
		/**
		 * The arguments come in the order guid, name, type, edbPath, which is not the order in
		 * which the fields are declared or written to XML.
		 */
		public IVSSBasic$ComponentNode$Database(String guid, String name, String type, String edbPath)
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
		
	    public String generateXML()
	    {
	        String xmlStr = "";
	
	        // Start tag Database
	        xmlStr += "<" + "DATABASE";
	
	        // attributes
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("GUID", BackupSetActions.urlEncode(guid));
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("NAME", BackupSetActions.urlEncode(name));
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("TYPE", BackupSetActions.urlEncode(type));
	        
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("EDB_PATH", BackupSetActions.urlEncode(edbPath));
	        
	        // Mark that the attribute values are URL encoded.
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("URL_ENCODE", "TRUE");
	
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
    		// Any tag other than DATABASE raises an IOException before a field is assigned, so the
    		// object keeps its earlier values.
    		String cfgNodeTag = cfgNode.getName();

    		// Check if the Node is "Database"
    		if (!"DATABASE".equals(cfgNodeTag))
    		{
    			throw new IOException("[Database.load] Tag='"
    					+ cfgNodeTag + "' encountered.");
    		}

    		// check if the attribute values are encoded
    		boolean isEncoded = false;
    		String encodeStr = cfgNode.getProperty("URL_ENCODE");
    		if (encodeStr != null)
    		{
    			// Only the exact value TRUE turns on decoding. With a missing attribute or any
    			// other value, each field takes the raw property text.
    			isEncoded = "TRUE".equals(encodeStr);
    		}
    		
    		// load the config for Database
    		guid = isEncoded ? new String(BackupSetActions.urlDecode(cfgNode.getProperty("GUID")))
    							: cfgNode.getProperty("GUID");
    		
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
