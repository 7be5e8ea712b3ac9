/*
 * Holds the path and file spec of one FILE_DESCRIPTOR element and converts them to and from XML in
 * the same way as the database entry. generateXML URL-encodes both values and adds
 * URL_ENCODE="TRUE", and load decodes them only when that attribute reads TRUE. The component node
 * calls load on each FILE_DESCRIPTOR child it parses and nests each generateXML result inside its
 * own element.
 */
package com.ixdaria.afc.vssdatabase;

import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ConfigNode;

import java.io.IOException;

	public class IVSSBasic$ComponentNode$FileDescriptor
	{
		private String path = "";
		
		private String fileSpec = "";
		
		public IVSSBasic$ComponentNode$FileDescriptor()
		{
			
		}
		
		public IVSSBasic$ComponentNode$FileDescriptor(String path, String fileSpec)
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
		
	    public String generateXML()
	    {
	        String xmlStr = "";
	
	        // Start tag FileDescriptor
	        xmlStr += "<" + "FILE_DESCRIPTOR";
	
	        // attributes
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("PATH", BackupSetActions.urlEncode(path));
	        // The result has the shape <FILE_DESCRIPTOR PATH="..." FILE_SPEC="..."
	        // URL_ENCODE="TRUE"/>. Each value is URL-encoded first and then escaped by getAttrib.
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("FILE_SPEC", BackupSetActions.urlEncode(fileSpec));
	        
	        // Mark that the attribute values are URL encoded.
	        xmlStr += IVSSBasic$ComponentNode.getAttrib("URL_ENCODE", "TRUE");
	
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
    		String cfgNodeTag = cfgNode.getName();

    		// Check if the Node is "FileDescriptor"
    		if (!"FILE_DESCRIPTOR".equals(cfgNodeTag))
    		{
    			// Any tag other than FILE_DESCRIPTOR is rejected before attributes are read, so
    			// path and fileSpec stay unchanged.
    			throw new IOException("[ComponentNode.load] Tag='"
    					+ cfgNodeTag + "' encountered.");
    		}

    		// check if the attribute values are encoded
    		boolean isEncoded = false;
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
