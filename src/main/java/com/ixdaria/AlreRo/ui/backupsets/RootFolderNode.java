/*
 * Local file entry for a root folder, created with the second constructor flag set to true.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.AlreRo.uicomponent.explorer.LocalFileEntry;

import javax.swing.Icon;

public final class RootFolderNode extends LocalFileEntry 
{
  public RootFolderNode(String path) 
  {
    super(path, true);
  }
  
  /**
   * The icon is always the root icon for "C:\\", whatever path the node was built with.
   */
  public final Icon getIcon() 
  {
    return SystemFileIcons.getRootIconFor("C:\\");
  }
}
