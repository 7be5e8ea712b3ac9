package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * tree chooser for the files of a restore set.
 */
public class JFileRestoreTreeChooser extends JTreeChooser {
  
  private RestoreSet restoreSet;
  
  private RestoreFileNode3 rootNode = null;
  
  public final void setRestoreSet(RestoreSet restoreSet) {
    this.restoreSet = restoreSet;
    reload();
  }
  
  protected final ExplorerTreeNode buildTree() {
    // The root is created once and reused; its children are rebuilt on each call.
    if(rootNode == null) {
      rootNode = createNode(
        null, 
        restoreSet, 
        SystemFileIcons.SERVER_ICON, 
        UIResources.resources.getMessage("BACKUP_SERVER"), 
        true, false, false, true);
    }
    rootNode.removeAllChildren();
    Collection restoreFiles;
    if((restoreFiles = getRestoreFiles()) != null && restoreFiles.size() > 0) {
      RestoreFileNode3 node;
      String absPathStart;
      RestoreFile restoreFile;
      RestoreFile networkRoot = null;
      for(Iterator i = restoreFiles.iterator(); i.hasNext();) {
        // The "\\" entry is not shown itself; the children of its children become top-level
        // network nodes.
        if("\\\\".equals((restoreFile=(RestoreFile)i.next()).getFullPath())) {
          // the '\\' entry holds the network paths, which are added below
          networkRoot = restoreFile;
          continue;
        }
        if(rootNode != null && restoreFile != null && (node = createNode(
            restoreFile, 
            restoreSet, 
            SystemFileIcons.getRootIconFor(restoreFile.getFullPath()), 
            restoreFile.getFullPath(),
            true, true, true, false)) != null) {
          node.initialize();
          rootNode.add(node);
        }
      }
      // Without a "\\" entry or with no children under it, only the local roots are returned.
      if(networkRoot == null || 
          (restoreFiles = findChildFiles(networkRoot)) == null || 
          restoreFiles.size() <= 0)
        return rootNode;
      // create a sublist of the children of the '\\' items
      ArrayList upNetworksForYourHappiness = new ArrayList();
      Collection childFiles;
      for(Iterator i = restoreFiles.iterator(); i.hasNext();) {
        if((childFiles = findChildFiles((RestoreFile)i.next())) != null && childFiles.size() > 0) {
          upNetworksForYourHappiness.addAll(childFiles);
        }
      }
      if(upNetworksForYourHappiness.isEmpty())
        return rootNode;
      // add a node for each network path
      for(Iterator i = upNetworksForYourHappiness.iterator(); i.hasNext();) {
        if(rootNode != null && (restoreFile=(RestoreFile)i.next()) != null) {
          absPathStart = restoreFile.getFullPath();
          // A path that exists on this machine shows its system display name, otherwise its full
          // path.
          if((new File(absPathStart)).exists()) {
            // show the display name of a path that exists locally
            absPathStart = SystemFileIcons.getDisplayName(new File(absPathStart));
          }
          if((node = createNode(restoreFile, restoreSet, SystemFileIcons.getNetDirIcon(restoreFile.getFullPath()), absPathStart, true, true, true, false)) != null) {
            node.initialize();
            rootNode.add(node);
          }
        }
      }
      return rootNode;
    } else {
      return rootNode;
    }
  }
  
  protected Collection<RestoreFile> getRestoreFiles() {
    // by default, try to find the root level files.
    return RestoreFileNode3.listRestoreFiles(restoreSet, "", "");
  }
  
  protected RestoreFileNode3 createNode(RestoreFile rf, RestoreSet set, Icon icon, String text, boolean selectable, boolean showRelativePath, boolean canExpand, boolean monitorSelectionState) {
    // The selectable and monitorSelectionState arguments are not passed on; the node is always
    // built with true for the user-object-text flag.
    return new RestoreFileNode3(rf, set, icon, text, true, showRelativePath, canExpand);
  }
  
  private Collection<RestoreFile> findChildFiles(RestoreFile parent) {
    return RestoreFileNode3.listChildRestoreFiles(restoreSet, parent);
  }
  
  protected final boolean selectPath(ExplorerTreeNode startNode, String path) {
    // Children are loaded and the node expanded before the search, so matches deep in the tree can
    // be reached.
    startNode.loadChildren();
    jExplorerTree.expandPath(new TreePath(startNode.getPath()));
    int numChildren = startNode.getChildCount();
    TreeNode tn = null;
    Object userObject;
    ExplorerTreeNode etn = null;
    String nodePath;
    // test each of the paths and check if any of them are equal to our match
    for(int i = 0; i < numChildren; i++) {
      if((tn = startNode.getChildAt(i)) instanceof ExplorerTreeNode &&
        ((userObject = (etn=(ExplorerTreeNode)tn).getUserObject()) instanceof RestoreFile) &&
        (nodePath = ((RestoreFile)userObject).getFullPath()) != null) {
        if(nodePath.equals(path)) {
          jExplorerTree.setSelectionPath(new TreePath(etn.getPath()));
          return true;
        }
        // test if this node could possibly contain the value
        // of the path for which we are searching
        if(JTreeExplorer.isSubPath(nodePath, path) && selectPath(etn, path)) {
          // we have succesfully found the path, so return
          return true;
        }
      }
    }
    // nothing found, return false
    return false;
  }
  
}
