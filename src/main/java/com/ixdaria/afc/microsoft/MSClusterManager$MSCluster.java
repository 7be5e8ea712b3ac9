/*
 * Root of the cluster model: it keeps the native cluster handle, name, domain, parent path, node
 * names and three group lists, one with every group and two that split groups by whether the local
 * host owns them. The group type inherits from it, so groups and resources reuse the name, handle
 * and parent-path fields, each level overriding getPathName.
 */
package com.ixdaria.afc.microsoft;

import java.util.ArrayList;

public  class MSClusterManager$MSCluster
{
	private ArrayList<MSClusterManager$ClusterGroup> clusterGroups = new ArrayList<MSClusterManager$ClusterGroup>();
	private String name;
	private String domain = "";
	/**
	 * Native handle from openCluster; zero until initCluster stores one.
	 */
	private long pointer = 0;
	private String parentPath;
	/**
	 * Filled by MSClusterManager.init together with nonActiveClusterGroups; each group init keeps
	 * lands in exactly one of the two.
	 */
	private ArrayList<MSClusterManager$ClusterGroup> activeClusterGroups = new ArrayList<MSClusterManager$ClusterGroup>();
	private ArrayList<MSClusterManager$ClusterGroup> nonActiveClusterGroups = new ArrayList<MSClusterManager$ClusterGroup>();
	private ArrayList<String> clusterNodes = new ArrayList<String>();

	public long getPointer()
	{
		return pointer;
	}

	public void setPointer(long pointer)
	{
		this.pointer = pointer;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domainName)
	{
		this.domain = domainName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String clusterName)
	{
		this.name = clusterName;
	}

	public void addClusterGroup(String clusterGroupName)
	{

		MSClusterManager$ClusterGroup clusterGroup = new MSClusterManager$ClusterGroup();
		clusterGroup.setName(clusterGroupName);
		addClusterGroup(clusterGroup);
	}

	public void addClusterGroup(MSClusterManager$ClusterGroup clusterGroup)
	{
		clusterGroups.add(clusterGroup);
	}

	public ArrayList<MSClusterManager$ClusterGroup> getClusterGroup()
	{
		// The live list: MSClusterManager keeps this same object in its path map and removes
		// entries from it while iterating.
		return clusterGroups;
	}

	public void addActiveClusterGroup(MSClusterManager$ClusterGroup clusterGroup)
	{
		activeClusterGroups.add(clusterGroup);
	}

	public ArrayList<MSClusterManager$ClusterGroup> getActiveClusterGroup()
	{
		return activeClusterGroups;
	}

	public ArrayList<MSClusterManager$ClusterGroup> getNonActiveClusterGroup()
	{
		return nonActiveClusterGroups;
	}

	public void addNonActiveClusterGroup(MSClusterManager$ClusterGroup clusterGroup)
	{
		nonActiveClusterGroups.add(clusterGroup);
	}

	public void addNode(String nodeName)
	{
		clusterNodes.add(nodeName);
	}

	// the pathName is the unique path for the cluster list tree
	public String getPathName()
	{
		// An empty domain is replaced with the registry's domain name and stored, so later calls
		// reuse it; name "HV1" with domain "corp" gives "HV1.corp".
		domain = "".equals(domain) ? MSClusterManager.systemInfo.getDomainName() : domain;
		return name + "." + domain;
	}

	public String toString()
	{
		return "Cluster Name=" + getName();
	}

	public void setParentPath(String path)
	{
		parentPath = path;
	}

	public String getParentPath()
	{
		return parentPath;
	}

	public ArrayList<String> getClusterNodes()
	{
		return clusterNodes;
	}

	public void removeClusterGroup(MSClusterManager$ClusterGroup group)
	{
		// Removes the group from each list it appears in; remove drops only the first matching
		// entry, so a group added twice to one list leaves a copy there.
		if (this.activeClusterGroups.contains(group)) activeClusterGroups.remove(group);
		if (nonActiveClusterGroups.contains(group)) nonActiveClusterGroups.remove(group);
		if (clusterGroups.contains(group)) clusterGroups.remove(group);
	}

}
