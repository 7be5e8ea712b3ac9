/*
 * Models a virtual machine as a tree node: it derives its display name and ID from the given
 * names, can fill its group and file descriptors from a COMPONENT XML string, and collects
 * readable virtual disk files as child file nodes. generateXML writes the same COMPONENT shape
 * that loadXML reads, but NAME is written from the display name and never read back.
 * MSVMManager.addVMNode files the node and its disk files into its tree by their selection paths.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.ConfigNode;
import com.alrero.backup.XmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

public class MSVMManager$VMNode extends MSVMManager$Node
{
	/**
	 * Child disk nodes, each built with this VM's selection path as parent, which is where
	 * addVMNode files them.
	 */
	ArrayList<MSVMManager.VMFileNode> vmFiles = new ArrayList<MSVMManager.VMFileNode>();
	/**
	 * GUID-shaped text: 8, 4, 4, 4 and 12 hex digits joined by hyphens, either case.
	 */
	private final static Pattern ID_PATTERN = Pattern .compile( "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}" );   
	private String group;
	private ArrayList<MSVMManager$FileDescriptor> descriptors = new ArrayList<MSVMManager$FileDescriptor>();
	
	public MSVMManager$VMNode(String parentPath, String name, String displayName)
	{
		this(parentPath, name, displayName, "");
	}
	
	public MSVMManager$VMNode(String parentPath, String name, String displayName, String xml)
	{
		this(parentPath, "VM_TYPE", name, displayName, xml);
	}

	/**
	 * Java runs the no-argument Node constructor first, which sets a root-only selection path;
	 * this body then overwrites the fields. Field lists are initialized before this body, so
	 * loadXML can add descriptors. buildSelectionPath must come last because it appends nodeId.
	 */
	public MSVMManager$VMNode(String parentPath, String type, String name, String displayName, String xml)
	{
        super.name = getDisplayName(displayName);
        // A name that starts with the separator keeps only its last segment, e.g. "\host\vm1"
        // gives "vm1" when the separator is "\".
        super.nodeId = name.startsWith(File.separator)?name.substring(name.lastIndexOf(File.separator) + 1):name;
        nodeId = FileUtil.getDisplayPath(nodeId);
		super.type = type;
    	
        loadXML(xml);
		buildSelectionPath(parentPath);					
	}
	
	public void addVMDiskFile(String filePath, long fileLength, long fileLastModified, boolean canRead)
	{
		// Only readable .vhd or .vhdx files are kept. An .avhd snapshot disk fails isVHDFile
		// because the tested suffix includes the dot.
		if(!canRead || filePath == null || !MSVMManager.isVHDFile(filePath))
			return;
		
		// The raw path is kept as the shadow name, and its display path becomes the node ID.
		String shadowFileName = filePath;
		String originalFileName = FileUtil.getDisplayPath(filePath);
		MSVMManager.VMFileNode node = new MSVMManager.VMFileNode(selectionPath, "F", originalFileName, shadowFileName, fileLength, fileLastModified);
		vmFiles.add(node);
	
	}
	
	public static boolean isValidID(String id)
	{
		// The ID is trimmed before matching, so surrounding spaces are accepted.
		if (id == null || "".equals(id = id.trim()))
		{
			return false;
		}
		
        return ID_PATTERN.matcher(id).matches();
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getGroup()
	{
		return group;
	}
	
	public ArrayList<MSVMManager$FileDescriptor> getDescriptors()
	{
		return descriptors;
	}

	private void loadXML(String xml)
	{
		// Only the empty string skips parsing; it means there is no stored component.
		if("".equals(xml))
			return;
		
		try
		{
		    // The first child of the parsed root must be COMPONENT. Its GROUP attribute and its
		    // FILE_DESCRIPTOR children are read, and other children are ignored.
		    ConfigNode root = XmlParser.parse(xml);
		    ConfigNode component = (ConfigNode)root.getChildren().nextElement();
		    XmlParser.checkTag(component, "COMPONENT");
		    group = component.getProperty("GROUP");
		    Enumeration enumDescriptors = component.getChildren();
            while(enumDescriptors.hasMoreElements())
	        {
	            ConfigNode child = (ConfigNode)enumDescriptors.nextElement();
	            if("FILE_DESCRIPTOR".equals(child.getName()))
	            {
	            	MSVMManager$FileDescriptor  descriptor = new MSVMManager$FileDescriptor ();
	            	descriptor.load(child);
		            descriptors.add(descriptor);            		
	            }
	        }
		}
		catch (Exception e)
		{
			// Failures are printed, not thrown: descriptors loaded before the failure stay, and
			// the node is still built.
			System.out.println("Fail to read xml, error = " + e.getMessage());
		}
		
	}
	
	@Override
	public String generateXML()
	{
		// Gives <COMPONENT NAME="..." GROUP="..."> followed by one FILE_DESCRIPTOR element per
		// descriptor, in list order, then the closing tag.
		StringBuffer s = new StringBuffer("");
		s.append("<");
		s.append("COMPONENT");
		s.append(MSVMManager.getAttrib("NAME", getName()));
		s.append(MSVMManager.getAttrib("GROUP", getGroup()));
		s.append(">");

		//Generate all file descriptor xml node
		Iterator it = descriptors.iterator();
		while(it.hasNext())
		{
			MSVMManager$FileDescriptor node = (MSVMManager$FileDescriptor)it.next();
			s.append(node.generateXML());
		}
		s.append("</");
		s.append("COMPONENT");
		s.append(">");
		
		return s.toString();			
	}
	
	/**
	 * Strips one leading separator, then everything up to and including the next one, e.g.
	 * "\server\vm" becomes "server\vm" and then "vm". Text with no separator is returned whole,
	 * because indexOf gives -1 and the substring starts at 0.
	 */
	public static String getDisplayName(String filePath)
    {
    	String displayName = "";
        displayName = filePath;
        if(displayName.startsWith(File.separator))
                displayName = displayName.substring(1);
        if(displayName.length() > 0)
                displayName = displayName.substring(displayName.indexOf(File.separator) + 1);
        return displayName;
    }


}
