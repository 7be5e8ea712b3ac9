/*
 * Maps SQL Server tree node type strings to icons loaded once from classpath images; any type not
 * recognised, including null or empty, gets the unknown-database icon.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SqlIcons
{
	////////////////////////
    // Icons for database //
    ////////////////////////
    protected static final Icon rootIcon = new ImageIcon(SqlIcons.class.getResource("/images/system/fs16_root.png"));
    /**
     * The system-database folder, instance and ordinary database icons are chosen in getIcon by
     * exact type name.
     */
    protected static final Icon msSqlSysDbIcon = new ImageIcon(SqlIcons.class.getResource("/images/system/node_mssql_sys_db.gif"));
    protected static final Icon msSqlInstanceIcon = new ImageIcon(SqlIcons.class.getResource("/images/system/node_mssql_instance.gif"));
    protected static final Icon dbIcon = new ImageIcon(SqlIcons.class.getResource("/images/system/node_mssql_db.gif"));
    protected static final Icon unknownDbIcon = new ImageIcon(SqlIcons.class.getResource("/images/system/node_mssql_db-unknown.gif"));
    // end constants //
    
    /**
	 * Returns an icon to represent the object.
	 *
	 * @param userObjectType The user object type
	 * @return An icon to represent the object.
	 */
	public static Icon getIcon(String userObjectType) {
	    if (userObjectType == null || "".equals(userObjectType)) {
	        return unknownDbIcon;
	    }
	    
	    // Matches are exact and case-sensitive, so "database_type" falls through to the unknown
	    // icon.
	    if ("ROOT_TYPE".equals(userObjectType)) {
	        return rootIcon;
	    }
	    if ("SQL_SYS_DATABASE_FOLDER_TYPE".equals(userObjectType)) {
	        return msSqlSysDbIcon;
	    }
	    if ("INSTANCE_TYPE".equals(userObjectType)) {
	        return msSqlInstanceIcon;
	    }
	    if ("DATABASE_TYPE".equals(userObjectType)) {
	        return dbIcon;
	    }
	    
	    return unknownDbIcon;
	}
}
