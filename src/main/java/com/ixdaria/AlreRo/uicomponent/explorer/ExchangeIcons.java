/*
 * Maps the type string of an Exchange restore-tree node, plus a version string for the root node,
 * to one of a fixed set of icons. The icons are loaded once from classpath images when the class
 * initialises. Callers pass the version and node type to getIconForType and get back a shared Icon
 * instance, or null when the type is empty or not recognised.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeIcons
{
    /**
     * The two root icons are public; the node icons below are protected, so they are visible only
     * to this package and to subclasses.
     */
    public static final Icon msEx2007Icon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/subtitle_app_msex07.gif"));

    public static final Icon msEx2010Icon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/subtitle_app_msex.gif"));

    protected static final Icon dagIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_dag.gif"));

    protected static final Icon storageGroupIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_storageGroup.gif"));

    protected static final Icon svrIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_svr.gif"));

    protected static final Icon mailboxDirIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_mailboxDir.gif"));

    protected static final Icon mailboxDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_mailboxDb.gif"));

    protected static final Icon publicFolderDirIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_PublicFolderDir.gif"));

    protected static final Icon publicFolderDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_PublicFolderDb.gif"));

    protected static final Icon unknownDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_db-unknown.gif"));

    protected static final Icon dbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/system/node_ex_db.gif"));

    public static Icon getIconForType(String version, String inputType)
    {
        // A null or empty type yields null rather than a default icon, so callers must handle a
        // missing icon.
        if (inputType == null || "".equals(inputType))
        {
            return null;
        }

        if ("ROOT_TYPE".equals(inputType))
        {
            // Only the exact versions "6.0", "6.5" and "8" select the 2007 icon; every other
            // version, including null, falls through to the 2010 icon, e.g. "14" gives
            // msEx2010Icon.
            if ("6.0".equals(version) || "6.5".equals(version) || "8".equals(version))
            {
                // Exchange 2007
                return msEx2007Icon;
            }
            else
            {
                // Exchange 2010
                return msEx2010Icon;
            }
        }
        else if ("DAG_TYPE".equals(inputType))
        {
            // Type names are compared exactly and case-sensitively, so "dag_type" would fall
            // through to null.
            return dagIcon;
        }
        else if ("SERVER_TYPE".equals(inputType))
        {
            return svrIcon;
        }
        else if ("STORAGE_GROUP_TYPE".equals(inputType))
        {
            return storageGroupIcon;
        }
        else if ("END_POINT_ANNOTATION_TYPE".equals(inputType))
        {
            return mailboxDirIcon;
        }
        else if ("MAILBOX_DATABASE_TYPE".equals(inputType))
        {
            return mailboxDbIcon;
        }
        else if ("PUBLIC_FOLDER_DIR_TYPE".equals(inputType))
        {
            return publicFolderDirIcon;
        }
        else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(inputType))
        {
            return publicFolderDbIcon;
        }
        else if ("DATABASE_TYPE".equals(inputType))
        {
            return dbIcon;
        }
        else
        {
            // Any other type string gets null.
            return null;
        }
    }
}
