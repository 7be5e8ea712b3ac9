package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Manager class to verify a Microsoft SQL Server backup set: the set is loaded through its SQL
 * Server handler, which connects to the server.
 */
public final class SqlServerHandler extends BackupSetHandler {

	public SqlServerHandler(BackupSet bs) {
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
			list.add(resource.getMessage("MSSQL_VERIFY_CONNECTION"));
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
			if (!(extraObj instanceof BackupSet)) {
				throw new Exception("[SqlServerHandler.checkConnection] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_OBJECT"));
			}
			if (!AppResources.isBackupSetLoaded((BackupSet) extraObj)) {
				loadFileBackupSet((BackupSet) extraObj);
			}
			break;
		default:
			throw new Exception("[SqlServerHandler.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
