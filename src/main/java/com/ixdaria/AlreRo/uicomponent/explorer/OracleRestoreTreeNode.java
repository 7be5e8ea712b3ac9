package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.alrero.backup.CloudRestoreListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * restore tree node for Oracle backup sets. for local restores, the
 * selection state of a tablespace is kept in the Oracle restore location.
 */
public final class OracleRestoreTreeNode extends RestoreFileNode3 {
    // tells whether this is a cloud or a local restore
    private RestoreOption restoreLocation;
    // name of the Oracle tablespace associated with this node.
    private String tablespaceName;

    // for creating child nodes
    private OracleRestoreTreeNode(RestoreFile restoreFile, RestoreSet restoreSet, String restoreLocationPath, String tablespace, RestoreOption restoreOption) {
        // Child nodes get the tablespace name from the caller; createChild passes an empty one,
        // buildChildren passes the database name.
        super(restoreFile, restoreSet, restoreLocationPath);
        this.restoreLocation = restoreOption;
        this.tablespaceName = tablespace;
    }

    // for creating the root level nodes
    public OracleRestoreTreeNode(RestoreFile performForIcon, RestoreSet restoreSet, Icon objectDisplayIcon, String nodeDisplayName, boolean showUserObjectText, boolean showRelativePath,
            boolean canAllowDrillDown, boolean monitorSelectionState, RestoreOption restoreOption) {
        // The root node's tablespace name is its display name.
        super(performForIcon, restoreSet, objectDisplayIcon, nodeDisplayName, showUserObjectText, showRelativePath, canAllowDrillDown, monitorSelectionState);
        this.restoreLocation = restoreOption;
        this.tablespaceName = nodeDisplayName;
    }

    /**
     * A non-blank display name replaces the path-based label, so tablespace children show the
     * database name set in buildChildren.
     */
    protected final String getRelativePath(RestoreFile performFor, String restoreLocationPath) {
        String displayName;
        if ((displayName = performFor.getDisplayName()) != null && !"".equals(displayName.trim())) {
            // use the Oracle tablespace name
            return displayName;
        } else {
            return super.getRelativePath(performFor, restoreLocationPath);
        }
    }

    /**
     * this method should be called for determining what icon to associate with
     * this tree node.
     */
    protected final Icon getIcon(RestoreFile performFor, String objectDisplayLabel) {
        // A null file has no extension type to check, so the superclass decides the icon.
        if (performFor == null) {
            // let the superclass handle
            return super.getIcon(performFor, objectDisplayLabel);
        }
        Icon displayIcon = null;
        String extType;
        // Only the two known extension types get Oracle icons; any other non-empty type still
        // falls through to the superclass icon.
        if ((extType = performFor.getExtType()) != null && !"".equals(extType)) {
            if ("Oracle Database Server".equals(extType)) {
                displayIcon = JOracleTreeExplorer.OracleDBIcon;
            } else if ("Tablespace".equals(extType)) {
                displayIcon = JOracleTreeExplorer.TablespaceIcon;
            }
            if (displayIcon != null) {
                return displayIcon;
            }
        }
        return super.getIcon(performFor, objectDisplayLabel);
    }

    protected final RestoreFileNode3 createChild(RestoreFile performFor) {
        return createChildNode(performFor, "");
    }

    /**
     * The container path is the full path of this node's RestoreFile, or empty when the user
     * object is not a RestoreFile.
     */
    private RestoreFileNode3 createChildNode(RestoreFile performFor, String newTablespaceName) {
        // derive the container path from the user object (RestoreFile).
        String containerPath = "";
        if (userObject instanceof RestoreFile) {
            // set the path of the container
            containerPath = ((RestoreFile) userObject).getFullPath();
        }
        return new OracleRestoreTreeNode(performFor, restoreSet, containerPath, newTablespaceName, restoreLocation);
    }

    /**
     * for local restores, only Oracle tablespaces can be selected.
     */
    public final boolean isSelectable() {
        if (super.isSelectable()) {
            Object userObject = this.userObject;
            RestoreOption restoreOption = this.restoreLocation;
            // Cloud restores allow any node the superclass allows; restoreLocation must be
            // non-null here or this throws.
            if (restoreOption.isCloudType())
                return true;
            if (userObject instanceof RestoreFile) {
                // For local restores only nodes of type "Tablespace" are selectable, which matches
                // the type set in buildChildren.
                return "Tablespace".equals(((RestoreFile) userObject).getExtType());
            }
        }
        return false;
    }

    public final boolean isSelected() {
        // local restores use the Oracle restore location settings
        if (restoreLocation != null && !restoreLocation.isCloudType()) {
            RestoreLocation baseOption;
            // A local restore type other than OracleDbRestoreOption is rejected with a
            // RuntimeException instead of falling back.
            if (!((baseOption = restoreLocation.getRestoreType()) instanceof OracleDbRestoreOption))
                throw new RuntimeException("[JOracleTreeRestorer.isSelected] RestoreLocation.Oracle is required for Oracle.");
            OracleDbRestoreOption oracleOption = (OracleDbRestoreOption) baseOption;
            // The result is the value of isExcluded for this tablespace name.
            return oracleOption.isExcluded(tablespaceName);
        }
        return super.isSelected();
    }

    public final boolean isUnselectable() {
        // local restores use the Oracle restore location settings
        if (restoreLocation != null && !restoreLocation.isCloudType()) {
            RestoreLocation baseOption;
            if (!((baseOption = restoreLocation.getRestoreType()) instanceof OracleDbRestoreOption))
                throw new RuntimeException("[JOracleTreeRestorer.isSelected] RestoreLocation.Oracle is required for Oracle.");
            OracleDbRestoreOption oracleOption = (OracleDbRestoreOption) baseOption;
            // Returns true when the tablespace is not reported unavailable, false when it is.
            if (!oracleOption.isUnavailable(tablespaceName)) {
                return true;
            }
            return false;
        }
        return super.isUnselectable();
    }

    // for local restores, toggle this tablespace in the Oracle restore location.
    public final void select() {
        // For local restores each call flips the exclusion state of this tablespace, so two calls
        // cancel out.
        if (restoreLocation != null && !restoreLocation.isCloudType()) {
            RestoreLocation baseOption;
            if (!((baseOption = restoreLocation.getRestoreType()) instanceof OracleDbRestoreOption))
                throw new RuntimeException("[OracleRestorerTreeNode.doUserSelect] RestoreLocation.Oracle is required for Oracle.");
            OracleDbRestoreOption oracleOption = (OracleDbRestoreOption) baseOption;
            oracleOption.toggleExcluded(tablespaceName);
        } else {
            super.select();
        }
    }

    /**
     * <pre>
     * for cloud restores, a child node is created for each child RestoreFile.
     * for local restores, one node is created for each Oracle database name,
     * located through the path of its first database file and shown as a
     * tablespace.
     * </pre>
     */
    protected final void buildChildren() {
        if (!(userObject instanceof RestoreFile))
            return;
        OracleRestoreTreeNode thisNode = this;
        // restoreLocation is dereferenced without a null check on this branch.
        if (thisNode.restoreLocation.isCloudType()) {
            Collection restoreFiles;
            // A null or empty child list leaves the node without children.
            if ((restoreFiles = thisNode.getChildRestoreFiles((RestoreFile) thisNode.userObject)) == null || restoreFiles.size() <= 0)
                return;
            // generate a child node for each RestoreFile of the parent
            for (Iterator i = restoreFiles.iterator(); i.hasNext();) {
                RestoreFile childFile = (RestoreFile) i.next();
                // Each child is linked to this node's RestoreFile before its node is created.
                childFile.setParentRestoreFile((RestoreFile) thisNode.userObject);
                thisNode.add(thisNode.createChildNode(childFile, ""));
            }
        } else {
            // the case for local RestoreFile objects
            RestoreLocation locRestoreOption;
            if (thisNode.restoreLocation != null && ((locRestoreOption = thisNode.restoreLocation.getRestoreType()) instanceof OracleDbRestoreOption)) {
                OracleDbRestoreOption oracleOption = (OracleDbRestoreOption) locRestoreOption;
                ArrayList databaseNames;
                if ((databaseNames = oracleOption.getDatabaseNames()) != null) {
                    // iterator over each Oracle database name
                    for (Iterator i = databaseNames.iterator(); i.hasNext();) {
                        // currentDbName is effectively the tablespace name
                        String currentDbName = (String) i.next();
                        // The field is overwritten on each pass and ends holding the last database
                        // name; it is read right after for the child's display name and
                        // tablespace.
                        thisNode.tablespaceName = currentDbName;
                        ArrayList databaseFiles;
                        // Databases with no file list are skipped; get(0) assumes a non-null list
                        // is non-empty.
                        if ((databaseFiles = oracleOption.getDatabaseFiles(currentDbName)) != null) {
                            // only the first database file is used
                            String databaseRootPath = (String) databaseFiles.get(0);
                            // fix the path for Windows, not for Unix
                            if (!databaseRootPath.startsWith("/") && databaseRootPath.length() >= 3 && databaseRootPath.indexOf(":\\") == 1) {
                                databaseRootPath = new StringBuffer("_").append(databaseRootPath.substring(0, 1)).append("_").append(databaseRootPath.substring(2)).toString();
                            }
                            // The key is lower-cased before the search because findFileByPath
                            // compares in lower case.
                            String databaseRootPathKey = new StringBuffer("Oracle Database Server\\").append(databaseRootPath).toString();
                            RestoreFile dbRestoreObj;
                            // search for the file below this node's RestoreFile
                            if ((dbRestoreObj = findFileByPath(thisNode.getRestoreFile(), databaseRootPathKey.toLowerCase())) != null) {
                                // show the found file as a tablespace
                                dbRestoreObj.setExtType("Tablespace");
                                // The found file is relabelled as a tablespace so that getIcon,
                                // isSelectable and getRelativePath treat it as one.
                                dbRestoreObj.setDisplayName(thisNode.tablespaceName);
                                thisNode.add(thisNode.createChildNode(dbRestoreObj, thisNode.tablespaceName));
                            }
                        }
                    }
                }
            }
        }
    }

    // find the RestoreFile for the destinationPath in the restoreSet
    private RestoreFile findFileByPath(RestoreFile parent, String destinationPathCL) {
        // A null parent or a null or empty path gives null without listing anything.
        if (parent == null || destinationPathCL == null || "".equals(destinationPathCL))
            return null;
        try {
            // destinationPathCL is expected to be in lower case.
            CloudRestoreListUtil searchHelper = restoreSet.getCloudRestoreListUtil();
            // Each level is listed from the restore set, so a deep path costs one listing per
            // directory on the way.
            Collection childRestoreFiles = searchHelper.listFiles(restoreSet, parent.getFullPath(), "", "", "", "");
            if (childRestoreFiles != null && childRestoreFiles.size() > 0) {
                for (Iterator i = childRestoreFiles.iterator(); i.hasNext();) {
                    RestoreFile loopFile = (RestoreFile) i.next();
                    if (loopFile.isDir()) {
                        // Only directories whose lower-cased path is a prefix of the target are
                        // searched, and a deeper result is accepted only on an exact match.
                        if (destinationPathCL.startsWith(loopFile.getFullPath().toLowerCase())) {
                            RestoreFile foundFile = findFileByPath(loopFile, destinationPathCL);
                            if (foundFile != null) {
                                if (foundFile.getFullPath().toLowerCase().equals(destinationPathCL)) {
                                    // found a match
                                    return foundFile;
                                }
                            }
                        }
                    } else if (loopFile.getFullPath().toLowerCase().equals(destinationPathCL)) {
                        // this file matches the path
                        return loopFile;
                    }
                }
            }
        } catch (Exception exp) {
            // Any listing failure is printed and ends in null, the same result as not found.
            exp.printStackTrace();
        }
        // couldn't find the file
        return null;
    }
}
