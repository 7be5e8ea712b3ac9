/*
 * Holds a path and file spec pair and turns it into a self-closing FILE_DESCRIPTOR XML element, or
 * reads one back from a parsed node; a VM component keeps a list of these.
 */
package com.ixdaria.afc.microsoft;

import com.alrero.backup.ConfigNode;

import java.io.IOException;

public class MSVMManager$FileDescriptor
{
	private String path = "";
	private String fileSpec = "";
	
	public MSVMManager$FileDescriptor()
	{
	}
	
	public MSVMManager$FileDescriptor(String path, String fileSpec)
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
	 * Values pass through getAttrib, so they are escaped and a null field is written as an empty
	 * attribute, e.g. PATH="".
	 */
	public String generateXML()
	{
		StringBuffer s = new StringBuffer("");
		s.append("<");
		s.append("FILE_DESCRIPTOR");
		s.append(MSVMManager.getAttrib("PATH", path));
		s.append(MSVMManager.getAttrib("FILE_SPEC", fileSpec));
		s.append("/>");
		return s.toString();
	}
	
	public void load(ConfigNode node) throws IOException
	{
		String nodeName = node.getName();
		// Any other tag is refused with IOException before either field is changed.
		if(!"FILE_DESCRIPTOR".equals(nodeName))
		{
			throw new IOException("[ComponentNode.load] Tag='" + nodeName + "' encountered.");
		}
		path = node.getProperty("PATH");
		fileSpec = node.getProperty("FILE_SPEC");
	}
}
