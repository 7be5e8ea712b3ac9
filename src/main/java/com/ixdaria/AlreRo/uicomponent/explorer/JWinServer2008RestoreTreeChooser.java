package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * <b>JWinServer2008RestoreTreeChooser</b> create proper default tree browser for restore
 * <ul>
 * <li> nodes for disk browser. </ul>
 *
 */
public class JWinServer2008RestoreTreeChooser extends JFileRestoreTreeChooser
{
	/* [constructors] */

	public JWinServer2008RestoreTreeChooser(){
		super();
	}
	/* [methods] */

	/**
	 * Creates nodes that are always selectable.
	 */
	protected final RestoreFileNode3 createNode(RestoreFile file, RestoreSet set, Icon icon,
			String displayName, boolean isSelectable, boolean allowsChildren, boolean isCheckable,
			boolean isShowDeleted)
	{
		// The isSelectable argument is ignored; every node is created selectable.
		return new ComputerTreeNode(file, set, icon, displayName, true, allowsChildren,
				isCheckable, isShowDeleted);
	}
}
