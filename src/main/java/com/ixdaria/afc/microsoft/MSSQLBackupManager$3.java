/*
 * Sorts nodes for sortNode by type priority: root first, then the system database folder, then
 * databases, then all other types. Nodes of equal priority are ordered by name, ignoring case.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;

import java.util.Comparator;

class MSSQLBackupManager$3 implements Comparator<IVSSBasic$Node>
{
	MSSQLBackupManager$3(MSSQLBackupManager parent)
	{
	}

	public int compare(IVSSBasic$Node n1, IVSSBasic$Node n2)
	{
		int p1 = MSSQLBackupManager.getExtTypePriority(n1.getType());
		int p2 = MSSQLBackupManager.getExtTypePriority(n2.getType());
		if(p1 == p2)
		{
			return (n1.getName()).compareToIgnoreCase(n2.getName());
		}
		if(p1 < p2)
		{
			return -1;
		}
		return 1;
	}
}
