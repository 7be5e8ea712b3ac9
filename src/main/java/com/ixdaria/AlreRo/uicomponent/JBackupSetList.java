package com.ixdaria.AlreRo.uicomponent;

/**
 * The list of backup sets to choose from on the backup section: one row per backup set, with
 * its type icon and name.
 */
public class JBackupSetList extends JDefaultList
{
	public JBackupSetList()
	{
		super();
	}
}
