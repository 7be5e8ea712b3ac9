/*
 * Base node of the Hyper-V tree: it adds an ID to the inherited name, parent path and type, and
 * derives the node's selection path from the parent path and the ID under a fixed root.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;

public class MSVMManager$Node extends IVSSBasic$Node
{
	protected String nodeId;
    /**
     * Joins the segments of every selection path; MSVMManager.getUploadType splits on it.
     */
    public static String PATH_SEPARATOR = "\\";
    public MSVMManager$Node()
    {
    	this("", "", "", "");
	}

	public MSVMManager$Node(String parentPath, String nodeName, String id, String type)
	{
		super(nodeName, parentPath, type);
		nodeId = id;
    	buildSelectionPath(parentPath);
	}

	public String getID()
    {
        return nodeId;
    }
	
	/**
	 * A blank parent makes the node the root itself, with no ID appended; a parent already under
	 * the root gets the ID appended, e.g. root\HOST plus VM1 gives root\HOST\VM1; any other parent
	 * is first prefixed with the root. nodeId must be set before this runs.
	 */
	protected void buildSelectionPath(String parentPath)
	{
    	if(parentPath == null || "".equals(parentPath.trim()))
    		selectionPath = "Microsoft Windows Virtualization";
    	else if(parentPath.startsWith("Microsoft Windows Virtualization"))
    		selectionPath = parentPath + PATH_SEPARATOR + nodeId;
    	else
    		selectionPath = "Microsoft Windows Virtualization" + PATH_SEPARATOR + parentPath + PATH_SEPARATOR + nodeId;
	}

    @Override
    public String toString()
    {
        // Lists and trees that call toString show the display name, not the ID.
        return name;
    }

}
