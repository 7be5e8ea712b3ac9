package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

import com.ixdaria.AlreRo.ui.ComponentController;

/**
 * Manager class to verify the connection of a MySQL backup set: the databases of the server are
 * listed with the set's login.
 */
public final class MySqlHandler extends BackupSetHandler {

	public MySqlHandler(BackupSet bs) {
		super(bs);
	}

	public final ArrayList<String> listItems(SetupStep verifyType) {
		ArrayList<String> list = new ArrayList<String>();

		switch (verifyType) {
		case START_BACKUP:
			list.add(resource.getMessage("VERIFY_MGR_LOADING"));
			break;
		case CREATE_BACKUP_SET:
		case GENERAL_SETTING:
			list.add(resource.getMessage("MYSQL_VERIFY_CONNECTION"));
			break;
		default:
			return null;
		}

		return list;
	}

	public final void processItem(ComponentController controller, Color progressColor, SetupStep verifyType, int idx, Object extraObj) throws Exception {
		switch (verifyType) {
		case START_BACKUP:
		case CREATE_BACKUP_SET:
		case GENERAL_SETTING:
			if(!(extraObj instanceof BackupSet)) {
				throw new Exception("[MySqlHandler.checkConnection] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_OBJECT"));
			}
			MySQLBackupMgr mgr = new MySQLBackupMgr((BackupSet) extraObj);
			try {
				mgr.listDatabases();
			} finally {
				mgr.reset();
			}
			break;
		default:
			throw new Exception("[MySqlHandler.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
